/*
 * Network form of a vehicle inspection, built either from the ORMLite database record by
 * createFromDB or from a WorkOrderInspection. createFromDB turns the record's foreign collections
 * into arrays of InspectionFile and InspectionVehicleCondition, and its parameter rows into a
 * name-to-value map. When a collection is null it uses an empty array or map instead.
 * getAllFilesList gathers file names from the same record. mLink is filled only by JSON or
 * createFromWorkOrderInspection, and mGeocodedLocation only by JSON or its setter.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.syrabex.gorillatrack.model.database.InspectionParameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inspection {

    @SerializedName("type")
    String mType;

    @SerializedName("day")
    String mDay;

    @SerializedName("time")
    Long mTime;

    @SerializedName("idVehicle")
    Long mIdVehicle;

    @SerializedName("parameters")
    Map<String, String> mParameters;

    @SerializedName("conditions")
    InspectionVehicleCondition[] mConditions;

    @SerializedName("files")
    InspectionFile[] mFiles;

    /**
     * Set by createFromDB from its timezone argument; createFromWorkOrderInspection leaves it
     * null.
     */
    @SerializedName("timeZone")
    String mTimeZone;

    @SerializedName("pdfLink")
    String mLink;

    @SerializedName("geocodedLocation")
    String mGeocodedLocation;

    /**
     * Sent under the key "prePost". createFromDB copies it from the database record, and the
     * work-order path leaves it null.
     */
    @SerializedName("prePost")
    private String dvirType;

    public Inspection() {
    }

    public String getType() {
        return mType;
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

    public String getmGeocodedLocation() {
        return mGeocodedLocation;
    }

    public void setmGeocodedLocation(String mGeocodedLocation) {
        this.mGeocodedLocation = mGeocodedLocation;
    }

    /**
     * The record's type and vehicle are dereferenced, so both must be non-null. The timezone
     * argument is stored as given.
     */
    public static Inspection createFromDB(com.syrabex.gorillatrack.model.database.Inspection inspection,
                                          String timezone) {
        Inspection res = new Inspection();
        res.mType = inspection.getType().toString();
        res.mDay = inspection.getDay();
        res.mTimeZone = timezone;
        res.mTime = inspection.getTime();
        res.mIdVehicle = inspection.getVehicle().getId();

        int i;

        ForeignCollection<com.syrabex.gorillatrack.model.database.InspectionFile> files = inspection.getFiles();
        if (files != null) {
            // The array is sized from the collection's size() and filled by index, giving one
            // converted entry per stored file in iteration order.
            res.mFiles = new InspectionFile[inspection.getFiles().size()];
            i = 0;
            for (com.syrabex.gorillatrack.model.database.InspectionFile iFile : inspection.getFiles()) {
                res.mFiles[i++] = InspectionFile.createFromDB(iFile);
            }
        } else {
            // An empty array rather than null, so "files" is serialized as [] when the record has
            // no file collection.
            res.mFiles = new InspectionFile[]{};
        }

        // Every condition is converted, whether passed or failed.
        // InspectionVehicleCondition.createFromDB decides which ones keep their files and info.
        if (inspection.getConditions() != null) {

            res.mConditions = new InspectionVehicleCondition[inspection.getConditions().size()];
            i = 0;
            for (com.syrabex.gorillatrack.model.database.InspectionVehicleCondition iCondition
                    : inspection.getConditions()) {
                res.mConditions[i++] = InspectionVehicleCondition.createFromDB(iCondition);
            }
        } else {
            res.mConditions = new InspectionVehicleCondition[]{};
        }

        // Always a new map, so the output carries a parameters object even when the record has no
        // parameters.
        res.mParameters = new HashMap<>();
        if (inspection.getParameters() != null) {
            for (InspectionParameter param : inspection.getParameters()) {
                // A later parameter with the same name overwrites an earlier one. For example, two
                // rows named A with values 1 then 2 leave A=2.
                res.mParameters.put(param.getName(), param.getValue());
            }
        }
        res.dvirType = inspection.getDvirType();
        return res;
    }

    /**
     * Collects file names from the inspection's own files and from failed conditions only,
     * matching createFromDB, which sends no files for passed ones. The HashSet drops duplicates,
     * so a name used in both places appears once.
     */
    public static Set<String> getAllFilesList(com.syrabex.gorillatrack.model.database.Inspection inspection) {
        Set<String> res = new HashSet<>();
        if (inspection.getFiles() != null) {
            for (com.syrabex.gorillatrack.model.database.InspectionFile iFile : inspection.getFiles()) {
                res.add(iFile.getFilename());
            }
        }

        if (inspection.getConditions() != null) {
            for (com.syrabex.gorillatrack.model.database.InspectionVehicleCondition iCondition
                    : inspection.getConditions()) {
                if (iCondition.getIsFail() && iCondition.getFiles() != null) {
                    for (com.syrabex.gorillatrack.model.database.InspectionFile iFile
                            : iCondition.getFiles()) {
                        res.add(iFile.getFilename());
                    }
                }
            }
        }
        return res;
    }

    public String getLink() {
        return mLink;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    /**
     * Takes each field straight from the work-order inspection's getters with no conversion.
     * timeZone, geocodedLocation and dvirType stay null.
     */
    public static Inspection createFromWorkOrderInspection(WorkOrderInspection inspection) {
        Inspection res = new Inspection();
        res.mType = inspection.getType();
        res.mDay = inspection.getDay();
        res.mTime = inspection.getTime();
        res.mIdVehicle = inspection.getIdVehicle();
        res.mParameters = inspection.getParameters();
        res.mConditions = inspection.getConditions();
        res.mFiles = inspection.getFiles();
        res.mLink = inspection.getLink();
        return res;
    }

    public String getDvirType() {
        return dvirType;
    }
}
