/*
 * Declares a multipart POST to "signature"; the caller builds the parts array, and each element
 * becomes one part of the request body.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface SignaturePrivateService {
    @Multipart
    @POST("signature")
    Observable<BaseResponse> sendSignature(@Part MultipartBody.Part[] parts);
}
