/*
 * An inspection as Gson builds it from JSON. No method here sets a field, so every value comes
 * from deserialization. The getters return the map and the arrays this object holds.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class WorkOrderInspection {

    @SerializedName("type")
    DocType mType;

    @SerializedName("idVehicle")
    Long mIdVehicle;

    @SerializedName("day")
    String mDay;

    @SerializedName("time")
    Long mTime;

    @SerializedName("timeZone")
    String mTimeZone;

    @SerializedName("parameters")
    Map<String, String> mParameters;

    @SerializedName("conditions")
    InspectionVehicleCondition[] mConditions;

    @SerializedName("files")
    InspectionFile[] mFiles;

    @SerializedName("pdfLink")
    String mLink;

    /**
     * Unlike the other getters, this one dereferences mType to return its name, so it needs the
     * JSON to have contained a "type" key.
     */
    public String getType() {
        return mType.getName();
    }

    public String getDay() {
        return mDay;
    }

    public Long getTime() {
        return mTime;
    }

    public Long getIdVehicle() {
        return mIdVehicle;
    }

    public Map<String, String> getParameters() {
        return mParameters;
    }

    public InspectionVehicleCondition[] getConditions() {
        return mConditions;
    }

    public InspectionFile[] getFiles() {
        return mFiles;
    }

    public String getLink() {
        return mLink;
    }
}
