/*
 * Moves a stored work order to the scheduled state on the server, then mirrors that state locally.
 * subscribe loads the order by id and sends its dates, costs, notes and mileage with the SCHEDULED
 * state and an empty parts array. Only if the service reports success does it set the state and
 * update the database row. It emits true once and completes on success, while a false reply or any
 * exception ends the stream with onError.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatrack.model.network.PartDetails;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class ScheduleWorkOrderTask implements ObservableOnSubscribe<Boolean> {

    private boolean isSuccessful;
    private long mWorkOrderId;

    public ScheduleWorkOrderTask(long workOrderId) {
        mWorkOrderId = workOrderId;
    }

    public static Observable<Boolean> createTask(long workOrderId) {
        return Observable.create(new ScheduleWorkOrderTask(workOrderId));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {

        try {
            WorkOrder workOrder = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(mWorkOrderId);
            isSuccessful = NetworkProvider.getProvider().getWorkOrderService().setNewWorkOrderState(
                    workOrder.getId(),
                    WorkOrderState.SCHEDULED,
                    workOrder.getBeginDate(),
                    workOrder.getEndDate(),
                    workOrder.getCost(),
                    new PartDetails[]{},
                    workOrder.getLabourCost(),
                    workOrder.getPartsCost(),
                    workOrder.getNote(),
                    workOrder.getConcern(),
                    workOrder.getCause(),
                    workOrder.getCorrection(),
                    workOrder.getMileage()
            );

            if (isSuccessful) {
                workOrder.setState(WorkOrderState.SCHEDULED);
                // If this update throws, the server already holds the scheduled state while the
                // local row does not, and the stream ends with that error.
                DatabaseProvider.getInstance().getWorkOrderDao().update(workOrder);
            } else {
                // A false reply carries no message, and the local state is left unchanged.
                emitter.onError(new RuntimeException());
                return;
            }
        } catch (Exception e) {
            emitter.onError(e);
            return;
        }
        emitter.onNext(isSuccessful);
        emitter.onComplete();
    }
}
