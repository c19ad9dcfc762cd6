/*
 * Makes local copies of a work order's receipt images when subscribed. Each entry containing
 * "http" is downloaded and gets a saved thumbnail, and its slot in the list is replaced by the
 * local path, so the list keeps its order. The list is the caller's own instance and is changed in
 * place; it is then set on the work order, and the order is updated in the database. The stream
 * emits true once and completes.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;
import java.util.ArrayList;

public class DownloadReceiptsTasks implements ObservableOnSubscribe<Boolean> {

    private final ArrayList<String> mImages;
    private final WorkOrder mWorkOrder;
    private final Context mContext;
    private Emitter<? super Boolean> mEmitter;

    public DownloadReceiptsTasks(WorkOrder workOrder, ArrayList<String> images, Context context) {
        mImages = images;
        mWorkOrder = workOrder;
        mContext = context;
    }

    public static Observable<Boolean> createTask(WorkOrder workOrder, ArrayList<String> images, Context context) {
        return Observable.create(new DownloadReceiptsTasks(workOrder, images, context));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
        downloadReceipts(emitter);
    }

    // Replaces remote receipt links with local copies and stores them on the work order
    private void downloadReceipts(Emitter<? super Boolean> emitter) {
        int count = mImages.size();
        for (int i = 0; i < count; i++) {
            String imageUri = mImages.get(i);
            if (imageUri.contains("http")) {
                String downloadedPDFFilePath = SyncDataUtils.downloaImage(mContext, imageUri);
                FilesHelper.saveThumb(mContext, downloadedPDFFilePath);
                // Removing and then inserting at the same index keeps the size unchanged, so count
                // and i stay valid across the loop.
                mImages.remove(i);
                mImages.add(i, downloadedPDFFilePath);
            }
        }

        mWorkOrder.setRecipeImage(mImages);
        // A failed database update is only printed, and the stream still emits true.
        try {
            DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        emitter.onNext(true);
        emitter.onComplete();
    }
}
