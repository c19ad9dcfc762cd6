/*
 * Declares a signature upload that takes a plain File and returns an Observable response.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.BaseResponse;

import io.reactivex.Observable;

import java.io.File;

public interface SignaturePublicService {
    Observable<BaseResponse> sendSignature(File signature);
}
