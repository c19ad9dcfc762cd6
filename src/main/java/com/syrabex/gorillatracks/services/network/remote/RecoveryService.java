/*
 * Posts an Email body to recovery with a fixed JSON content type and one fixed extra header added
 * to every call by @Headers, emitting the BaseResponse through an Observable.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.Email;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RecoveryService {
    @POST("recovery")
    @Headers({"Content-Type: application/json",
            "FleetmgPasswordRecovery: passwordrecovery"})
    Observable<BaseResponse> restorePassword(@Body Email body);
}
