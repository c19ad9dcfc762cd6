/*
 * Holds one version record deserialized by Gson; each field has a getter and a setter that read
 * and write it unchanged.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class VersionDetails {
    @SerializedName("id")
    private int mId;

    /**
     * The creation date is kept as raw text and never parsed here.
     */
    @SerializedName("createdDate")
    private String mCreatedDate;

    @SerializedName("appType")
    private String mAppType;

    /**
     * The version number stays a string, so any ordering of versions is up to the caller.
     */
    @SerializedName("versionNumber")
    private String mVersionNumber;

    @SerializedName("storeUrl")
    private String mStoreUrl;

    /**
     * Primitive booleans, so a missing showRatePrompt or showRedirectPrompt key reads as false.
     */
    @SerializedName("showRatePrompt")
    private boolean mShowRatePrompt;

    /**
     * The JSON key showRedirectPrompt fills this field, which canShowTransitionPopup returns; the
     * message key likewise fills mTransitionMessage.
     */
    @SerializedName("showRedirectPrompt")
    private boolean mShowTransitionPopup;

    @SerializedName("message")
    private String mTransitionMessage;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(String createdDate) {
        this.mCreatedDate = createdDate;
    }

    public String getAppType() {
        return mAppType;
    }

    public void setAppType(String appType) {
        this.mAppType = appType;
    }

    public String getVersionNumber() {
        return mVersionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.mVersionNumber = versionNumber;
    }

    public String getStoreUrl() {
        return mStoreUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.mStoreUrl = storeUrl;
    }

    public boolean getShowRatePrompt() {
        return mShowRatePrompt;
    }

    public void setShowRatePrompt(boolean showRatePrompt) {
        this.mShowRatePrompt = showRatePrompt;
    }

    public boolean canShowTransitionPopup() {
        return mShowTransitionPopup;
    }

    public void setShowTransitionPopup(boolean showTransitionPopup) {
        this.mShowTransitionPopup = showTransitionPopup;
    }

    public String getTransitionMessage() {
        return mTransitionMessage;
    }

    public void setTransitionMessage(String mTransitionMessage) {
        this.mTransitionMessage = mTransitionMessage;
    }
}
