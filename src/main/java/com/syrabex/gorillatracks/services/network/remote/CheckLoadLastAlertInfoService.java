/*
 * Reads the last check-load alert time with a GET and saves it by posting the same
 * CheckLoadLastAlertInfo type, so one model carries the value both ways.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.CheckLoadLastAlertInfo;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface CheckLoadLastAlertInfoService {

    @GET("user/lastAlertTime")
    Call<CheckLoadLastAlertInfo> getCheckLoadLastAlertTime();

    @POST("user/saveAlertTime")
    Call<Response<Void>> syncCheckLoadLastAlertTime(@Body CheckLoadLastAlertInfo checkLoadAlert);
}
