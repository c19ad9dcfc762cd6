package com.syrabex.gorillatrack.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * One page of an inspection: its title, the caption of the button to the next page and its
 * sections.
 */
public class InspectionPage {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("nextTitle")
    private String mNextTitle;

    @SerializedName("sections")
    private InspectionSection[] mSections;

    public String getTitle() {
        return mTitle;
    }

    public String getNextTitle() {
        return mNextTitle;
    }

    public InspectionSection[] getSections() {
        return mSections;
    }

    public void setSections(InspectionSection[] sections) {
        mSections = sections;
    }
}
