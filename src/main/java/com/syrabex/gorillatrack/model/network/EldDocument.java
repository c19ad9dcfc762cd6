/*
 * Gson-mapped network form of an ELD document, with its category name as a plain "type" string.
 * fromDatabase converts the database document for upload, and the getters expose what was copied
 * or parsed from JSON.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class EldDocument {

    @SerializedName("type")
    private String mCategory;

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
     * Copies day, time, time zone, category, location and customer fields. It leaves mLink and mId
     * null, so they hold values only when parsed from JSON. dbDocument.getCategory() must be
     * non-null, because its enum name() becomes the category string.
     */
    public static EldDocument fromDatabase(com.syrabex.gorillatrack.model.database.EldDocument dbDocument) {
        EldDocument document = new EldDocument();
        document.mDay = dbDocument.getDay();
        document.mTime = dbDocument.getTime();
        document.mTimeZone = dbDocument.getTimeZone();
        document.mCategory = dbDocument.getCategory().name();
        document.mLocation = dbDocument.getLocation();
        document.mCustomerName = dbDocument.getCustomerName();
        document.mCustomerJob = dbDocument.getCustomerJob();
        return document;
    }

    public String getCategory() {
        return mCategory;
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

    /**
     * Returns the customer name; the getter name keeps the field prefix.
     */
    public String getmCustomerName() {
        return mCustomerName;
    }

    public String getmCustomerJob() {
        return mCustomerJob;
    }
}
