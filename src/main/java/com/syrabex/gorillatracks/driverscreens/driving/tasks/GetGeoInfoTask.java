/*
 * Wraps a reverse geocode of the device's last known position in an Observable that emits one
 * GeoAddress and then completes. When offline it skips the location and geocoding steps and emits
 * a GeoAddress holding null. Otherwise the lookup runs inside the PositionTrackerHelper callback,
 * so the emission happens whenever that callback fires. A missing or invalid position, an empty
 * result or an IOException each yield a null address instead of an error.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetGeoInfoTask implements ObservableOnSubscribe<GetGeoInfoTask.GeoAddress> {

    private final Context mContext;

    public GetGeoInfoTask(Context context) {
        this.mContext = context;
    }

    public static Observable<GeoAddress> createTask(Context context){
        return Observable.create(new GetGeoInfoTask(context));
    }

    @Override
    public void subscribe(final ObservableEmitter<GeoAddress> emitter) throws Exception {
        if(!NetworkUtils.isOnline(mContext)) {
            emitter.onNext(new GeoAddress(null));
            emitter.onComplete();
            return;
        }
        // Locale.US fixes the language of the returned address fields whatever the device locale
        // is.
        final Geocoder geocoder = new Geocoder(mContext, Locale.US);

        PositionTrackerHelper.getLastKnownLocation(mContext, new LocationCallBack(){
            @Override
            public void onLastLocation(Location location) {
                Address geoInfo = null;
                // The coordinate check keeps out-of-range values from reaching the Geocoder; a
                // null location skips the lookup.
                if (location != null && CoordinateValidator.isValid(location.getLatitude(), location.getLongitude())) {
                    try {
                        // maxResults of 1 asks only for the best match; this call is synchronous
                        // and can block while the platform resolves it.
                        List<Address> addressList = geocoder.getFromLocation(
                                location.getLatitude(), location.getLongitude(), 1);

                        if (addressList != null && addressList.size() > 0) {
                            geoInfo = addressList.get(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                emitter.onNext(new GeoAddress(geoInfo));
                emitter.onComplete();
            }

        });
    }

    /**
     * Non-static inner class, so each instance holds a reference to its task; value is null when
     * no address was found.
     */
    public class GeoAddress{
        public Address value;

        private GeoAddress(){

        }

        public GeoAddress(Address address){
            value = address;
        }
    }
}
