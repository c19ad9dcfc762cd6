/*
 * Application-facing work order contract with no Retrofit annotations: some methods return decoded
 * arrays or booleans directly, while others hand back Calls or Observables for the caller to run.
 * Implementations decide how the files and fields become requests.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.PartDetails;
import com.syrabex.gorillatrack.model.network.PartSearchDetails;
import com.syrabex.gorillatrack.model.network.SavePartResponse;
import com.syrabex.gorillatrack.model.network.WorkOrder;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;

import io.reactivex.Observable;

import java.io.File;
import java.util.Map;

import retrofit2.Call;

public interface WorkOrderPublicService {

    WorkOrder[] getNewWorkOrders();
    Call<WorkOrder[]> getWorkOrdersByStatus(String string);
    /**
     * Reports the outcome as a boolean instead of a response; the map pairs names with the files
     * to attach.
     */
    boolean pushFullWorkOrder(WorkOrder workOrder, Map<String, File> files);
    Observable<WorkOrder[]> getWorkOrdersForApprove();
    Observable<BaseResponse> approveOrRejectWorkOrder(Long id, String comment, boolean isApprove);
    /**
     * Takes each state field as a separate argument; the boxed Double parameters can be null, so
     * the odometer and coordinates may be absent.
     */
    boolean setNewWorkOrderState(Long id, WorkOrderState state, String location, String repairInstructions, Double odometerReading, PartDetails[] partDetails, Double latitude, Double longitude, String startTime, String completionTime, String mSignaturePath, String jobNumber, String status);
    Call<SavePartResponse> saveInventoryParts(WorkOrderInventory workOrderInventory);
    Call<PartSearchDetails[]> searchInventoryParts(String searchString);
}
