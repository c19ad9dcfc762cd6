/*
 * Turns the Retrofit daily log service into the app's daily log interface. Most methods run their
 * Call synchronously through NetworkProvider and return the decoded body; on any throwable they
 * hand it to the ErrorListener and return null, so callers must treat null as failure. Uploading
 * incomplete logs instead returns an Observable on the IO scheduler, and fetching reassigned logs
 * is enqueued with a callback. Some downloaded logs have their ids cleared before they are
 * returned.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.ApproveRequest;
import com.syrabex.gorillatrack.model.network.ApproveResponse;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.DailyLogHistory;
import com.syrabex.gorillatrack.model.network.DocsResyncResponse;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.remote.DailyLogPublicService;
import com.syrabex.gorillatracks.services.network.remote.DailyLogService;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;

public class DailyLogWrapper extends BaseWrapper implements DailyLogPublicService {

    /**
     * Retrofit interface from whose Calls and Observables every method here builds its requests.
     */
    private final DailyLogService mDailyLogService;

    public DailyLogWrapper(DailyLogService dailyLogService, ErrorListener onError) {
        super(onError);
        mDailyLogService = dailyLogService;
    }

    @Override
    public DailyLog[] getLastLogs() {
        // Any failure here, including a null status or a null array, is passed to mOnError and the
        // method returns null.
        try {
            DailyLog[] logs = NetworkProvider.getProvider().executeCall(mDailyLogService.getLastLogs());
            for (DailyLog l : logs) {
                // Null elements are skipped; the id is cleared only when the status is exactly
                // "INCOMPLETE", so "COMPLETE" or "incomplete" keep their ids.
                if (l != null && l.getStatus().equals("INCOMPLETE")) {
                    l.setId(null);
                }
            }
            return logs;
        } catch (Exception exc) {
            try {
                mOnError.accept(exc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public ExternalStringId pushAndSignLog(@Body DailyLog log) {
        try {
            // Sends the log and returns the id object decoded from the response; a failure is
            // reported and null is returned from inside the catch.
            return NetworkProvider.getProvider().executeCall(mDailyLogService.pushAndSignLog(log));
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public Observable<BaseResponse> uploadIncompleteDailyLogs(@Body DailyLog[] logs) {
        // Subscription and downstream work both run on the IO scheduler, so subscribers receive
        // results on an IO thread; errors are reported and then still passed on.
        return mDailyLogService.uploadIncompleteDailyLogs(logs).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).doOnError(mOnError);
    }

    @Override
    public DailyLog[] downloadIncompleteDailyLogs() {
        try {
            DailyLog[] logs = NetworkProvider
                    .getProvider()
                    .executeCall(mDailyLogService.downloadIncompleteDailyLogs());
            // Every downloaded log has its id cleared, whatever its status, unlike getLastLogs; a
            // null array throws in this loop and is reported and returned as null.
            for (DailyLog l : logs) {
                if (l != null) {
                    l.setId(null);
                }
            }
            return logs;
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public DailyLog[] downloadPendingDailyLogs() {
        try {
            // Returned unchanged, without the id clearing done by the two download methods above.
            return NetworkProvider.getProvider().executeCall(mDailyLogService.downloadPendingDailyLogs());
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public ApproveResponse approvePendingDailyLogs(@Body ApproveRequest request) {
        try {
            // Returns the server's approval response; null means the call threw and the error was
            // reported.
            return NetworkProvider.getProvider().executeCall(mDailyLogService.approvePendingDailyLogs(request));
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    @Override
    public List<DailyLogHistory> uploadHistory(@Body List<DailyLogHistory> history) {
        try {
            // Returns the list the server sends back, not the list passed in.
            return NetworkProvider.getProvider().executeCall(mDailyLogService.uploadHistory(history));
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void getReassignedLogs(ApiCallback<DailyLog[]> callback) {
        // Queues the call without blocking; NetworkProvider delivers the result to the callback,
        // and mOnError is not attached here.
        NetworkProvider.getProvider().enqueueCall(mDailyLogService.getReassignedLogs(), callback);
    }

    @Override
    public Call<DocsResyncResponse[]> resyncLogs(@Body List<Long> documentIds) {
        try {
            NetworkProvider.getProvider().executeCall(mDailyLogService.resyncLogs(documentIds));
        } catch (Throwable throwable) {
            try {
                mOnError.accept(throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
