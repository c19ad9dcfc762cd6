/*
 * Retrofit calls for inspections and sharing logs. A multipart POST sends an inspection and
 * returns its ExternalStringId; three JSON posts send logs by email, by fax, or as CSV through the
 * dailyLogs/sendLogsToFMCSA path and emit a BaseResponse Observable; two GETs read the last FMCSA
 * response date and the advanced DVIR sections.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.AdvancedDvirSections;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.EmailWithLog;
import com.syrabex.gorillatrack.model.network.EmailWithLogAndPosition;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatrack.model.network.FaxWithLog;
import com.syrabex.gorillatrack.model.network.FmscaLastDateResponse;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface InspectionPrivateService {
    /**
     * Parts are built by the caller; Retrofit sends them as multipart/form-data.
     */
    @Multipart
    @POST("inspection")
    Call<ExternalStringId> sendInspection(@Part MultipartBody.Part[] parts);

    @POST("sendToEmail")
    Observable<BaseResponse> sendLogsToEmail(@Body EmailWithLog emailWithLog);

    @POST("sendToFax")
    Observable<BaseResponse> sendLogsToFax(@Body FaxWithLog faxWithLog);

    /**
     * Unlike sendLogsToEmail, the body type also carries position data.
     */
    @POST("dailyLogs/sendLogsToFMCSA")
    Observable<BaseResponse> sendCsvLogsToEmail(@Body EmailWithLogAndPosition email);

    @GET("fmcsaResponse")
    Call<FmscaLastDateResponse> getLastFMCSADate();

    @GET("advancedInspection")
    Call<AdvancedDvirSections> fetchAdvancedDvirSections();
}
