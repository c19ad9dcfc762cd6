/*
 * Passes connection log calls straight through to the private Retrofit service and returns each
 * Call without running it. No error consumer is attached, so the caller must execute or enqueue
 * the Call and handle any failure itself.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.ConnectionLogSyncStatusResponse;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.ConnectionLogsPrivateService;
import com.syrabex.gorillatracks.services.network.remote.ConnectionLogsPublicService;

import okhttp3.MultipartBody;

import retrofit2.Call;

public class ConnectionLogWrapper extends BaseWrapper implements ConnectionLogsPublicService {

    private final ConnectionLogsPrivateService mService;

    public ConnectionLogWrapper(ErrorListener onError, ConnectionLogsPrivateService service) {
        super(onError);
        mService = service;
    }

    @Override
    public Call<Void> syncConnectionLogs(MultipartBody.Part[] filesPart) {
        // The parts array is passed on as given; nothing is sent until the returned Call runs.
        return mService.syncConnectionLogs(filesPart);
    }

    @Override
    public Call<ConnectionLogSyncStatusResponse> getConnectionLogSyncRequiredStatus() {
        return mService.getConnectionLogSyncRequiredStatus();
    }


}
