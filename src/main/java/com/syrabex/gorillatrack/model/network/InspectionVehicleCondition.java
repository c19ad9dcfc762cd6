/*
 * One inspected section of a vehicle, with its fail state, info text, attached files, category
 * type and advanced-section flag. It is sent as JSON and passed between Android components as a
 * Parcelable. createFromDB converts a database condition and strips files and info from sections
 * that did not fail. The Parcel constructor and writeToParcel share a fixed field order and a
 * three-state byte for the nullable fail flag, so a change to one must be mirrored in the other.
 */
package com.syrabex.gorillatrack.model.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InspectionVehicleCondition implements Parcelable {

    /**
     * A boxed Boolean, so the fail state can be null. The Parcel format keeps that null distinct
     * from false.
     */
    @SerializedName("fail")
    private Boolean mIsFail;

    @SerializedName("sectionName")
    private String mSectionName;

    @SerializedName("files")
    private InspectionFile[] mFiles;

    @SerializedName("info")
    private String mInfo;

    @SerializedName("categoryType")
    private String mCategoryType;

    /**
     * Read from the key "isAdv". It is a primitive, so it is false when the key is missing.
     */
    @SerializedName("isAdv")
    private boolean mIsAdvancedSection;

    protected InspectionVehicleCondition() {
    }

    protected InspectionVehicleCondition(Parcel in) {
        mSectionName = in.readString();
        // 0 = null, 1 = true, 2 = false
        byte tmpIsFail = in.readByte();
        mIsFail = tmpIsFail == 0 ? null : tmpIsFail == 1;
        mInfo = in.readString();
        // Files are read as a typed array through InspectionFile.CREATOR, matching writeTypedArray
        // on the write side.
        mFiles = in.createTypedArray(InspectionFile.CREATOR);
        mCategoryType = in.readString();
        // Any nonzero byte counts as true, though writeToParcel only writes 1 or 0.
        mIsAdvancedSection = in.readByte() != 0;
    }

    public static InspectionVehicleCondition createFromDB(com.syrabex.gorillatrack.model.database.InspectionVehicleCondition
                                                                  condition) {
        InspectionVehicleCondition res = new InspectionVehicleCondition();
        res.mSectionName = condition.getSectionName();
        res.mInfo = condition.getInfo();
        res.mIsFail = condition.getIsFail();
        res.mCategoryType = condition.getCategoryType();
        res.mIsAdvancedSection = condition.isIsAdvancedSection();

        int i = 0;
        // The fail flag is unboxed here, so the database condition must supply a non-null value.
        // Files are converted only for failed sections.
        if (res.mIsFail && condition.getFiles() != null) {
            res.mFiles = new InspectionFile[condition.getFiles().size()];
            for (com.syrabex.gorillatrack.model.database.InspectionFile iFile : condition.getFiles()) {
                res.mFiles[i++] = InspectionFile.createFromDB(iFile);
            }
        } else {
            // Sections that did not fail, and failed ones with no file collection, get an empty
            // array instead of null.
            res.mFiles = new InspectionFile[0];
        }

        // Info is cleared for sections that did not fail. For example, a passed section with info
        // "scratch" is sent with info "" and no files.
        if (!res.mIsFail) {
            res.mInfo = "";
        }
        return res;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSectionName);
        // Null writes 0, true writes 1 and false writes 2, so all three states survive a round
        // trip.
        dest.writeByte((byte) (mIsFail == null ? 0 : mIsFail ? 1 : 2));
        dest.writeString(mInfo);
        dest.writeTypedArray(mFiles, flags);
        dest.writeString(mCategoryType);
        // Written last, so the reading constructor must also read it last.
        dest.writeByte((byte) (mIsAdvancedSection ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setIsFail(Boolean isFail) {
        mIsFail = isFail;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public void setSectionName(String sectionName) {
        mSectionName = sectionName;
    }

    public Boolean isFail() {
        return mIsFail;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public InspectionFile[] getFiles() {
        return mFiles;
    }

    public void setFiles(InspectionFile[] files) {
        mFiles = files;
    }

    public String getCategoryType() {
        return mCategoryType;
    }

    public void setCategoryType(String mCategoryType) {
        this.mCategoryType = mCategoryType;
    }

    public boolean isAdvancedSection() {
        return mIsAdvancedSection;
    }

    public void setIsAdvancedSection(boolean isAdvancedSection) {
        mIsAdvancedSection = isAdvancedSection;
    }

    public static final Creator<InspectionVehicleCondition> CREATOR = new Creator<InspectionVehicleCondition>() {
        @Override
        public InspectionVehicleCondition createFromParcel(Parcel in) {
            return new InspectionVehicleCondition(in);
        }

        @Override
        public InspectionVehicleCondition[] newArray(int size) {
            return new InspectionVehicleCondition[size];
        }
    };
}
