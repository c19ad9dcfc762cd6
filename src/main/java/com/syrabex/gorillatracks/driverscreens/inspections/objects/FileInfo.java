/*
 * Holds one numbered inspection attachment, marked Sound or Image by whichever constructor builds
 * it; only the image form carries a URI.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.objects;

import android.net.Uri;

import com.syrabex.gorillatrack.model.database.InspectionFileType;

public class FileInfo {
    InspectionFileType mFileType;
    Uri                imageFile;
    int mNum;

    /**
     * Sound entries get no URI, so getImageFile returns null for them.
     */
    public FileInfo(int num) {
        mNum = num;
        mFileType = InspectionFileType.Sound;
    }


    public FileInfo(Uri file, int num) {
        imageFile = file;
        mNum = num;
        mFileType = InspectionFileType.Image;
    }

    public int getNum() {
        return mNum;
    }

    public InspectionFileType getFileType() {
        return mFileType;
    }

    public Uri getImageFile() {
        return imageFile;
    }
}
