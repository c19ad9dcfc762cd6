/*
 * Gson-mapped network document record with id, day, link, time, cycle rule and a nested DocType;
 * getType exposes only that type's name.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Document {

    @SerializedName("id")
    private Long mId;

    /**
     * The JSON key is "date" although the field and getter use day.
     */
    @SerializedName("date")
    private String mDay;

    @SerializedName("link")
    private String mLink;

    @SerializedName("time")
    private Long mTime;

    @SerializedName("cycleRule")
    private String mCycleRule;

    @SerializedName("type")
    private DocType mType;

    /**
     * Dereferences mType directly, so a document parsed without a type throws here.
     */
    public String getType() {
        return mType.getName();
    }

    public Long getId() {
        return mId;
    }

    public String getLink() {
        return mLink;
    }

    public String getDay() {
        return mDay;
    }

    public Long getTime() {
        return mTime;
    }

    public String getCycleRule() {
        return mCycleRule;
    }
}
