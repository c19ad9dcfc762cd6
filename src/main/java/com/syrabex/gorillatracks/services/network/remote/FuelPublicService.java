/*
 * Caller-facing fuel operations: push takes a FuelInfo, an expense-list JSON string and an image
 * file, and the jurisdiction list arrives through an ApiCallback.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.FuelInfo;
import com.syrabex.gorillatrack.model.network.JurisdictionListResponse;
import com.syrabex.gorillatracks.services.network.ApiCallback;

import java.io.File;

public interface FuelPublicService {

    boolean pushFuelInfo(FuelInfo fuelInfo, String expenseListJson, File image);

    void getJurisdictionList(ApiCallback<JurisdictionListResponse> callback);
}
