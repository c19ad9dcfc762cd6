/*
 * Uploads a list of stored documents as an RxJava observable source. On subscription, each
 * document's file is looked up by its file name and sent through the document service along with a
 * network model built from the database record. Documents that come back with an id are marked
 * sent, logged as an analytics event and written back to the database. After the loop, a single
 * empty BaseResponse is emitted and the stream completes; any failure inside the loop emits an
 * error instead.
 */
package com.syrabex.gorillatracks.driverscreens.documents.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.FirebaseUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.List;

/**
 * Service task for sending documents to server.
 */
public class SendDocumentsTask implements ObservableOnSubscribe<BaseResponse> {

    private List<EldDocument> mEldDocumentList;
    private Context mContext;

    public SendDocumentsTask(List<EldDocument> eldDocuments, Context context) {
        mEldDocumentList = eldDocuments;
        mContext = context;
    }

    /**
     * Observable.create calls subscribe once per subscriber, so each subscription to the returned
     * observable runs the whole upload loop again.
     */
    public static Observable<BaseResponse> create(List<EldDocument> eldDocuments, Context context) {
        return Observable.create(new SendDocumentsTask(eldDocuments, context));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> emitter) throws Exception {
        try {
            for(EldDocument document : mEldDocumentList) {
                File image = FilesHelper.getFileByName(mContext, document.getFileName());
                String eldDocumentId = NetworkProvider.getProvider().getEldDocumentService().sendDocument(
                        com.syrabex.gorillatrack.model.network.EldDocument.fromDatabase(document),
                        document.getFileName(), image);
                // A null id leaves the document neither marked nor saved, so its record is
                // unchanged.
                if(eldDocumentId != null) {
                    document.markSend(eldDocumentId);
                    FirebaseUtils.logEvent("SendDocumentsTask",
                            String.format("Uploaded Image for document type: %s, id: %s", document.getCategory().name(),
                                    document.getExternalId()),
                            "uploaded_document_image");
                    DatabaseProvider.getInstance().getEldDocumentDao().update(document);
                }
            }
            emitter.onNext(new BaseResponse());
        } catch (Throwable throwable) {
            emitter.onError(throwable);
            // Returning here keeps onComplete from being called after onError has already ended
            // the stream.
            return;
        }

        emitter.onComplete();
    }
}
