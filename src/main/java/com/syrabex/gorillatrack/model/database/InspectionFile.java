/*
 * Maps the inspectionFile table: a named image or sound file attached to an Inspection or to an
 * InspectionVehicleCondition through separate foreign columns. Files created locally start unsent,
 * and setIsSend updates the send flag. createFromNetwork rebuilds a row from a server record and
 * may set both parents at once. The file type is stored as an InspectionFileType ordinal.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "inspectionFile")
public class InspectionFile {

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "fileType")
    private Integer mFileType;
    @DatabaseField(columnName = "filename")
    private String mFilename;
    @DatabaseField(columnName = "idInspection", foreign = true)
    private Inspection mInspection;
    @DatabaseField(columnName = "isSend")
    private Boolean mIsSend;
    @DatabaseField(columnName = "idInspectionVehicleCondition", foreign = true)
    private InspectionVehicleCondition mCondition;
    
    private InspectionFile(){
    }

    /**
     * Links only to the condition, so mInspection stays null; the row starts with mIsSend false.
     */
    public InspectionFile(String filename, InspectionFileType type, InspectionVehicleCondition condition){
        mFilename = filename;
        mFileType = type.ordinal();
        mCondition = condition;
        mIsSend = false;
    }

    public InspectionFile(String filename, InspectionFileType type, Inspection inspection){
        mFilename = filename;
        mFileType = type.ordinal();
        mInspection = inspection;
        mIsSend = false;
    }

    /**
     * mIsSend is left null here, so getIsSend returns null rather than false for rows built this
     * way. fromString returns null for an unknown file type, and calling ordinal on that null
     * throws NullPointerException.
     */
    public static InspectionFile createFromNetwork(com.syrabex.gorillatrack.model.network.InspectionFile networkFile,
                                                   Inspection inspection,
                                                   InspectionVehicleCondition condition){
        InspectionFile inspectionFile = new InspectionFile();
        inspectionFile.mInspection = inspection;
        inspectionFile.mCondition = condition;
        inspectionFile.mFilename = networkFile.getFileName();
        inspectionFile.mFileType = InspectionFileType.fromString(networkFile.getFileType()).ordinal();
        return inspectionFile;
    }

    public Long getId() {
        return mId;
    }

    public String getFilename() {
        return mFilename;
    }

    public Boolean getIsSend() {
        return mIsSend;
    }

    public InspectionFileType getFileType() {
        // Ordinal 0 reads back as Image and 1 as Sound.
        return InspectionFileType.values()[mFileType];
    }

    public InspectionVehicleCondition getCondition() {
        return mCondition;
    }

    public Inspection getInspection() {
        return mInspection;
    }

    public void setIsSend(Boolean send) {
        mIsSend = send;
    }

    public void setCondition(InspectionVehicleCondition mCondition) {
        this.mCondition = mCondition;
    }
}
