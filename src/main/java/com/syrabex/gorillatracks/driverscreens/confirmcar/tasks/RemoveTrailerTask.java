/*
 * Wraps trailer removal as a one-item Observable. The trailer id given to createTask is kept in
 * the instance and sent to the trailer service on subscription. A non-null Trailer result is
 * emitted followed by completion. A null result becomes a NullPointerException error, and service
 * errors are passed on unchanged.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar.tasks;

import com.syrabex.gorillatrack.model.network.Trailer;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

public class RemoveTrailerTask implements ObservableOnSubscribe<Trailer> {
    /**
     * Holds the id passed to the constructor, which replaces this empty default before any
     * subscription.
     */
    String mTrailerId = "";
    public static Observable<Trailer> createTask(final String trailerId) {
        return Observable.create(new RemoveTrailerTask(trailerId));
    }
    @Override
    public void subscribe(final ObservableEmitter<Trailer> emitter) throws Exception {
        NetworkProvider.getProvider().getTrailerService().removeTrailer(mTrailerId, null)
                .subscribe(new Consumer<Trailer>() {

                    @Override
                    public void accept(Trailer resultTrailer) throws Exception {
                        // A null result becomes an error rather than a silent completion, so
                        // subscribers always get either a trailer or an error.
                        if (resultTrailer != null) {
                            emitter.onNext(resultTrailer);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new NullPointerException());
                        }
                    }
                }, emitter::onError);
    }

    public RemoveTrailerTask(final String trailerId){
        super();
        mTrailerId = trailerId;
    }
}
