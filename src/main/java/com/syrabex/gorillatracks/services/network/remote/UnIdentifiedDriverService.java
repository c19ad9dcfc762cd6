/*
 * Retrofit calls for unidentified-driver logs: fetching is a POST whose body carries the fetch
 * request and returns an ArrayList, and sending uploads a list of logs and expects no response
 * body.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.UnIdentifiedDriverLog;
import com.syrabex.gorillatrack.model.network.UnIdentifiedDriverLogFetchRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UnIdentifiedDriverService {
    @POST("unidentifiedLogs")
    Call<ArrayList<UnIdentifiedDriverLog>> getAllUnIdentifiedDriverLog(@Body UnIdentifiedDriverLogFetchRequest request);

    @POST("unidentifiedDriverLog")
    Call<Void> sendUnIdentifiedDriverLog(@Body List<UnIdentifiedDriverLog> log);
}
