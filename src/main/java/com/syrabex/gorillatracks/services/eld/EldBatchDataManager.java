/*
 * Lazily created single instance holding one shared list of EldBatchData; setBatchToProcess stores
 * the caller's list reference itself, and getmBatchData returns it, null until set.
 */
package com.syrabex.gorillatracks.services.eld;

import com.syrabex.hodinv.eldlib.application.EldBatchData;

import java.util.ArrayList;

public class EldBatchDataManager {

    private ArrayList<EldBatchData> mBatchData;

    private static EldBatchDataManager mInstance;

    public static EldBatchDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new EldBatchDataManager();
        }
        return mInstance;
    }

    public void setBatchToProcess(ArrayList<EldBatchData> data) {
        mBatchData = data;
    }

    public ArrayList<EldBatchData> getmBatchData() {
        return mBatchData;
    }
}
