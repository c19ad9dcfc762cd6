/*
 * ORMLite entity for one stored image file, with an optional accident link, an optional vehicle or
 * trailer link and a position number. The constructor used decides which links are set. The
 * file-name-only constructor leaves the accident and the position unset. Each of the other three
 * sets the accident and the position, and at most one of vehicle or trailer.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

//This class present both - driver accident photo (vehicle has set), trailer accident photo (trailer has set)
// and photo of police accident report (accident id has set)
@DatabaseTable(tableName = "accidentImage")
public class AccidentImage {

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    /**
     * Accident's eager mImages collection is built from this column, so an image made without an
     * accident does not appear in any accident's image list.
     */
    @DatabaseField(columnName = "accidentId", foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private Accident mAccident;

    @DatabaseField(canBeNull = true, columnName = "vehicleId", foreign = true,
            foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Vehicle mVehicle;

    @DatabaseField(canBeNull = true, columnName = "trailerId", foreign = true,
            foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Trailer mTrailer;

    @DatabaseField(columnName = "fileName")
    private String mFileName;

    /**
     * Boxed Integer; it stays null when the image was made with the file-name-only constructor.
     */
    @DatabaseField(columnName = "position")
    private Integer mPosition;

    private AccidentImage() { }

    public AccidentImage(Integer position, Accident accident, String fileName) {
        mPosition = position;
        mAccident = accident;
        mFileName = fileName;
    }

    /**
     * Sets only the file name; accident, vehicle, trailer and position stay null.
     */
    public AccidentImage(String fileName) {
        mFileName = fileName;
    }

    /**
     * Leaves the trailer null, so a row made here carries a vehicle link and no trailer link.
     */
    public AccidentImage(Integer position, Accident accident, Vehicle vehicle, String fileName) {
        mPosition = position;
        mAccident = accident;
        mVehicle = vehicle;
        mFileName = fileName;
    }

    /**
     * Leaves the vehicle null, the mirror of the vehicle constructor.
     */
    public AccidentImage(Integer position, Accident accident, Trailer trailer, String fileName) {
        mPosition = position;
        mAccident = accident;
        mTrailer = trailer;
        mFileName = fileName;
    }

    public Long getId() {
        return mId;
    }

    public Integer getPosition() {
        return mPosition;
    }

    public Accident getAccident() {
        return mAccident;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public Trailer getTrailer() {
        return mTrailer;
    }

    public String getFileName() {
        return mFileName;
    }

}
