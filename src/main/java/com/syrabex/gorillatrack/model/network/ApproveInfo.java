/*
 * Carries one approve-or-reject decision for a work order, all fields set once in the constructor.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST approveRejectWorkorder.
 */
public class ApproveInfo {

    @SerializedName("workOrderId")
    private Long mWorkOrderId;

    /**
     * Sent with either decision; the constructor does not check it.
     */
    @SerializedName("reason")
    private String mReason;

    @SerializedName("approve")
    private boolean mApprove;

    public ApproveInfo(Long workOrderId, String reason, boolean approve) {
        mWorkOrderId = workOrderId;
        mReason = reason;
        mApprove = approve;
    }
}
