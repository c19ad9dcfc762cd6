/*
 * Adapts the Retrofit accident service to the public accident interface. The two alert methods
 * pass the service's Observable through with the shared error consumer attached. sendAccident
 * builds a multipart request, runs it synchronously through NetworkProvider and returns true, or
 * false after any throwable, including a null map, has been passed to the ErrorListener.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.network.Accident;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.network.remote.AccidentPrivateService;
import com.syrabex.gorillatracks.services.network.remote.AccidentPublicService;

import io.reactivex.Observable;

import java.io.File;
import java.util.Map;

import okhttp3.MultipartBody;

public class AccidentWrapper extends BaseWrapper implements AccidentPublicService {

    private final AccidentPrivateService mService;

    public AccidentWrapper(AccidentPrivateService service, ErrorListener onError) {
        super(onError);
        mService = service;
    }

    @Override
    public Observable<BaseResponse> sendAccidentAlert() {

        // Sends an empty string as the argument; errors reach mOnError only once the Observable is
        // subscribed, and they still propagate downstream.
        return mService.sendAccidentAlert("").doOnError(mOnError);
    }

    @Override
    public Observable<BaseResponse> sendAccidentAlert911() {
        return mService.sendAccidentAlert911("").doOnError(mOnError);
    }

    @Override
    public boolean sendAccident(Accident accident, Map<String, File> imageFileNames) {
        try {
            int i = 1;
            // One slot for the JSON accident part plus one for each file; with two images the
            // array holds three parts, index 0 first, then 1 and 2.
            MultipartBody.Part[] fileParts = new MultipartBody.Part[imageFileNames.size() + 1];
            fileParts[0] = RetrofitMultipartHelper.prepareStringPart("accident", new Gson().toJson(accident));
            for (final String name : imageFileNames.keySet()) {
                // Only names ending in .jpeg or .jpg are sent as image/jpeg; any other name,
                // including .png, is labelled audio/aac.
                String contentType = name.endsWith(".jpeg") || name.endsWith(".jpg") ? "image/jpeg" : "audio/aac";
                fileParts[i++] = RetrofitMultipartHelper.prepareFilePart("files", imageFileNames.get(name), contentType);
            }
            // The response body is discarded; success means only that executeCall did not throw.
            NetworkProvider.getProvider().executeCall(mService.sendAccident(fileParts));
            return true;

        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
