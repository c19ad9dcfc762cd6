/*
 * Pushes one locally stored work order to the server as a one-shot RxJava Observable that emits a
 * single true and completes, or ends in onError. createTask wraps an instance in
 * Observable.create, so nothing runs until subscription, and each subscription reruns subscribe on
 * the same instance. subscribe loads the work order by id and then chooses one of two service
 * calls. With updateImage set, it sends the full work order together with its recipe image files.
 * Otherwise it sends the state fields and the part list. A false reply or any thrown exception
 * becomes onError.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UpdateWorkOrderTask implements ObservableOnSubscribe<Boolean> {

    private Context mContext;
    private long mWorkOrderId;
    private boolean mUpdateImage;
    /**
     * May be null; both null and an empty list lead to a zero-length part array being sent on the
     * state-only path.
     */
    private ArrayList<PartDetails> mPartList;

    public UpdateWorkOrderTask(
            long workOrderId,
            boolean updateImage,
            Context context,
            ArrayList<PartDetails> partList) {
        mWorkOrderId = workOrderId;
        mUpdateImage = updateImage;
        mContext = context;
        mPartList = partList;
    }
    /**
     * Holds the reply of whichever service call ran. Both false paths return before onNext, so it
     * is true whenever it gets emitted.
     */
    private boolean isSuccessful;

    public static Observable<Boolean> createTask(
            long workOrderId,
            boolean updateImage,
            Context context,
            ArrayList<PartDetails> partList) {
        // Observable.create defers the work, so the database read and network call happen on
        // whatever thread the subscriber's scheduler provides.
        return Observable.create(new UpdateWorkOrderTask(workOrderId, updateImage, context,partList));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
        try {
            // A null result here would make the first dereference below throw, and the catch block
            // turns that into onError.
            WorkOrder orderModelDatabase = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(mWorkOrderId);
                    if (mUpdateImage){
                        Map<String, File> recipeImages = new HashMap<>();
                        // A null or empty image list leaves the map empty, so the full work order
                        // is still pushed, just with no files.
                        if (orderModelDatabase.getRecipeImage() != null && !orderModelDatabase.getRecipeImage().isEmpty()){
                            for (String url : orderModelDatabase.getRecipeImage()){
                                // The key is the stored image name and the value is the file of
                                // that name in the pictures directory from FilesHelper; whether
                                // the file exists is not checked here.
                                recipeImages.put(url, FilesHelper.getFileByName(mContext, url));
                            }
                        }
                        // The database entity is converted to the network model before sending;
                        // the boolean reply decides between success and error.
                        isSuccessful = NetworkProvider.getProvider()
                                .getWorkOrderService()
                                .pushFullWorkOrder(com.syrabex.gorillatrack.model.network.WorkOrder.createFromDatabase(orderModelDatabase), recipeImages);
                        if (!isSuccessful) {
                            // The error carries no message, so subscribers can only tell that the
                            // server reported failure.
                            emitter.onError(new RuntimeException());
                            return;
                        }

                    } else {
                        // The array is sized up front to the list length, so each PartDetails gets
                        // one slot in list order.
                        com.syrabex.gorillatrack.model.network.PartDetails[] partDetailsArr = new com.syrabex.gorillatrack.model.network.PartDetails[mPartList == null ? 0 : mPartList.size()];

                        if (mPartList != null && mPartList.size() > 0) {
                            int index = 0;
                            for(PartDetails partDetails : mPartList) {
                                // Only id, name, quantity and price are copied into the network
                                // part; index advances in step with the loop.
                                partDetailsArr[index] = new com.syrabex.gorillatrack.model.network.PartDetails(partDetails.getPartId(), partDetails.getPartName(),
                                        partDetails.getPartQuantity(), partDetails.getPartPrice());
                                index++;
                            }
                        }
                        // Unlike the image path, this sends individual fields of the stored order
                        // rather than a converted whole object.
                        isSuccessful = NetworkProvider.getProvider()
                                .getWorkOrderService()
                                .setNewWorkOrderState(
                                        orderModelDatabase.getId(),
                                        orderModelDatabase.getState(),
                                        orderModelDatabase.getBeginDate(),
                                        orderModelDatabase.getEndDate(),
                                        orderModelDatabase.getCost(),
                                        partDetailsArr,
                                        orderModelDatabase.getLabourCost(),
                                        orderModelDatabase.getPartsCost(),
                                        orderModelDatabase.getNote(),
                                        orderModelDatabase.getConcern(),
                                        orderModelDatabase.getCause(),
                                        orderModelDatabase.getCorrection(),
                                        orderModelDatabase.getMileage());
                        if (!isSuccessful) {
                            emitter.onError(new RuntimeException());
                            return;
                        }
                    }

        } catch (Exception e){
            // Database and network exceptions are delivered through the emitter, so subscribe
            // itself does not throw them to the caller.
            emitter.onError(e);
            return;
        }
        // Only reached after a true reply, so the emitted value is always true, followed by
        // completion.
        emitter.onNext(isSuccessful);
        emitter.onComplete();
    }

}
