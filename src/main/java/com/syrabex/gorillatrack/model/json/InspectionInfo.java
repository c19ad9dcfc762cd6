package com.syrabex.gorillatrack.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Inspection pages as read by Gson from the raw inspection_pages resources:
 * {"pages":[{"title","nextTitle","sections":[{"key","title","categoryType","advanceDVIRSection"}]}]}.
 */
public class InspectionInfo {

    @SerializedName("pages")
    private InspectionPage[] mPages;

    public InspectionPage[] getPages() {
        return mPages;
    }
}
