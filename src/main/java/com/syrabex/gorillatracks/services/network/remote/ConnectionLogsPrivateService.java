/*
 * Uploads connection log files as multipart parts to mobileLog and asks the server, through a GET
 * to mobileLog/logStatus, whether a log upload is currently required.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.ConnectionLogSyncStatusResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ConnectionLogsPrivateService {

    @Multipart
    @POST("mobileLog")
    Call<Void> syncConnectionLogs(@Part MultipartBody.Part[] files);

    @GET("mobileLog/logStatus")
    Call<ConnectionLogSyncStatusResponse> getConnectionLogSyncRequiredStatus();
}
