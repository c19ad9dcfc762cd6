/*
 * Sends fuel records as caller-built multipart parts to fuel and reads the jurisdiction list from
 * v1/states.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.JurisdictionListResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FuelPrivateService {
    @Multipart
    @POST("fuel")
    Call<Void> pushFuelInfo(@Part MultipartBody.Part[] multipartBodies);

    @GET("v1/states")
    Call<JurisdictionListResponse> getJurisdictionList();
}
