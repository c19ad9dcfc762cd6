/*
 * Holds a user profile that Gson fills from the keys in @SerializedName: identity and contact
 * fields, the company, the driver's vehicle, the mechanic's vehicles, a dummy vehicle and many
 * feature flags. Accessors return the fields as received, except getRequiredELD, which turns a
 * missing value into a default. A few setters let local code replace the signature, vehicle,
 * flex-user and AG-exemption values after parsing.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.sql.Array;

public class User {

    @SerializedName("company")
    private Company mCompany;

    @SerializedName("checkLoadAlert")
    private boolean mIsCheckLoadAlertEnabled;

    @SerializedName("dummyVehicle")
    private Vehicle mDummyVehicle;

    /**
     * Boxed Long, so a response without this key leaves it null, and getmUnIdentifiedUserId
     * returns that null.
     */
    @SerializedName("unidentifiedUserId")
    private Long mUnIdentifiedUserId;

    @SerializedName("editDrTimeToYmAndPcEnabled")
    private boolean mIsELDEditEnabled;

    /**
     * Primitive int, so a missing aobrdMinSpeed key reads as 0.
     */
    @SerializedName("aobrdMinSpeed")
    private int mMinSwitchSpeed;

    @SerializedName("nonDotTripEnabled")
    private boolean mNonDotTripEnabled;

    @SerializedName("useAOBRD")
    private boolean mUseAOBRD;

    /**
     * This is a boxed Boolean, so a missing key stays null. getExemptFromEld passes that null on
     * unchanged.
     */
    @SerializedName("exemptFromEld")
    private Boolean mExemptFromEld;

    @SerializedName("annotationEld")
    private String mEldAnnotation;

    /**
     * Boxed so that an absent key can be detected; getRequiredELD maps that null to false.
     */
    @SerializedName("requiredELD")
    private Boolean mRequiredELD;

    @SerializedName("vehicleOfDriver")
    private Vehicle mVehicle;

    /**
     * Null when the key is absent, so callers of getMechanicVehicles must check for null before
     * iterating.
     */
    @SerializedName("vehiclesOfMechanic")
    private Vehicle[] mMechanicVehicles;

    @SerializedName("id")
    private Long mId;

    @SerializedName("firstName")
    private String mFirstName;

    @SerializedName("lastName")
    private String mLastName;

    @SerializedName("phone")
    private String mPhone;

    @SerializedName("email")
    private String mEmail;

    /**
     * getRoles returns this same array, so a caller that changes its elements changes this object.
     */
    @SerializedName("roles")
    private String[] mRoles;

    @SerializedName("signatureLink")
    private String mSignature;

    /**
     * The explicit false matches the primitive default; apart from the isFlexRegistered key,
     * setIsFlexUser is the only way shown to change it.
     */
    @SerializedName("isFlexRegistered")
    private boolean mIsFlexUser = false;

    @SerializedName("enablePersonalConveyance")
    private boolean mIsPersonalConveyanceEnabled;

    @SerializedName("enableYardMoves")
    private boolean mIsYardMoveEnabled;

    @SerializedName("nonDOTTripAdminEnabled")
    private boolean mNonDotTripAdminEnabled;

    @SerializedName("partsInventoryEnabled")
    private boolean mPartsInventoryEnabled;

    @SerializedName("agExemption")
    private boolean mIsAGExemptionEnabled;

    private Array[] codrivers;

    public Long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public Company getCompany() {
        return mCompany;
    }

    public String[] getRoles() {
        return mRoles;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public Vehicle[] getMechanicVehicles() {
        return mMechanicVehicles;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String _key) {
        this.mSignature = _key;
    }

    public boolean getRequiredELD() {
        // A body without requiredELD, or with it set to null, returns false; the result is true
        // only when the key holds true.
        return mRequiredELD != null ? mRequiredELD : false;
    }

    public Boolean getExemptFromEld() {
        return mExemptFromEld;
    }

    public String getEldAnnotation() {
        return mEldAnnotation;
    }

    public boolean isPersonalConveyanceEnabled() {
        return mIsPersonalConveyanceEnabled;
    }

    public boolean isYardMoveEnabled() {
        return mIsYardMoveEnabled;
    }

    public int getmMinSwitchSpeed() {
        return mMinSwitchSpeed;
    }

    public Long getmUnIdentifiedUserId() {
        return mUnIdentifiedUserId;
    }

    /**
     * Replaces the vehicle parsed from vehicleOfDriver, so later getVehicle calls return the new
     * one.
     */
    public void setmVehicle(Vehicle _mVehicle) {
        this.mVehicle = _mVehicle;
    }

    public boolean ismUseAOBRD() {
        return mUseAOBRD;
    }

    public boolean isFlexUser() {
        return mIsFlexUser;
    }

    public void setIsFlexUser(boolean _isFlexUser) {
        mIsFlexUser = _isFlexUser;
    }

    public boolean ismNonDotTripEnabled() {
        return mNonDotTripEnabled;
    }

    public boolean isIsCheckLoadAlertEnabled() {
        return mIsCheckLoadAlertEnabled;
    }

    public Vehicle getmDummyVehicle() {
        return mDummyVehicle;
    }

    public boolean ismNonDotTripAdminEnabled() {
        return mNonDotTripAdminEnabled;
    }

    public boolean isELDEditEnabled() {
        return mIsELDEditEnabled;
    }

    public boolean isPartsInventoryEnabled() {
        return mPartsInventoryEnabled;
    }

    public boolean isAGExemptionEnabled() {
        return mIsAGExemptionEnabled;
    }

    public void setIsAGExemptionEnabled(boolean mIsAGExemptionEnabled) {
        this.mIsAGExemptionEnabled = mIsAGExemptionEnabled;
    }
}
