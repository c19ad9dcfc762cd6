/*
 * Lists, deletes and uploads daily documents on the dailyDocuments path, using GET, DELETE with
 * the id in the path, and a multipart POST whose reply is an ExternalStringId.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.EldDocumentWithComplexType;
import com.syrabex.gorillatrack.model.network.ExternalStringId;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface EldDocumentPrivateService {

    @GET("dailyDocuments")
    Call<EldDocumentWithComplexType[]> getAllDocuments();

    /**
     * The document id becomes a path segment, URL-encoded by Retrofit.
     */
    @DELETE("dailyDocuments/{documentId}")
    Call<Response<Void>> deleteDocument(@Path("documentId") String documentId);

    @Multipart
    @POST("dailyDocuments")
    Call<ExternalStringId> sendDocument(@Part MultipartBody.Part[] parts);

}
