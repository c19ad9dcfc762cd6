/*
 * Retrofit declarations for accident reporting: a multipart upload whose parts the caller must
 * build, plus two JSON posts that send a VIN string to different alert paths and emit a
 * BaseResponse through an RxJava Observable.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AccidentPrivateService {
    @Multipart
    @POST("uploadAccident")
    Call<Void> sendAccident(@Part MultipartBody.Part[] parts);

    @POST("accident")
    Observable<BaseResponse> sendAccidentAlert(@Body String vin);

    @POST("accident911")
    Observable<BaseResponse> sendAccidentAlert911(@Body String vin);
}
