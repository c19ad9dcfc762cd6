/*
 * Retrofit calls for daily logs and their history. Several paths are shared between verbs:
 * dailyLog, pendingDailyLogs and incompleteDailyLogs each have a GET that downloads and a POST
 * that sends, so the verb, not the path, picks the operation.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.ApproveRequest;
import com.syrabex.gorillatrack.model.network.ApproveResponse;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.DailyLogHistory;
import com.syrabex.gorillatrack.model.network.DocsResyncResponse;
import com.syrabex.gorillatrack.model.network.ExternalStringId;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface DailyLogService {

    @POST("dailyLogHistory")
    Call<List<DailyLogHistory>> uploadHistory(@Body List<DailyLogHistory> history);

    /**
     * The POST on this same path carries an ApproveRequest and approves the pending logs rather
     * than fetching them.
     */
    @GET("pendingDailyLogs")
    Call<DailyLog[]> downloadPendingDailyLogs();

    @POST("dailyLog")
    Call<ExternalStringId> pushAndSignLog(@Body DailyLog dailyLog);

    @GET("incompleteDailyLogs")
    Call<DailyLog[]> downloadIncompleteDailyLogs();

    @POST("incompleteDailyLogs")
    Observable<BaseResponse> uploadIncompleteDailyLogs(@Body DailyLog[] dailyLogs);

    @POST("pendingDailyLogs")
    Call<ApproveResponse> approvePendingDailyLogs(@Body ApproveRequest approveRequestBody);

    /**
     * The same path as pushAndSignLog; the GET reads the latest logs while the POST sends one.
     */
    @GET("dailyLog")
    Call<DailyLog[]> getLastLogs();

    @GET("reassignedLogs")
    Call<DailyLog[]> getReassignedLogs();

    @POST("resync")
    Call<DocsResyncResponse[]> resyncLogs(@Body List<Long> list);
}
