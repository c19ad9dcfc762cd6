/*
 * Retrofit declarations for driver settings: download and upload share the "settings" path and
 * differ only by GET versus POST, while a separate GET fetches the additional rules.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.AdditionalSettings;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DriverSettings;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SettingsSyncService {
    @GET("settings")
    Call<List<DriverSettings.DriverSettingEntry>> downloadSettings();

    /**
     * Returns an RxJava Observable rather than a Call, so the upload is sent only when something
     * subscribes.
     */
    @POST("settings")
    Observable<BaseResponse> uploadSettings(@Body List<DriverSettings.DriverSettingEntry> settings);

    @GET("settings/additionalRules")
    Call<AdditionalSettings> getAdditionalRules();
}
