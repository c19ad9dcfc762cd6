/*
 * Uploads one fuel record with one attached file as a two-part multipart request and reports
 * success as a boolean, and lists jurisdictions asynchronously through a callback. pushFuelInfo
 * blocks until NetworkProvider finishes the call. Any Throwable goes to the inherited error
 * listener and yields false.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.network.FuelInfo;
import com.syrabex.gorillatrack.model.network.JurisdictionListResponse;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.network.remote.FuelPrivateService;
import com.syrabex.gorillatracks.services.network.remote.FuelPublicService;

import java.io.File;

import okhttp3.MultipartBody;

public class FuelWrapper extends BaseWrapper implements FuelPublicService {
    private final FuelPrivateService mService;

    public FuelWrapper(ErrorListener errorHandler,
                       FuelPrivateService service) {
        super(errorHandler);
        mService = service;
    }

    @Override
    public boolean pushFuelInfo(FuelInfo fuel, String fileKey, File file) {
        // There are exactly two parts: index 0 is the fuel record as JSON under "fuel", and index
        // 1 is the file under "files".
        MultipartBody.Part[] parts = new MultipartBody.Part[2];
        parts[0] = RetrofitMultipartHelper.prepareStringPart("fuel",new Gson().toJson(fuel));
        NetworkProvider.getProvider().addCustomMessage( new Gson().toJson(fuel));


        // The type comes from fileKey, not from the file itself. The check is case-sensitive, so
        // "photo.JPG" stays null and prepareFilePart receives no type.
        String mime = null;
        if(fileKey.endsWith(".jpeg") || fileKey.endsWith(".jpg"))
            mime = "image/jpeg";
        parts[1] = RetrofitMultipartHelper.prepareFilePart("files",file,mime);

        try {
            NetworkProvider.getProvider().executeCall(mService.pushFuelInfo(parts));
            return true;
        } catch (Throwable e) {
            // This nested catch keeps a failing listener from escaping the method; its exception
            // is only printed, and the method still returns false.
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void getJurisdictionList(ApiCallback<JurisdictionListResponse> callback){
        NetworkProvider.getProvider().enqueueCall(mService.getJurisdictionList(),callback);
    }

}
