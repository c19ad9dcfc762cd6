/*
 * Retrofit endpoints for work orders and inventory parts, mixing Calls that the caller executes
 * with RxJava Observables for the approval flow. Listing, pushing, approving or rejecting work
 * orders, and saving and searching parts all use paths relative to the base URL.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.ApproveInfo;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.PartSearchDetails;
import com.syrabex.gorillatrack.model.network.SavePartResponse;
import com.syrabex.gorillatrack.model.network.WorkOrder;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface WorkOrderPrivateService {

    @GET("workOrder")
    Call<WorkOrder[]> getNewWorkOrders();

    /**
     * Uses the same "workOrder" path as the listing above, but as a multipart POST; the caller
     * supplies every part.
     */
    @Multipart
    @POST("workOrder")
    Call<Void> pushWorkOrder(@Part MultipartBody.Part[] parts);

    @GET("workordersForApprove")
    Observable<WorkOrder[]> getWorkOrdersForApprove();

    @POST("approveRejectWorkorder")
    Observable<BaseResponse> approveOrRejectWorkOrder(@Body ApproveInfo approveInfo);

    @POST("parts/add")
    Call<SavePartResponse> saveInventoryParts(@Body WorkOrderInventory mWorkOrderInventory);

    /**
     * The status string becomes a path segment after "workOrder/".
     */
    @GET("workOrder/{status}")
    Call<WorkOrder[]> getWorkOrdersByStatus(@Path("status") String status);

    @GET("parts/search/{searchString}")
    Call<PartSearchDetails []> searchInventoryParts(@Path("searchString") String searchString);

}
