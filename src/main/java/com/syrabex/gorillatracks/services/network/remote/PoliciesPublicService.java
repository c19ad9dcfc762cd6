/*
 * Caller-facing policy operations; signPolicy takes only the id, with no body argument.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.Policy;

import io.reactivex.Observable;

public interface PoliciesPublicService {
    Policy[] getPolicies();

    Observable<BaseResponse> signPolicy(String serviceId);
}
