/*
 * Maps a company record from JSON onto m-prefixed fields, with each @SerializedName fixing the
 * wire key whatever the field is called. Plain getters cover the main contact fields. The city,
 * state and several terminal and time-zone fields also have setters, so they can be changed after
 * parsing. Nothing here relates the four time-zone strings to one another; each is read and
 * written on its own.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Company {
    @SerializedName("address")
    private String mAddress;

    @SerializedName("contactPerson")
    private String mContactPerson;

    /**
     * The numeric id is kept as a Long, so it stays null when the key is missing rather than
     * becoming 0.
     */
    @SerializedName("id")
    private Long mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("otherLocationAddress")
    private String mOtherLocationAddress;

    @SerializedName("otherLocationContactPerson")
    private String mOtherLocationContactPerson;

    @SerializedName("otherLocationPhone")
    private String mOtherLocationPhone;

    @SerializedName("phone")
    private String mPhone;

    /**
     * One of four separate time-zone strings. This one, read by getTimeZone, has no setter, while
     * existingTimeZone, latestTimeZone and companyTimeZone each have both accessors.
     */
    @SerializedName("timeZone")
    private String mTimeZone;

    @SerializedName("website")
    private String mWebsite;

    @SerializedName("city")
    private String mCity;

    @SerializedName("state")
    private String mState;

    /**
     * The key zipCode fills mCompanyZipCode, which keeps it apart from the terminalZipCode key.
     */
    @SerializedName("zipCode")
    private String mCompanyZipCode;

    @SerializedName("terminalAddress")
    private String mTerminalAddress;

    @SerializedName("terminalCity")
    private String mTerminalCity;

    @SerializedName("terminalState")
    private String mTerminalState;

    @SerializedName("terminalZipCode")
    private String mTerminalZipCode;


    /**
     * Filled from the key existingTimeZone; code reaches it through getmExisitingTimeZone and
     * setmExisitingTimeZone.
     */
    @SerializedName("existingTimeZone")
    private String mExisitingTimeZone;

    @SerializedName("latestTimeZone")
    private String mLatestTimeZone;

    /**
     * Holds the existingTerminal key as a single string, separate from the terminal address, city,
     * state and zip fields.
     */
    @SerializedName("existingTerminal")
    private String mExistingTerminal;

    @SerializedName("companyTimeZone")
    private String mCompanyTimeZone;

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getContactPerson() {
        return mContactPerson;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getOtherLocationAddress() {
        return mOtherLocationAddress;
    }

    public String getOtherLocationContactPerson() {
        return mOtherLocationContactPerson;
    }

    public String getOtherLocationPhone() {
        return mOtherLocationPhone;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public String getCity() {
        return mCity;
    }

    /**
     * The setters use the raw field name with its m prefix, while getCity and getState drop it.
     */
    public void setmCity(String mCity) {
        this.mCity = mCity;
    }

    public String getState() {
        return mState;
    }

    public void setmState(String mState) {
        this.mState = mState;
    }

    public String getmExisitingTimeZone() {
        return mExisitingTimeZone;
    }

    public void setmExisitingTimeZone(String mExisitingTimeZone) {
        this.mExisitingTimeZone = mExisitingTimeZone;
    }

    public String getmLatestTimeZone() {
        return mLatestTimeZone;
    }

    public void setmLatestTimeZone(String mLatestTimeZone) {
        this.mLatestTimeZone = mLatestTimeZone;
    }

    public String getmTerminalAddress() {
        return mTerminalAddress;
    }

    public void setmTerminalAddress(String mTerminalAddress) {
        this.mTerminalAddress = mTerminalAddress;
    }

    public String getmTerminalCity() {
        return mTerminalCity;
    }

    public void setmTerminalCity(String mTerminalCity) {
        this.mTerminalCity = mTerminalCity;
    }

    public String getmTerminalState() {
        return mTerminalState;
    }

    public void setmTerminalState(String mTerminalState) {
        this.mTerminalState = mTerminalState;
    }

    public String getmExistingTerminal() {
        return mExistingTerminal;
    }

    public void setmExistingTerminal(String mExistingTerminal) {
        this.mExistingTerminal = mExistingTerminal;
    }

    public String getmCompanyTimeZone() {
        return mCompanyTimeZone;
    }

    public void setmCompanyTimeZone(String mCompanyTimeZone) {
        this.mCompanyTimeZone = mCompanyTimeZone;
    }

    /**
     * The terminal and company zip codes are read-only here; neither has a setter.
     */
    public String getmTerminalZipCode() {
        return mTerminalZipCode;
    }

    public String getmCompanyZipCode() {
        return mCompanyZipCode;
    }
}
