/*
 * Forwards vehicle operations to the wrapped service as Observables. Search, assignment, odometer
 * offset reads and writes, and debug log upload attach the inherited error listener with
 * doOnError, which runs it on failure while still passing the error to the subscriber. Declining
 * returns the service's Observable as is.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.GSDebug;
import com.syrabex.gorillatrack.model.network.OdometerOffset;
import com.syrabex.gorillatrack.model.network.SearchVehiclesResult;
import com.syrabex.gorillatrack.model.network.Vehicle;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.VehicleService;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Path;

public class VehicleWrapper extends BaseWrapper implements VehicleService {
    private VehicleService mVehicleService;

    public VehicleWrapper(VehicleService service, ErrorListener errorHandler) {
        super(errorHandler);
        mVehicleService = service;
    }

    @Override
    public Observable<BaseResponse> declineVehicle(String driverVehicleIdPub) {
        return mVehicleService.declineVehicle("");
    }

    @Override
    public Observable<SearchVehiclesResult> searchUnassignedVehilces(String companyIdPub) {
        return mVehicleService.searchUnassignedVehilces(companyIdPub).doOnError(mOnError);
    }

    @Override
    public Observable<Vehicle> assignVehilce(@Path("vehicleIdPub") String vehicleIdPub, String requestBody) {
        return mVehicleService.assignVehilce(vehicleIdPub, "").doOnError(mOnError);
    }

    @Override
    public Observable<OdometerOffset> getOdometerOffset(long vehicleId) {
        return mVehicleService.getOdometerOffset(vehicleId)
                .doOnError(mOnError);
    }

    @Override
    public Observable<Response<Void>> saveOdometerOffset(OdometerOffset offset) {
        return mVehicleService.saveOdometerOffset(offset)
                .doOnError(mOnError);
    }

    @Override
    public Observable<Response<Void>> sendDebugLog(GSDebug debugInfo) {
        return mVehicleService.sendDebugLog(debugInfo)
                .doOnError(mOnError);
    }

}
