/*
 * Lists policy documents and signs one by posting a string body to a path that carries the
 * document id.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.Policy;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PoliciesPrivateService {
    @GET("document/getPolicies")
    Call<Policy[]> getPolicies();

    /**
     * The serviceId argument fills the documentId path segment.
     */
    @POST("document/signPolicy/{documentId}")
    Observable<BaseResponse> signPolicy(@Path("documentId") String serviceId, @Body String body);
}
