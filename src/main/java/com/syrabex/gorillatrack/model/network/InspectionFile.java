/*
 * Describes one inspection attachment by file name, type and link. It can be written as Gson JSON
 * and passed as an Android Parcelable. createFromDB converts a database file record. The Parcel
 * constructor and writeToParcel must read and write the three strings in the same order.
 */
package com.syrabex.gorillatrack.model.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InspectionFile implements Parcelable {

    @SerializedName("fileName")
    private String mFileName;

    @SerializedName("fileType")
    private String mFileType;

    @SerializedName("link")
    private String mLink;


    /**
     * Protected no-argument constructor used by createFromDB and available to Gson when reading
     * JSON.
     */
    protected InspectionFile() {
    }

    protected InspectionFile(Parcel in) {
        mFileName = in.readString();
        mFileType = in.readString();
        mLink = in.readString();
    }

    /**
     * Sets only the name and type, leaving the link null. The type's toString() is upper-cased, so
     * a value printing as "abc" is sent as "ABC".
     */
    public static InspectionFile createFromDB(com.syrabex.gorillatrack.model.database.InspectionFile inspectionFile) {
        InspectionFile res = new InspectionFile();
        res.mFileName = inspectionFile.getFilename();
        res.mFileType = inspectionFile.getFileType().toString().toUpperCase();
        return res;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String mLink) {
        this.mLink = mLink;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: name, type, then link.
        dest.writeString(mFileName);
        dest.writeString(mFileType);
        dest.writeString(mLink);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public static final Creator<InspectionFile> CREATOR = new Creator<InspectionFile>() {
        @Override
        public InspectionFile createFromParcel(Parcel in) {
            return new InspectionFile(in);
        }

        @Override
        public InspectionFile[] newArray(int size) {
            return new InspectionFile[size];
        }
    };
}
