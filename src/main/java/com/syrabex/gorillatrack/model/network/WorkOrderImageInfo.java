/*
 * One entry in a work order's JSON files list. The only constructor fixes the type to IMAGE and
 * the note to Recipe, and createFromDatabase calls it once for each recipe image name.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class WorkOrderImageInfo {

    @SerializedName("fileName")
    public String mFileName;

    @SerializedName("fileType")
    private String mFileType;

    @SerializedName("note")
    private String mNote;

    @SerializedName("link")
    public String mDownloadLink;

    public WorkOrderImageInfo(String fileName) {
        mFileName = fileName;
        mFileType = "IMAGE";
        mNote = "Recipe";
    }
}
