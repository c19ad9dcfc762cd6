/*
 * Retrofit calls for firmware version checks: one asks for the latest version of a device type,
 * and two overloads ask whether an update is needed.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.FirmwareDetails;
import com.syrabex.gorillatrack.model.network.SimmaFirmwareUpdateDetails;
import com.syrabex.gorillatrack.model.network.SimmaFirmwareVersionInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SimmaFirmwareVersionCheckService {

    @GET("firmware/latestVersion")
    Call<SimmaFirmwareVersionInfo> getSimmaFirmwareVersion(@Query("deviceType") String deviceType);

    @GET("activity/isfirmwareUpdateNeeded")
    Call<SimmaFirmwareUpdateDetails> isfirmwareUpdateNeeded();

    /**
     * Overload of the parameterless check above; the device name becomes a path segment, and the
     * result is FirmwareDetails rather than SimmaFirmwareUpdateDetails.
     */
    @GET("activity/isfirmwareUpdateNeeded/{deviceName}")
    Call<FirmwareDetails> isfirmwareUpdateNeeded(@Path("deviceName") String deviceName);
}
