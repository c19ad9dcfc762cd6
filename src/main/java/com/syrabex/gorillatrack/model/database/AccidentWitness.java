/*
 * ORMLite entity for one person recorded against an accident, holding contact details, driver
 * licence, insurance, address and an optional audio statement. The type is kept as the ordinal of
 * AccidentWitnessType in an integer column. The constructor sets it to OTHER_DRIVER, and getType
 * turns it back into the enum, so every stored value depends on the declaration order of that
 * enum.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "accidentWitness")
public class AccidentWitness {

    /**
     * The zip code is the only column in this class with a public name constant, so queries can
     * refer to it without repeating the string.
     */
    public static final String ZIP_CODE = "zipCode";


    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    @DatabaseField(columnName = "accidentId", foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private Accident mAccident;

    /**
     * Ordinal of AccidentWitnessType, for example WITNESS is stored as 3; reordering or inserting
     * enum values changes how existing rows are read.
     */
    @DatabaseField(columnName = "type")
    private Integer mType;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "phone")
    private String mPhone;

    @DatabaseField(columnName = "email")
    private String mEmail;

    @DatabaseField(columnName = "audioId", foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private AccidentAudio mAudioInfo;

    @DatabaseField(columnName = "driverLicense")
    private String mDriverLicense;

    @DatabaseField(columnName = "insurance")
    private String mInsurance;

    @DatabaseField(columnName = ZIP_CODE)
    private String mZipCode;

    @DatabaseField(columnName = "address")
    private String mAddress;

    @DatabaseField(columnName = "state")
    private String mState;

    @DatabaseField(columnName = "city")
    private String mCity;

    /**
     * Private no-argument constructor used by ORMLite when it reads rows.
     */
    private AccidentWitness() { }

    /**
     * Defaults the type to OTHER_DRIVER (ordinal 0), so a witness created here has a type even if
     * setType is never called.
     */
    public AccidentWitness(Accident accident) {
        mAccident = accident;
        mType = AccidentWitnessType.OTHER_DRIVER.ordinal();
    }

    /**
     * A null type throws NullPointerException from ordinal().
     */
    public void setType(AccidentWitnessType type) {
        mType = type.ordinal();
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setAudioInfo(AccidentAudio audioInfo) {
        mAudioInfo = audioInfo;
    }

    public Long getId() {
        return mId;
    }

    public Accident getAccident() {
        return mAccident;
    }

    /**
     * Indexes values() by the stored ordinal, so 2 gives PASSENGER_OTHER_VEHICLE; a null column
     * throws NullPointerException on unboxing, and a value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public AccidentWitnessType getType() {
        return AccidentWitnessType.values()[mType];
    }

    public String getName() {
        return mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public AccidentAudio getAudioInfo() {
        return mAudioInfo;
    }

    public String getDriverLicense() {
        return mDriverLicense;
    }

    public void setDriverLicense(String driverLicense) {
        this.mDriverLicense = driverLicense;
    }

    public String getInsurance() {
        return mInsurance;
    }

    public void setInsurance(String insurance) {
        this.mInsurance = insurance;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    /**
     * These accessors keep the m prefix in their names; they read and write the zipCode column.
     */
    public String getmZipCode() {
        return mZipCode;
    }

    public void setmZipCode(String zipCode) {
        this.mZipCode = zipCode;
    }
}
