/*
 * Passes requests for recent documents through to the wrapped service. Any Throwable raised while
 * building the Call goes to the inherited error listener, and the method returns null in that
 * case. The returned Calls are not executed here, so failures of the actual request surface only
 * when the caller runs them.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.Document;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.LastDocumentsService;

import retrofit2.Call;

public class LastDocumentsWrapper extends BaseWrapper implements LastDocumentsService {
    private LastDocumentsService mService;
    public LastDocumentsWrapper(ErrorListener errorHandler, LastDocumentsService service) {
        super(errorHandler);
        mService = service;
    }


    @Override
    public Call<Document[]> getLastDocuments(DailyLog dailyLog) {
        // Callers must null-check the result, since a failure here returns null instead of
        // throwing.
        try {
            return mService.getLastDocuments(dailyLog);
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
    public Call<Document[]> getLastDocumentsWithoutIncomplete() {
        try {
            return mService.getLastDocumentsWithoutIncomplete();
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
