package com.syrabex.gorillatrack.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * One inspected part. The key is stored as the condition's section name and sent to the server;
 * the title is shown.
 */
public class InspectionSection {

    @SerializedName("key")
    private String mKey;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("categoryType")
    private String mCategoryType;

    @SerializedName("advanceDVIRSection")
    private boolean mAdvanceDVIRSection;

    public InspectionSection(String key, String title, String categoryType, boolean advanceDVIRSection) {
        mKey = key;
        mTitle = title;
        mCategoryType = categoryType;
        mAdvanceDVIRSection = advanceDVIRSection;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCategoryType() {
        return mCategoryType;
    }

    public boolean getAdvanceDVIRSection() {
        return mAdvanceDVIRSection;
    }
}
