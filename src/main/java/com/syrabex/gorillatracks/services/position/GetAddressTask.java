/*
 * Wraps a reverse-geocoding lookup for one coordinate pair as an RxJava Observable built by
 * createTask. The work runs when the Observable is subscribed, on whatever scheduler the
 * subscriber picks. When offline it signals an error; when online it asks the platform Geocoder,
 * in US locale, for at most one address and passes the first match, or null, to onNext before
 * completing.
 */
package com.syrabex.gorillatracks.services.position;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.syrabex.gorillatracks.services.network.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressTask implements ObservableOnSubscribe<Address> {

    private final double mLat;
    private final double mLng;
    private final Context mContext;

    public GetAddressTask(Context context, double latitude, double longitude) {
        mContext = context;
        mLat = latitude;
        mLng = longitude;
    }

    public static Observable<Address> createTask(Context context, double latitude, double longitude) {
        return Observable.create(new GetAddressTask(context, latitude, longitude));
    }

    @Override
    public void subscribe(ObservableEmitter<Address> e) throws Exception {
        if (!NetworkUtils.isOnline(mContext)) {
            e.onError(null);
        } else {
            Geocoder geocoder = new Geocoder(mContext, Locale.US);
            Address currentAddress = null;
            // A latitude or longitude of exactly -1 skips the lookup and leaves the result null.
            if (mLat != -1 && mLng != -1) {
                try {
                    List<Address> addresses = geocoder.getFromLocation(mLat, mLng, 1);
                    if (addresses != null && addresses.size() > 0) {
                        currentAddress = addresses.get(0);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.onNext(currentAddress);
            e.onComplete();
        }
    }
}
