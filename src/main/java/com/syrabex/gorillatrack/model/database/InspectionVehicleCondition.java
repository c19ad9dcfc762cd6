/*
 * Maps one inspection section's pass/fail result and free-text note to the
 * inspectionVehicleCondition table. Each row belongs to an Inspection through the required
 * idInspection foreign key. Rows are built in one of two ways: the public constructor starts a
 * section as not failed with empty info, and createFromNetwork copies a server-side condition onto
 * a new row for a given inspection. Attached files come in through an eager foreign collection,
 * and the setters update fail state, note, category and advanced flag before saving.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Describes list of vehicle conditions of inspection in data base.
 */
@DatabaseTable(tableName = "inspectionVehicleCondition")
public class InspectionVehicleCondition {
    /**
     * These constants are reused by the column annotations below, so renaming one changes the
     * column name and every reference to the constant together.
     */
    public static final String CATEGORY_TYPE = "categoryType";
    public static final String ADVANCED_SECTIONS = "isAdvancedSection";

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "sectionName")
    private String mSectionName;
    @DatabaseField(columnName = "isFail")
    private Boolean mIsFail;
    @DatabaseField(columnName = "info")
    private String mInfo;
    @DatabaseField(columnName = CATEGORY_TYPE)
    private String mCategoryType;
    @DatabaseField(columnName = ADVANCED_SECTIONS)
    private boolean mIsAdvancedSection;
    /**
     * No code here assigns this field; the ORM fills it when the row is read, and eager = true
     * loads every file row along with the parent.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<InspectionFile> mFiles;
    /**
     * canBeNull = false: both construction paths set the inspection, and inserting a row with a
     * null one is rejected.
     */
    @DatabaseField(columnName = "idInspection", foreign = true, canBeNull = false)
    private Inspection mInspection;

    public InspectionVehicleCondition(String sectionName, Inspection inspection,
                                      String categoryType, boolean isAdvancedSection) {
        mSectionName = sectionName;
        mInspection = inspection;
        // New sections start as passing with an empty note, while network rows take whatever the
        // server sent.
        mIsFail = false;
        mInfo = "";
        mCategoryType = categoryType;
        mIsAdvancedSection = isAdvancedSection;
    }

    /**
     * The ORM needs this no-arg constructor to rebuild rows; createFromNetwork also uses it and
     * then sets every column field except the generated id.
     */
    private InspectionVehicleCondition() {
    }

    public static InspectionVehicleCondition createFromNetwork(
            com.syrabex.gorillatrack.model.network.InspectionVehicleCondition condition,
            Inspection inspection) {

        InspectionVehicleCondition result = new InspectionVehicleCondition();
        result.mInfo = condition.getInfo();
        result.mIsFail = condition.isFail();
        result.mSectionName = condition.getSectionName();
        result.mInspection = inspection;
        result.mCategoryType = condition.getCategoryType();
        result.mIsAdvancedSection = condition.isAdvancedSection();
        return result;
    }

    public void setIsFail(Boolean isFail) {
        mIsFail = isFail;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public Long getId() {
        return mId;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public Boolean getIsFail() {
        return mIsFail;
    }

    public String getInfo() {
        return mInfo;
    }

    public ForeignCollection<InspectionFile> getFiles() {
        return mFiles;
    }

    public Inspection getInspection() {
        return mInspection;
    }

    public String getCategoryType() {
        return mCategoryType;
    }

    public void setCategoryType(String categoryType) {
        mCategoryType = categoryType;
    }

    public void setIsAdvancedSection(boolean advanced) {
        mIsAdvancedSection = advanced;
    }

    public boolean isIsAdvancedSection() {
        return mIsAdvancedSection;
    }
}
