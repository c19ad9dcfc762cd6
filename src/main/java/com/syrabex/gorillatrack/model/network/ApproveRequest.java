/*
 * Carries one accept-or-reject decision on a daily log; the constructor sets every field and
 * nothing changes them afterwards.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST pendingDailyLogs: accepts or rejects a log another user assigned.
 */
public class ApproveRequest {

    @SerializedName("approve")
    private boolean mApprove;

    @SerializedName("externalId")
    private String mExternalId;

    @SerializedName("annotation")
    private String mAnnotation;

    /**
     * Location is plain text here, not coordinates.
     */
    @SerializedName("location")
    private String mLocation;

    public ApproveRequest(boolean approve, String externalId, String annotation, String location) {
        mApprove = approve;
        mExternalId = externalId;
        mAnnotation = annotation;
        mLocation = location;
    }
}
