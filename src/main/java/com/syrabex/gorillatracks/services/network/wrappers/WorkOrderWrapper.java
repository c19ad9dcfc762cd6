/*
 * Fetching new work orders and uploading a full work order block the caller. Approval flows return
 * Observables, and inventory and status queries return unexecuted Calls. setNewWorkOrderState
 * builds a partial work order and reuses pushFullWorkOrder, so both share one multipart upload
 * path. The blocking and Call-returning methods catch every Throwable, hand it to the inherited
 * error listener, print anything the listener throws, and return null or false.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatrack.model.network.ApproveInfo;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.PartDetails;
import com.syrabex.gorillatrack.model.network.PartSearchDetails;
import com.syrabex.gorillatrack.model.network.SavePartResponse;
import com.syrabex.gorillatrack.model.network.WorkOrder;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.network.remote.WorkOrderPrivateService;
import com.syrabex.gorillatracks.services.network.remote.WorkOrderPublicService;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;

public class WorkOrderWrapper extends BaseWrapper implements WorkOrderPublicService {

    private final WorkOrderPrivateService mWorkOrderService;

    public WorkOrderWrapper(WorkOrderPrivateService service, ErrorListener errorHandler) {
        super(errorHandler);
        mWorkOrderService = service;
    }

    @Override
    public WorkOrder[] getNewWorkOrders() {
        try {
            // Blocks until NetworkProvider returns. A null result covers failure as well as any
            // null that executeCall returns.
            return NetworkProvider.getProvider().executeCall(mWorkOrderService.getNewWorkOrders());
        } catch (Throwable e) {
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean pushFullWorkOrder(WorkOrder workOrder, Map<String, File> files) {
        // The array length is files.size()+1. Slot 0 is the work order JSON under "workOrder", and
        // the files follow in key iteration order; an empty map gives a one-part request.
        MultipartBody.Part[] parts = new MultipartBody.Part[files.size()+1];
        parts[0] = RetrofitMultipartHelper.prepareStringPart("workOrder",new Gson().toJson(workOrder));
        NetworkProvider.getProvider().addCustomMessage( new Gson().toJson(workOrder));

        int i = 1;
        String key;
        String mime;
        for (String key1 : files.keySet()) {
            key = key1;
            mime = null;
            // Only ".jpeg" and ".jpg" keys (case-sensitive) count as images; any other key is sent
            // typed as 3GPP audio. Every file uses the part name "files".
            if(key.endsWith(".jpeg") || key.endsWith(".jpg"))
                mime = "image/jpeg";
            else
                mime = "audio/3gpp";
            parts[i++] = RetrofitMultipartHelper.prepareFilePart("files",files.get(key),mime);
        }

        try {
            // The Call is executed directly, not through NetworkProvider. An HTTP error response
            // does not throw here but still yields false, as do thrown exceptions.
            return mWorkOrderService.pushWorkOrder(parts).execute().isSuccessful();
        } catch (Throwable e) {
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean setNewWorkOrderState(Long currentWorkOrderId, WorkOrderState state, String beginDate, String endDate, Double cost, PartDetails[] parts, Double labourCost, Double partsCost, String notes, String concern, String cause, String correction, String mileage) {

        // Starts from a dummy carrying only the id, then copies in each argument that is non-null.
        // Null arguments leave those fields as createDummy set them.
        WorkOrder workOrder = WorkOrder.createDummy(currentWorkOrderId);

        if (state != null) {
            workOrder.setState(state.name());
        }
        if (beginDate != null) {
            workOrder.setBeginDate(beginDate);
        }
        if (endDate != null) {
            workOrder.setEndDate(endDate);
        }
        if (cost != null) {
            workOrder.setCost(cost);
        }
        // An empty parts array is treated like null and skipped.
        if (parts != null && parts.length > 0) {
            workOrder.setParts(parts);
        }
        if (partsCost != null) {
            workOrder.setPartsCost(partsCost);
        }
        if (labourCost != null) {
            workOrder.setLabourCost(labourCost);
        }
        if (notes != null) {
            workOrder.setNote(notes);
        }
        if (concern != null) {
            workOrder.setConcern(concern);
        }
        if (cause != null) {
            workOrder.setCause(cause);
        }
        if (correction != null) {
            workOrder.setCorrection(correction);
        }
        if (mileage != null) {
            workOrder.setMileage(mileage);
        }
        // With an empty map, the upload is a single "workOrder" part with no files. The result is
        // pushFullWorkOrder's success flag.
        return pushFullWorkOrder(workOrder, new HashMap<>());
    }

    @Override
    public Observable<WorkOrder[]> getWorkOrdersForApprove() {
        return mWorkOrderService.getWorkOrdersForApprove().doOnError(mOnError);
    }

    @Override
    public Observable<BaseResponse> approveOrRejectWorkOrder(Long workOrderId, String reason, boolean approve) {
        // The approve flag selects approval or rejection, and the reason travels in the same
        // ApproveInfo body.
        return mWorkOrderService.approveOrRejectWorkOrder(
                new ApproveInfo(workOrderId, reason, approve)).doOnError(mOnError);
    }
    @Override
    public Call<PartSearchDetails[]> searchInventoryParts(String query) {
        // Only errors raised while building the Call are caught here. The request runs when the
        // caller executes it, and a null return means building failed.
        try {
            return mWorkOrderService.searchInventoryParts(query);
        } catch (Throwable e) {
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Call<SavePartResponse> saveInventoryParts(WorkOrderInventory workOrder) {
        // This follows the same pattern: a null return signals a failure while creating the Call.
        try {
            return mWorkOrderService.saveInventoryParts(workOrder);
        } catch (Throwable e) {
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Call<WorkOrder[]> getWorkOrdersByStatus(String status) {
        try {
            return mWorkOrderService.getWorkOrdersByStatus(status);
        } catch (Throwable e) {
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }
}
