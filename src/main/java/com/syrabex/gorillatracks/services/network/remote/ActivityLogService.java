/*
 * Posts a DeviceInfo as the JSON body to activity/sync; the Void result type means any response
 * body is discarded.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.DeviceInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ActivityLogService {

    @POST("activity/sync")
    Call<Void> syncActivityLog(@Body DeviceInfo deviceInfo);
}
