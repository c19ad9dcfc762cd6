/*
 * Abstract base that stores an ActivityLogService and the error consumer; it implements none of
 * the service methods, so subclasses must supply them.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.ActivityLogService;

public abstract class ActivityLogWrapper extends BaseWrapper implements ActivityLogService {
    private final ActivityLogService service;

    public ActivityLogWrapper(ErrorListener onError, ActivityLogService service) {
        super(onError);
        this.service = service;
    }
}
