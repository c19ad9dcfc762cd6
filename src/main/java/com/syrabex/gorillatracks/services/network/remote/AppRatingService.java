/*
 * Reads and writes app ratings: a GET with the app type placed in the URL path returns the last
 * AppRatingDetails, and a POST sends a new record.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.AppRatingDetails;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AppRatingService {

    @GET("rating/{appType}")
    Call<AppRatingDetails> getLastRatedDetails(@Path("appType") String appType);

    @POST("rating")
    Call<Void> sendRatingToServer(@Body AppRatingDetails ratingDetails);
}
