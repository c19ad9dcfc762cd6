/*
 * Caller-facing accident operations with the same names as AccidentPrivateService, taking an
 * Accident and a name-to-file map instead of prebuilt multipart parts, and no VIN argument for
 * either alert.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.Accident;
import com.syrabex.gorillatrack.model.network.BaseResponse;

import io.reactivex.Observable;

import java.io.File;
import java.util.Map;

public interface AccidentPublicService {

    boolean sendAccident(Accident accident, Map<String, File> mFiles);

    Observable<BaseResponse> sendAccidentAlert();

    Observable<BaseResponse> sendAccidentAlert911();
}
