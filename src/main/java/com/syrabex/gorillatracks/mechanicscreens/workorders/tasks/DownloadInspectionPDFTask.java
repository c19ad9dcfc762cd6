/*
 * Wraps a PDF download in an Observable that, on each subscription, runs SyncDataUtils.downloadPdf
 * for the stored link, emits the local path it returns once, and then completes. Any exception
 * goes to onError instead. createTask builds it, and the download runs on whatever scheduler the
 * subscriber chooses.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import android.content.Context;

import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class DownloadInspectionPDFTask implements ObservableOnSubscribe<String> {

    private String mInspectionPDFLink;
    private final Context mContext;

    public DownloadInspectionPDFTask(String pdfLink, Context context) {
        mInspectionPDFLink = pdfLink;
        mContext = context;
    }

    public static Observable<String> createTask(String pdfLink, Context context) {
        return Observable.create(new DownloadInspectionPDFTask(pdfLink, context));
    }

    @Override
    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
        try {
            String pdfLocalPath = SyncDataUtils.downloadPdf(mContext, mInspectionPDFLink);
            emitter.onNext(pdfLocalPath);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }
}
