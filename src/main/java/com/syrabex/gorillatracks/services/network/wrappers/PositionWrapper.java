/*
 * Forwards position reports to the wrapped service unchanged and returns the Call unexecuted. It
 * never uses the inherited error listener, so request failures reach only whoever executes the
 * Call.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.CoordinateStatus;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.PositionService;

import retrofit2.Call;

public class PositionWrapper extends BaseWrapper implements PositionService {
    private PositionService mPositionService;
    public PositionWrapper(PositionService service, ErrorListener errorHandler) {
        super(errorHandler);
        mPositionService = service;
    }


    @Override
    public Call<Void> sendPosition(CoordinateStatus coordinateStatus) {
        return mPositionService.sendPosition(coordinateStatus);
    }
}
