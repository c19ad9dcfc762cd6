/*
 * Runs a document sync as an Observable that emits a single Boolean and then completes. Daily
 * documents are always synced, and ELD documents are synced as well unless the task was built for
 * last documents only. The result is true when both steps finish and false when a SQLException
 * stops them.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.tasks;

import android.content.Context;

import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;

public class GetDocumentsTask implements ObservableOnSubscribe<Boolean>{

    private boolean mIsLastDocsOnly;
    private Context mContext;

    public GetDocumentsTask(Context context, boolean forLastDocsOnly) {
        mContext = context;
        mIsLastDocsOnly = forLastDocsOnly;
    }

    public static Observable<Boolean> create(Context context, boolean forLastDocsOnly){
        return Observable.create(new GetDocumentsTask(context, forLastDocsOnly));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
        // The sync runs on whatever thread subscribes, because subscribe calls it directly with no
        // scheduling of its own.
        try {
            SyncDataUtils.syncDocuments(mContext);
            if(!mIsLastDocsOnly){
                SyncDataUtils.syncEldDocuments(mContext);
            }
        } catch (SQLException e1) {
            // A SQLException from either sync turns into a false value followed by completion, so
            // this path never reaches onError.
            e1.printStackTrace();
            e.onNext(false);
            e.onComplete();
            return;
        }
        e.onNext(true);
        e.onComplete();
    }
}
