/*
 * Caller-facing inspection and log-sharing operations. Uploads take an Inspection plus a
 * name-to-file map, sharing calls take addresses and a DailyLog and return Observables, and the
 * two reads report through ApiCallback instead of returning values.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.AdvancedDvirSections;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.FmscaLastDateResponse;
import com.syrabex.gorillatrack.model.network.Inspection;
import com.syrabex.gorillatrack.model.network.Position;
import com.syrabex.gorillatracks.services.network.ApiCallback;

import io.reactivex.Observable;

import java.io.File;
import java.util.Map;

public interface InspectionPublicService {

    String sendInspection(Inspection inspection, Map<String, File> mFiles);

    Observable<BaseResponse> sendLogsToEmail(String emailTo, String jsonLogs, DailyLog log);

    Observable<BaseResponse> sendLogsToFax(String faxTo, DailyLog log);

    void getLastFMCSADate(ApiCallback<FmscaLastDateResponse> callback);

    /**
     * Takes coordinates both as two Doubles and as a Position, plus an int field.
     */
    Observable<BaseResponse> sendCsvLogsToEmail(String email, DailyLog log, Double lat, Double lon, Position position, int field);

    void fetchAdvancedDvirSections(ApiCallback<AdvancedDvirSections> callback);
}
