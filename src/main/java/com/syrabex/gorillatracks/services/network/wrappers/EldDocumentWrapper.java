/*
 * Adapts the Retrofit ELD document service to the public document interface. sendDocument
 * serializes the document to JSON, attaches an optional JPEG and uploads it synchronously,
 * returning the external id or null; getDocuments also runs synchronously. Deletion comes in two
 * forms: an enqueued call with a callback and a blocking call that returns a boolean.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.network.EldDocument;
import com.syrabex.gorillatrack.model.network.EldDocumentWithComplexType;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.network.remote.EldDocumentPrivateService;
import com.syrabex.gorillatracks.services.network.remote.EldDocumentPublicService;

import java.io.File;

import okhttp3.MultipartBody;

import retrofit2.Response;

public class EldDocumentWrapper extends BaseWrapper implements EldDocumentPublicService {

    private final EldDocumentPrivateService mService;

    public EldDocumentWrapper(ErrorListener onError, EldDocumentPrivateService service) {
        super(onError);
        mService = service;
    }

    @Override
    public String sendDocument(EldDocument doc, String name, File photo) {
        // Fixed at two slots: index 0 holds the JSON description and index 1 the photo, which
        // stays null when no JPEG photo is given.
        MultipartBody.Part[] fileParts = new MultipartBody.Part[2];

        fileParts[0] = RetrofitMultipartHelper.prepareStringPart("description", new Gson().toJson(doc));
        // The same JSON is also handed to NetworkProvider as a custom message before the request
        // is sent.
        NetworkProvider.getProvider().addCustomMessage(new Gson().toJson(doc));
        // Attached only when the photo is non-null and the name ends in .jpeg or .jpg; name is
        // read only when photo is non-null, and this step runs outside the try.
        if (photo != null && (name.endsWith(".jpeg") || name.endsWith(".jpg"))) {
            fileParts[1] = RetrofitMultipartHelper.prepareFilePart("document", photo, "image/jpeg");
        }
        try {
            // A null result yields null, just as a failure does.
            ExternalStringId result = NetworkProvider.getProvider().executeCall(mService.sendDocument(fileParts));
            if (result != null) {
                return result.getExternalId();
            }
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public EldDocumentWithComplexType[] getDocuments() {
        try {
            return NetworkProvider.getProvider().executeCall(mService.getAllDocuments());
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void deleteDocument(String documentId, ApiCallback<Response<Void>> callback) {
        NetworkProvider.getProvider().enqueueCall(mService.deleteDocument(documentId), callback);
    }

    @Override
    public boolean deleteDocument(String documentId) {
        try {
            // Errors are only printed and never reach mOnError; true means only that executeCall
            // did not throw.
            NetworkProvider.getProvider().executeCall(mService.deleteDocument(documentId));
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }
}
