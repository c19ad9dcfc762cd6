/*
 * Posts an EldUsedLastDate body to updateEldUsedDate; the Void result discards any response body.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.EldUsedLastDate;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EldLastUsedService {

    @POST("updateEldUsedDate")
    Call<Void> updateEldUsedDate(@Body EldUsedLastDate usedLastDate);
}
