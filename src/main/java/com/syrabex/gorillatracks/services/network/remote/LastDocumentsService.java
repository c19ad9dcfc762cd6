package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.Document;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface LastDocumentsService {
    @GET("lastDocuments")
    Call<Document[]> getLastDocumentsWithoutIncomplete();

    /**
     * This posts the incomplete log as the body, on the same path as the body-less GET above.
     */
    @POST("lastDocuments")
    Call<Document[]> getLastDocuments(@Body DailyLog incompleteDailyLog);
}
