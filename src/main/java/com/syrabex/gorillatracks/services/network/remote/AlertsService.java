/*
 * Posts a StateValues body to alerts and emits the server's BaseResponse through an RxJava
 * Observable instead of a Call.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.StateValues;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AlertsService {

    @POST("alerts")
    Observable<BaseResponse> sendAlerts(@Body StateValues stateValues);
}
