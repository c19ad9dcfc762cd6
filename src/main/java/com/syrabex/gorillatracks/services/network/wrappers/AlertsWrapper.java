/*
 * Decorates an AlertsService with error reporting: sendAlerts forwards the values unchanged and
 * attaches the shared consumer. A failed request is therefore passed to the ErrorListener and
 * still arrives downstream as an error, because doOnError does not swallow it.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.StateValues;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.AlertsService;

import io.reactivex.Observable;

import retrofit2.http.Body;

public class AlertsWrapper extends BaseWrapper implements AlertsService {

    private final AlertsService service;

    public AlertsWrapper(ErrorListener onError, AlertsService service) {
        super(onError);
        this.service = service;
    }

    @Override
    public Observable<BaseResponse> sendAlerts(@Body StateValues values) {
        return service.sendAlerts(values).doOnError(mOnError);
    }
}
