/*
 * Exposes the fused location provider's cached last location as an Observable. A found location is
 * emitted and then completion follows; a null location completes with no item; a failed lookup
 * becomes onError. The client is created once in the constructor and reused on every subscription.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class GetLastLocationTask implements ObservableOnSubscribe<Location> {

    private final Context mContext;
    private FusedLocationProviderClient mFusedLocationClient;

    public GetLastLocationTask(Context context) {
        this.mContext = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public static Observable<Location> createTask(Context context){
        return Observable.create(new GetLastLocationTask(context));
    }

    @Override
    public void subscribe(final ObservableEmitter<Location> emitter) throws Exception {
        // mContext must be an Activity, or these casts throw ClassCastException; Play services
        // removes activity-scoped listeners when that activity stops, so a result arriving later
        // is not delivered.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener((Activity)mContext, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            emitter.onNext(location);
                        }
                        emitter.onComplete();
                    }
                })
                .addOnFailureListener((Activity)mContext, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        emitter.onError(e);
                    }
                });
    }
}
