package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored form of a driver or mechanic. The id is the server's user id. Company and vehicles are
 * plain foreign references holding the id only, so callers refresh them before reading fields.
 */
@DatabaseTable(tableName = "user")
public class User {

    @DatabaseField(columnName = "id", id = true)
    private Long mId;

    @DatabaseField(columnName = "firstName")
    private String mFirstName;

    @DatabaseField(columnName = "lastName")
    private String mLastName;

    @DatabaseField(columnName = "idCompany", foreign = true)
    private Company mCompany;

    @DatabaseField(columnName = "idVehicle", foreign = true)
    private Vehicle mVehicle;

    // vehicle used when the driver works without a real one
    @DatabaseField(columnName = "idDummyVehicle", foreign = true)
    private Vehicle mDummyVehicle;

    @DatabaseField(columnName = "unidentifiedUserId")
    private Long mUnIdentifiedDriverId;

    @DatabaseField(columnName = "currentUserTimezone")
    private String mCurrentUserTimezone;

    @DatabaseField(columnName = "latestTimezone")
    private String mLatestTimezone;

    @DatabaseField(columnName = "companyTimezone")
    private String mCompanyTimezone;

    @DatabaseField(columnName = "existingTimeZone")
    private String mExistingTimezone;

    /**
     * Documents pointing here through their idOwner column.
     */
    @ForeignCollectionField
    ForeignCollection<Document> mLastDocuments;

    /**
     * Vehicles pointing here through their idOwner column (set for a mechanic's vehicles).
     */
    @ForeignCollectionField
    ForeignCollection<Vehicle> mMechanicsVehicles;

    // no-arg constructor, needed by ORMLite to retrieve elements from db
    private User() {
    }

    public Long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public Company getCompany() {
        return mCompany;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
    }

    public Vehicle getmDummyVehicle() {
        return mDummyVehicle;
    }

    public Long getmUnIdentifiedDriverId() {
        return mUnIdentifiedDriverId;
    }

    public String getCurrentUserTimezone() {
        return mCurrentUserTimezone;
    }

    public void setCurrentUserTimezone(String timezone) {
        mCurrentUserTimezone = timezone;
    }

    public String getmLatestTimezone() {
        return mLatestTimezone;
    }

    public void setmLatestTimezone(String timezone) {
        mLatestTimezone = timezone;
    }

    public String getmCompanyTimezone() {
        return mCompanyTimezone;
    }

    public void setmCompanyTimezone(String timezone) {
        mCompanyTimezone = timezone;
    }

    public String getmExistingTimezone() {
        return mExistingTimezone;
    }

    public void setmExistingTimezone(String timezone) {
        mExistingTimezone = timezone;
    }

    public ForeignCollection<Document> getLastDocuments() {
        return mLastDocuments;
    }

    public ForeignCollection<Vehicle> getMechanicsVehicles() {
        return mMechanicsVehicles;
    }

    /**
     * Builds an unsaved row with the server id. Company, vehicle and dummy vehicle may be null;
     * the time zones stay null until set.
     */
    public static User createFromNetwork(com.syrabex.gorillatrack.model.network.User user,
                                         Company company, Vehicle vehicle, Vehicle dummyVehicle) {
        User result = new User();
        result.mId = user.getId();
        result.mFirstName = user.getFirstName();
        result.mLastName = user.getLastName();
        result.mCompany = company;
        result.mVehicle = vehicle;
        result.mDummyVehicle = dummyVehicle;
        result.mUnIdentifiedDriverId = user.getmUnIdentifiedUserId();
        return result;
    }
}
