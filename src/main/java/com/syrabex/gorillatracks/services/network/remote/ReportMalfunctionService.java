/*
 * Sends a malfunction report as caller-built multipart parts and emits the server's BaseResponse
 * through an Observable.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ReportMalfunctionService {
    /**
     * The C-style parts[] declaration is the same type as MultipartBody.Part[].
     */
    @Multipart
    @POST("reportMalfunction")
    Observable<BaseResponse> send(@Part MultipartBody.Part parts[]);
}
