/*
 * Same ELD document shape as EldDocument, except that the "type" key holds a nested DocType object
 * rather than a string. getCategory flattens that object to its name so callers get the same
 * string form.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class EldDocumentWithComplexType {

    @SerializedName("type")
    private DocType mType;

    @SerializedName("time")
    private Long mTime;

    @SerializedName("location")
    private String mLocation;

    @SerializedName("link")
    private String mLink;

    @SerializedName("id")
    private String mId;

    @SerializedName("day")
    private String mDay;

    @SerializedName("timeZone")
    private String mTimeZone;

    @SerializedName("customerName")
    private String mCustomerName;

    @SerializedName("customerJob")
    private String mCustomerJob;

    /**
     * Null-safe: a document without a type gives a null category instead of throwing, unlike
     * Document.getType.
     */
    public String getCategory() {
        if (mType != null) {
            return mType.getName();
        }
        return null;
    }

    public Long getTime() {
        return mTime;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getLink() {
        return mLink;
    }

    public String getId() {
        return mId;
    }

    public String getDay() {
        return mDay;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public String getmCustomerName() {
        return mCustomerName;
    }

    public String getmCustomerJob() {
        return mCustomerJob;
    }
}
