/*
 * Declares the same two connection-log operations as the private interface, with identical
 * parameter and Call return types.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.ConnectionLogSyncStatusResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;

public interface ConnectionLogsPublicService {

    Call<Void> syncConnectionLogs(MultipartBody.Part[] parts);

    Call<ConnectionLogSyncStatusResponse> getConnectionLogSyncRequiredStatus();
}
