/*
 * Converts a stored accident into the JSON body sent on upload and collects the names of the files
 * that go with it. createFromDB copies the report fields, turns attached photo and audio objects
 * into file names, and flattens images and witnesses into arrays of the nested wire types.
 * getAllFilesList gathers the same file names into a set, so each file can be attached once. Both
 * methods read from the database accident and keep no state between calls.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.database.AccidentImage;
import com.syrabex.gorillatrack.model.database.AccidentWitness;

import java.util.HashSet;
import java.util.Set;

/**
 * Accident in its wire form: the "accident" part of POST uploadAccident. Photos and recordings
 * are named by file name; the files themselves go in the "files" parts.
 */
public class Accident {

    @SerializedName("day")
    private String mDay;

    @SerializedName("time")
    private Long mTime;

    /**
     * Time zone comes from the caller's argument, not from the stored accident.
     */
    @SerializedName("timeZone")
    private String mTimeZone;

    @SerializedName("reportNumber")
    private String mReportNumber;

    @SerializedName("reportOfficerName")
    private String mReportOfficerName;

    @SerializedName("reportOfficerPhone")
    private String mReportOfficerPhone;

    @SerializedName("reportOfficerBadgeNumber")
    private String mReportOfficerBadgeNumber;

    /**
     * File name of the police report photo; the image itself travels as a file part.
     */
    @SerializedName("reportImage")
    private String mReportImage;

    @SerializedName("audio")
    private String mAudio;

    /**
     * Never null after createFromDB: an accident without images gives an empty array.
     */
    @SerializedName("images")
    private Image[] mImages;

    @SerializedName("witnesses")
    private Witness[] mWitnesses;

    /**
     * A photo of a vehicle or trailer (at most one of the ids is set).
     */
    public static class Image {
        @SerializedName("fileName")
        private String mFileName;
        @SerializedName("position")
        private Integer mPosition;
        @SerializedName("vehicleId")
        private Long mVehicleId;
        @SerializedName("trailerId")
        private Long mTrailerId;
    }

    public static class Witness {
        /**
         * The witness type's enum constant name, as produced by name().
         */
        @SerializedName("type")
        private String mType;
        @SerializedName("name")
        private String mName;
        @SerializedName("phone")
        private String mPhone;
        @SerializedName("email")
        private String mEmail;
        @SerializedName("driverLicense")
        private String mDriverLicense;
        @SerializedName("insurance")
        private String mInsurance;
        @SerializedName("address")
        private String mAddress;
        @SerializedName("city")
        private String mCity;
        @SerializedName("state")
        private String mState;
        @SerializedName("zipCode")
        private String mZipCode;
        @SerializedName("audio")
        private String mAudio;
    }

    /**
     * Images and witnesses come out as arrays, empty when the accident has none.
     */
    public static Accident createFromDB(com.syrabex.gorillatrack.model.database.Accident accident,
                                        String timezone) {
        Accident res = new Accident();
        res.mDay = accident.getDay();
        res.mTime = accident.getTime();
        res.mTimeZone = timezone;
        res.mReportNumber = accident.getReportNumber();
        res.mReportOfficerName = accident.getReportOfficerName();
        res.mReportOfficerPhone = accident.getReportOfficerPhone();
        res.mReportOfficerBadgeNumber = accident.getReportOfficerBadgeNumber();
        if (accident.getReportImage() != null) {
            res.mReportImage = accident.getReportImage().getFileName();
        }
        if (accident.getAudioInfo() != null) {
            res.mAudio = accident.getAudioInfo().getFileName();
        }
        // One index fills each array in iteration order; it is reset to 0 before the witness loop
        // so both arrays start at slot 0.
        int i = 0;
        // Sized from the collection so the loop fills every slot; a null collection gives a
        // zero-length array rather than null.
        res.mImages = new Image[accident.getImages() != null ? accident.getImages().size() : 0];
        if (accident.getImages() != null) {
            for (AccidentImage dbImage : accident.getImages()) {
                Image image = new Image();
                image.mFileName = dbImage.getFileName();
                image.mPosition = dbImage.getPosition();
                // Vehicle and trailer are each reduced to an id, null when the image has no such
                // link.
                image.mVehicleId = dbImage.getVehicle() != null ? dbImage.getVehicle().getId() : null;
                image.mTrailerId = dbImage.getTrailer() != null ? dbImage.getTrailer().getId() : null;
                res.mImages[i++] = image;
            }
        }
        i = 0;
        res.mWitnesses = new Witness[accident.getWitnesses() != null ? accident.getWitnesses().size() : 0];
        if (accident.getWitnesses() != null) {
            for (AccidentWitness dbWitness : accident.getWitnesses()) {
                Witness witness = new Witness();
                // A witness must have a type here, since its enum name is taken without a null
                // check.
                witness.mType = dbWitness.getType().name();
                witness.mName = dbWitness.getName();
                witness.mPhone = dbWitness.getPhone();
                witness.mEmail = dbWitness.getEmail();
                witness.mDriverLicense = dbWitness.getDriverLicense();
                witness.mInsurance = dbWitness.getInsurance();
                witness.mAddress = dbWitness.getAddress();
                witness.mCity = dbWitness.getCity();
                witness.mState = dbWitness.getState();
                witness.mZipCode = dbWitness.getmZipCode();
                // The witness recording is sent by file name, null when the witness has none.
                witness.mAudio = dbWitness.getAudioInfo() != null ? dbWitness.getAudioInfo().getFileName() : null;
                res.mWitnesses[i++] = witness;
            }
        }
        return res;
    }

    /**
     * Every file named by the accident: photos, the police report photo and the recordings. The
     * Set drops names that appear more than once.
     */
    public static Set<String> getAllFilesList(com.syrabex.gorillatrack.model.database.Accident accident) {
        // A HashSet keeps no order, so callers must not rely on the order in which names come out.
        Set<String> res = new HashSet<>();
        if (accident.getImages() != null) {
            for (AccidentImage image : accident.getImages()) {
                res.add(image.getFileName());
            }
        }
        if (accident.getReportImage() != null) {
            // Example: three images with distinct names plus a report photo sharing one of those
            // names give a set of three entries.
            res.add(accident.getReportImage().getFileName());
        }
        if (accident.getAudioInfo() != null) {
            res.add(accident.getAudioInfo().getFileName());
        }
        if (accident.getWitnesses() != null) {
            for (AccidentWitness witness : accident.getWitnesses()) {
                if (witness.getAudioInfo() != null) {
                    res.add(witness.getAudioInfo().getFileName());
                }
            }
        }
        return res;
    }
}
