/*
 * Sends the given work orders in list order and stops at the first one that fails. Each order is
 * refreshed from the database first, so its resend flag and receipt list reflect the stored row
 * rather than the passed-in object. Its receipt files are looked up by name and sent, keyed by
 * that name, along with a network copy of the order. The stream gets one true per sent order and
 * completes only when every order is sent. An order not marked for resend counts as an error and
 * ends the whole stream.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pushes work orders marked for resend to the server, emitting the result for each one.
 */
public class SyncAllOfflineWorkOrdersTask implements ObservableOnSubscribe<Boolean> {

    private boolean isSuccessful;
    private long mWorkOrderId;
    private boolean mUpdateImage;
    private List<WorkOrder> mWorkOrders;
    private Context mContext;

    public SyncAllOfflineWorkOrdersTask(List<WorkOrder> workOrders, Context context) {
        mWorkOrders = workOrders;
        mContext = context;
    }

    public static Observable<Boolean> createTask(List<WorkOrder> workOrder, Context context) {
        return Observable.create(new SyncAllOfflineWorkOrdersTask(workOrder, context));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {

        for (WorkOrder order : mWorkOrders) {
            try {
                DatabaseProvider.getInstance().getWorkOrderDao().refresh(order);
                if (order.getResend()) {
                    Map<String, File> images = new HashMap<>();
                    // A null or empty receipt list sends an empty map.
                    if (order.getRecipeImage() != null && !order.getRecipeImage().isEmpty()) {
                        for (String imageName : order.getRecipeImage()) {
                            File file = FilesHelper.getFileByName(mContext, imageName);
                            // Duplicate names leave a single entry in the map.
                            images.put(imageName, file);
                        }
                    }
                    isSuccessful = NetworkProvider.getProvider().getWorkOrderService().pushFullWorkOrder(
                            com.syrabex.gorillatrack.model.network.WorkOrder.createFromDatabase(order), images);
                    if (isSuccessful) {
                        // The resend flag is cleared only after the server accepts the order. If
                        // the update then throws, the database still shows the order as marked,
                        // and the stream ends with that error.
                        order.setResend(false);
                        try {
                            DatabaseProvider.getInstance().getWorkOrderDao().update(order);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            emitter.onError(e);
                            return;
                        }
                        emitter.onNext(isSuccessful);
                    } else {
                        emitter.onError(new IllegalStateException("Cant send Workorder"));
                        return;
                    }
                } else {
                    // Orders after this one are never attempted, even if they still need sending.
                    // For example, with three orders where the second is already sent, only the
                    // first is pushed.
                    emitter.onError(new IllegalStateException("Workorder already send"));
                    return;
                }

            } catch (SQLException e) {
                e.printStackTrace();
                emitter.onError(e);
                return;
            }
        }
        emitter.onComplete();
    }
}
