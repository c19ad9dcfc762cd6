/*
 * Uploads a signature image as a single multipart part and returns the request as an Observable,
 * whose failures are also passed to the inherited error listener.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.network.remote.SignaturePrivateService;
import com.syrabex.gorillatracks.services.network.remote.SignaturePublicService;

import io.reactivex.Observable;

import java.io.File;

import okhttp3.MultipartBody;

public class SignatureWrapper extends BaseWrapper implements SignaturePublicService{
    private final SignaturePrivateService mService;

    public SignatureWrapper(ErrorListener errorHandler, SignaturePrivateService service) {
        super(errorHandler);
        mService = service;
    }

    @Override
    public Observable<BaseResponse> sendSignature(File file) {
        MultipartBody.Part[] parts = new MultipartBody.Part[1];
        // The part is always named "signature" and typed image/png, whatever the file contains, so
        // the caller must supply a PNG for the type to be accurate.
        parts[0] = RetrofitMultipartHelper.prepareFilePart("signature",file,"image/png");
        return mService.sendSignature(parts).doOnError(mOnError);
    }
}
