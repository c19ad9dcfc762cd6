/*
 * Retrofit calls for managing co-drivers on a vehicle. They list drivers with or without a date,
 * search users, move approval, rejection and deletion requests through PUT endpoints, assign a
 * co-driver, and hand a daily log to one. Most use Call so the caller picks synchronous or queued
 * execution.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatrack.model.network.AssignCoDriverRequest;
import com.syrabex.gorillatrack.model.network.AssignLogRequest;
import com.syrabex.gorillatrack.model.network.AssignLogResponse;
import com.syrabex.gorillatrack.model.network.CoDriverDetails;
import com.syrabex.gorillatrack.model.network.CoDriverResponse;
import com.syrabex.gorillatrack.model.network.ConfirmCoDriverRequest;
import com.syrabex.gorillatrack.model.network.Vehicle;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CoDriverService {
    @GET("vehicle/drivers/{vehicleId}/{date}")
    Call<CoDriverResponse[]> getCoDriversList(@Path("date") String date, @Path("vehicleId") Long vehicleId);

    @GET("vehicle/drivers/{vehicleId}")
    Call<CoDriverResponse[]> getCoDriversListWithoutDate(@Path("vehicleId") Long vehicleId);

    @GET("vehicle/pendingCoDriverRequest")
    Call<ArrayList<ApprovedCoDriverDetails>> getPendingCoDriverApprovals();

    @GET("user/search/{searchString}")
    Call<CoDriverDetails[]> searchCoDriver(@Path("searchString") String searchString);

    /**
     * Four of these PUTs take ConfirmCoDriverRequest and return the updated Vehicle, differing
     * only in path; assignCoDriver uses its own request type and returns no body.
     */
    @PUT("vehicle/coDriverApproval")
    Call<Vehicle> submitRequestForApproval(@Body ConfirmCoDriverRequest confirmCoDriverRequest);

    @PUT("vehicle/deleteCoDriver")
    Call<Vehicle> submitRequestForDeleteApproval(@Body ConfirmCoDriverRequest confirmCoDriverRequest);

    @PUT("vehicle/assignCoDriver")
    Call<Void> assignCoDriver(@Body AssignCoDriverRequest confirmCoDriverRequest);

    @PUT("vehicle/rejectDelete")
    Call<Vehicle> submitRequestForDeleteRejection(@Body ConfirmCoDriverRequest confirmCoDriverRequest);

    @PUT("vehicle/coDriverReject")
    Call<Vehicle> submitRequestForReject(@Body ConfirmCoDriverRequest confirmCoDriverRequest);

    @POST("assignDailyLog")
    Call<AssignLogResponse> assignLogToCoDriver(@Body AssignLogRequest confirmCoDriverRequest);
}
