/*
 * Declares one GET to "version" that sends the app type and domain name as query parameters and
 * returns VersionDetails.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.VersionDetails;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface VersionCheckService {

    @GET("version")
    Call<VersionDetails> getAppVersion(@Query("appType") String appType, @Query("domain") String domainName);
}
