/*
 * RxJava Retrofit endpoints for trailers: assign and remove both send a PUT with the trailer id in
 * the path and the vehicle id as the raw request body, and search puts the query text in the path,
 * so nothing is sent until subscription.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.SearchTrailersResult;
import com.syrabex.gorillatrack.model.network.Trailer;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface TrailerService {
    @PUT("trailer/assign/{trailerIdPub}")
    Observable<Trailer> assignTrailer(@Path("trailerIdPub") String trailerId, @Body String vehicleId);

    @PUT("trailer/remove/{trailerIdPub}")
    Observable<Trailer> removeTrailer(@Path("trailerIdPub") String trailerId, @Body String vehicleId);

    @GET("trailer/search/{searchString}")
    Observable<SearchTrailersResult> searchTrailers(@Path("searchString") String searchString);
}
