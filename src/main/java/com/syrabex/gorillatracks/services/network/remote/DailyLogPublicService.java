/*
 * Caller-facing daily-log operations with the same names as DailyLogService. Most return plain
 * results, so the caller gets model objects without handling a Call; uploadIncompleteDailyLogs
 * keeps an Observable, getReassignedLogs reports through an ApiCallback, and resyncLogs still
 * returns a Call the caller must run.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.ApproveRequest;
import com.syrabex.gorillatrack.model.network.ApproveResponse;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.DailyLogHistory;
import com.syrabex.gorillatrack.model.network.DocsResyncResponse;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatracks.services.network.ApiCallback;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Call;

public interface DailyLogPublicService {

    List<DailyLogHistory> uploadHistory(List<DailyLogHistory> history);

    DailyLog[] downloadPendingDailyLogs();

    ExternalStringId pushAndSignLog(DailyLog dailyLog);

    DailyLog[] downloadIncompleteDailyLogs();

    Observable<BaseResponse> uploadIncompleteDailyLogs(DailyLog[] dailyLogs);

    ApproveResponse approvePendingDailyLogs(ApproveRequest approveRequestBody);

    DailyLog[] getLastLogs();

    /**
     * Returns nothing directly; the result or error arrives later through the supplied
     * ApiCallback.
     */
    void getReassignedLogs(ApiCallback<DailyLog[]> apiCallback);

    Call<DocsResyncResponse[]> resyncLogs(List<Long> logIds);
}
