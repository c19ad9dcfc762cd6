/*
 * Forwards trailer search, assignment and removal to the wrapped service as Observables.
 * Assignment and removal each send an empty string as the second argument. Search and assignment
 * attach the inherited error listener through doOnError, so it runs on failure while the error
 * still reaches the subscriber. Removal returns the service's Observable as is.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.SearchTrailersResult;
import com.syrabex.gorillatrack.model.network.Trailer;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.TrailerService;

import io.reactivex.Observable;

import retrofit2.http.Path;

public class TrailerWrapper extends BaseWrapper implements TrailerService {
    private TrailerService mTrailerService;

    public TrailerWrapper(TrailerService service, ErrorListener errorHandler) {
        super(errorHandler);
        mTrailerService = service;
    }

    @Override
    public Observable<Trailer> removeTrailer(@Path("trailerIdPub") String trailerIdPub, String requestBody) {
        return mTrailerService.removeTrailer(trailerIdPub, "");
    }

    @Override
    public Observable<SearchTrailersResult> searchTrailers(String companyIdPub) {
        return mTrailerService.searchTrailers(companyIdPub).doOnError(mOnError);
    }

    @Override
    public Observable<Trailer> assignTrailer(@Path("trailerIdPub") String trailerIdPub, String requestBody) {
        return mTrailerService.assignTrailer(trailerIdPub, "").doOnError(mOnError);
    }
}
