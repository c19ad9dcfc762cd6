/*
 * Holds extra inspection section names for each of seven inspection areas, filled by Gson from the
 * server answer; each getter returns its array as read, or null when the answer lacks that key.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET advancedInspection: extra section names per inspection page. A page whose list
 * is absent stays null and gets no extra sections.
 */
public class AdvancedDvirSections {

    /**
     * An empty JSON list gives an empty array, unlike an absent key, which leaves null.
     */
    @SerializedName("frontSection")
    private String[] mFrontSection;

    @SerializedName("curbSideFrontAxle")
    private String[] mCurbSideFrontAxle;

    @SerializedName("curbSideRearAxle")
    private String[] mCurbSideRearAxle;

    @SerializedName("rear")
    private String[] mRear;

    @SerializedName("driverRearAxle")
    private String[] mDriverRearAxle;

    @SerializedName("driverFrontAxle")
    private String[] mDriverFrontAxle;

    @SerializedName("cab")
    private String[] mCab;

    public String[] getFrontSection() {
        return mFrontSection;
    }

    public String[] getCurbSideFrontAxle() {
        return mCurbSideFrontAxle;
    }

    public String[] getCurbSideRearAxle() {
        return mCurbSideRearAxle;
    }

    public String[] getRear() {
        return mRear;
    }

    public String[] getDriverRearAxle() {
        return mDriverRearAxle;
    }

    public String[] getDriverFrontAxle() {
        return mDriverFrontAxle;
    }

    public String[] getCab() {
        return mCab;
    }
}
