/*
 * Sends an inspection with its attachments as a blocking multipart upload, and exposes log
 * delivery by email, fax and CSV email as Observables, plus two callback-based fetches. The
 * blocking path returns the server's external id, or null on failure. The Observable paths attach
 * the inherited error listener with doOnError, so the listener runs on failure while the error
 * still reaches the subscriber.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.network.AdvancedDvirSections;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.EmailWithLog;
import com.syrabex.gorillatrack.model.network.EmailWithLogAndPosition;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatrack.model.network.FaxWithLog;
import com.syrabex.gorillatrack.model.network.FmscaLastDateResponse;
import com.syrabex.gorillatrack.model.network.Inspection;
import com.syrabex.gorillatrack.model.network.Position;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.network.remote.InspectionPrivateService;
import com.syrabex.gorillatracks.services.network.remote.InspectionPublicService;

import io.reactivex.Observable;

import java.io.File;
import java.util.Map;

import okhttp3.MultipartBody;

public class InspectionWrapper extends BaseWrapper implements InspectionPublicService {
    private final InspectionPrivateService mService;

    public InspectionWrapper(InspectionPrivateService service,
                             ErrorListener errorHandler) {
        super(errorHandler);
        mService = service;
    }

    @Override
    public String sendInspection(Inspection inspection, Map<String, File> files) {
        // There is one slot for the inspection JSON plus one per file. For example, two files give
        // an array of three, filled in the map's key iteration order.
        MultipartBody.Part[] parts = new MultipartBody.Part[files.size()+1];
        parts[0] = RetrofitMultipartHelper.prepareStringPart("inspection",new Gson().toJson(inspection));
        NetworkProvider.getProvider().addCustomMessage( new Gson().toJson(inspection));

        int i = 1;
        String mimeType;
        // Each key picks the part type by its extension. Keys ending in ".jpeg" or ".jpg"
        // (case-sensitive) are images, and every other key is sent as AAC audio. All files share
        // the part name "files".
        for (String key : files.keySet()) {
            mimeType = null;
            if(key.endsWith(".jpeg") || key.endsWith(".jpg"))
                mimeType = "image/jpeg";
            else
                mimeType = "audio/aac";

            parts[i++] = RetrofitMultipartHelper.prepareFilePart("files",files.get(key),mimeType);
        }
        try {
            // Blocks until NetworkProvider returns. A null result falls through to return null
            // just as a thrown error does, so callers cannot tell the two apart.
            ExternalStringId externalStringId = NetworkProvider.getProvider().executeCall(mService.sendInspection(parts));
            if(externalStringId != null)
                return externalStringId.getExternalId();
        } catch (Throwable e) {
            // A listener that itself throws is caught here, so the method still returns null.
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Observable<BaseResponse> sendLogsToEmail(String email, String customContent, DailyLog content) {
        return mService.sendLogsToEmail(new EmailWithLog(email, customContent, content)).doOnError(mOnError);
    }

    @Override
    public Observable<BaseResponse> sendLogsToFax(String phoneNumber, DailyLog content) {
        return mService.sendLogsToFax(new FaxWithLog(phoneNumber, content)).doOnError(mOnError);
    }

    @Override
    public Observable<BaseResponse> sendCsvLogsToEmail(String email, DailyLog content, Double lat, Double lon, Position currentPosition, int gpsStatus) {
        return mService.sendCsvLogsToEmail(
                new EmailWithLogAndPosition(
                        email, content, lat, lon, currentPosition, gpsStatus)).doOnError(mOnError);
    }

    @Override
    public void getLastFMCSADate(ApiCallback<FmscaLastDateResponse> callback) {
        // The result arrives later through the callback rather than being returned.
        NetworkProvider.getProvider().enqueueCall(mService.getLastFMCSADate(),callback);
    }

    @Override
    public void fetchAdvancedDvirSections(ApiCallback<AdvancedDvirSections> callback) {
        NetworkProvider.getProvider().enqueueCall(mService.fetchAdvancedDvirSections(),callback);
    }
}
