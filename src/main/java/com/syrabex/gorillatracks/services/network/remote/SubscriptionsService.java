/*
 * Declares a single GET to "subscriptions" that returns the Subscriptions model as a Retrofit
 * Call.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.Subscriptions;

import retrofit2.Call;
import retrofit2.http.GET;

public interface SubscriptionsService {
    @GET("subscriptions")
    Call<Subscriptions> getSubscriptions();
}
