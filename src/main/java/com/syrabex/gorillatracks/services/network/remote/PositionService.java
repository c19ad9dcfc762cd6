/*
 * Posts a CoordinateStatus to coordinates; the Void result discards any response body.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.CoordinateStatus;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PositionService {
    @POST("coordinates")
    Call<Void> sendPosition(@Body CoordinateStatus status);
}
