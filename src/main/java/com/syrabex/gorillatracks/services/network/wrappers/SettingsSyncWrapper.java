/*
 * Uploads settings as an Observable that reports errors to the inherited listener and is pinned to
 * the io scheduler. Downloads and additional rules pass through as unexecuted Calls without error
 * reporting.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.AdditionalSettings;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DriverSettings;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.SettingsSyncService;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;

public class SettingsSyncWrapper extends BaseWrapper implements SettingsSyncService{
    private final SettingsSyncService mService;

    public SettingsSyncWrapper(ErrorListener onErrorHanlder, SettingsSyncService service) {
        super(onErrorHanlder);
        mService = service;
    }

    @Override
    public Observable<BaseResponse> uploadSettings(@Body List<DriverSettings.DriverSettingEntry> driverSettings) {
        // subscribeOn runs the request on an io thread and observeOn delivers results there too.
        // Subscribers that touch the UI must switch threads themselves.
        return mService.uploadSettings(driverSettings)
                .doOnError(mOnError)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    @Override
    public Call<List<DriverSettings.DriverSettingEntry>> downloadSettings() {
        return mService.downloadSettings();
    }

    @Override
    public Call<AdditionalSettings> getAdditionalRules() {
        return mService.getAdditionalRules();
    }

}
