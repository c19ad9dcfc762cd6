/*
 * RxJava Retrofit endpoints for vehicles: searching unassigned vehicles, assigning or declining
 * one, saving debug data, and saving or reading odometer offsets. Each method returns an
 * Observable, so a request goes out only when it is subscribed.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.GSDebug;
import com.syrabex.gorillatrack.model.network.OdometerOffset;
import com.syrabex.gorillatrack.model.network.SearchVehiclesResult;
import com.syrabex.gorillatrack.model.network.Vehicle;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface VehicleService {
    @GET("vehicle/search/{searchString}")
    Observable<SearchVehiclesResult> searchUnassignedVehilces(@Path("searchString") String searchString);

    /**
     * The vehicle id appears twice: once as the path segment and once, as the caller encoded it,
     * as the raw request body.
     */
    @PUT("vehicle/assign/{vehicleIdPub}")
    Observable<Vehicle> assignVehilce(@Path("vehicleIdPub") String vehicleId, @Body String encodedVehicleId);

    @POST("declineVehicle")
    Observable<BaseResponse> declineVehicle(@Body String vehicleId);

    /**
     * Paths that start with "/" resolve from the host root rather than below the base URL's path,
     * unlike the relative paths above; Response<Void> gives the status code without a body.
     */
    @POST("/vehicle/saveDebug")
    Observable<Response<Void>> sendDebugLog(@Body GSDebug debugObject);

    @POST("/vehicle/saveOdometerOffset")
    Observable<Response<Void>> saveOdometerOffset(@Body OdometerOffset odometerOffset);

    @GET("/vehicle/getOdometerOffset/{vehicleId}")
    Observable<OdometerOffset> getOdometerOffset(@Path("vehicleId") long vehicleSerialNumber);
}
