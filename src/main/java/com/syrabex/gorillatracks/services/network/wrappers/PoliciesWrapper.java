/*
 * Fetches policies synchronously through NetworkProvider and signs one policy as an Observable.
 * Both paths report failures to the inherited error listener.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.Policy;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.remote.PoliciesPrivateService;
import com.syrabex.gorillatracks.services.network.remote.PoliciesPublicService;

import io.reactivex.Observable;

public class PoliciesWrapper extends BaseWrapper implements PoliciesPublicService {
    private final PoliciesPrivateService mService;

    public PoliciesWrapper(ErrorListener errorHandler,
                           PoliciesPrivateService service) {
        super(errorHandler);
        mService = service;
    }

    @Override
    public Policy[] getPolicies() {
        try {
            // Blocks the calling thread until the call completes. Any Throwable, including one
            // thrown by the listener, ends in a null return, which callers must handle alongside
            // any null that executeCall itself returns.
            return NetworkProvider.getProvider().executeCall(mService.getPolicies());
        } catch (Throwable e) {
            try {
                mOnError.accept(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Observable<BaseResponse> signPolicy(String policyDriverId) {
        // The second argument is always an empty string. The listener fires on error, and the
        // error still reaches the subscriber.
        return mService.signPolicy(policyDriverId, "").doOnError(mOnError);
    }
}
