/*
 * ORMLite entity for a company's name, contact details, other location, terminal address and time
 * zone strings. Its id is not generated by the database. createFromNetwork copies the id and most
 * fields from the network model of the same name, so the local row keeps the id the network object
 * carries. The address, city and state getters turn null into an empty string, while the other
 * getters return null as stored.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "company")
public class Company {
    /**
     * Each string equals the columnName of a field below, so changing one without the other breaks
     * queries on that column.
     */
    public static final String STATE = "state";
    public static final String CITY = "city";
    public static final String TERMINAL_STATE = "terminal_state";
    public static final String TERMINAL_CITY = "terminal_city";
    public static final String TERMINAL_ADDRESS = "terminal_address";
    public static final String EXISTING_TERMINAL = "exisitingTerminal";
    public static final String EXISTING_TIMEZONE = "existingTimeZone";
    public static final String COMPANY_TIMEZONE = "companyTimeZone";
    public static final String LATEST_TIMEZONE = "latestTimeZone";

    /**
     * With id = true, the code supplies the value instead of the database; saving two objects with
     * the same id targets the same row.
     */
    @DatabaseField(columnName = "id", id = true)
    private Long mId;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "address")
    private String mAddress;

    @DatabaseField(columnName = "contactPerson")
    private String mContactPerson;

    @DatabaseField(columnName = "phone")
    private String mPhone;

    @DatabaseField(columnName = "otherLocationAddress")
    private String mOtherLocationAddress;

    @DatabaseField(columnName = "otherLocationContactPerson")
    private String mOtherLocationContactPerson;

    @DatabaseField(columnName = "otherLocationPhone")
    private String mOtherLocationPhone;

    @DatabaseField(columnName = "website")
    private String mWebsite;

    @DatabaseField(columnName = "city")
    private String mCity;

    @DatabaseField(columnName = "state")
    private String mState;

    @DatabaseField(columnName = "terminal_address")
    private String mTerminalAddress;

    @DatabaseField(columnName = "terminal_city")
    private String mTerminalCity;

    @DatabaseField(columnName = "terminal_state")
    private String mTerminalState;

    @DatabaseField(columnName = "exisitingTerminal")
    private String mExistingTerminal;

    @DatabaseField(columnName = "existingTimeZone")
    private String mExisitingTimeZone;

    @DatabaseField(columnName = "companyTimeZone")
    private String mCompanyTimeZone;

    @DatabaseField(columnName = "latestTimeZone")
    private String mLatestTimeZone;

    /**
     * Builds a new row object and copies the fields one by one. The existing terminal and latest
     * time zone are not copied and stay null. A null networkCompany throws NullPointerException on
     * the first getter call.
     */
    public static Company createFromNetwork(com.syrabex.gorillatrack.model.network.Company networkCompany) {
        Company dbCompany = new Company();
        dbCompany.mId = networkCompany.getId();
        dbCompany.mName = networkCompany.getName();
        dbCompany.mAddress = networkCompany.getAddress();
        dbCompany.mContactPerson = networkCompany.getContactPerson();
        dbCompany.mPhone = networkCompany.getPhone();
        dbCompany.mOtherLocationAddress = networkCompany.getOtherLocationAddress();
        dbCompany.mOtherLocationContactPerson = networkCompany.getOtherLocationContactPerson();
        dbCompany.mOtherLocationPhone = networkCompany.getOtherLocationPhone();
        dbCompany.mWebsite = networkCompany.getWebsite();
        dbCompany.mCity = networkCompany.getCity();
        dbCompany.mState = networkCompany.getState();
        dbCompany.mTerminalAddress = networkCompany.getmTerminalAddress();
        dbCompany.mTerminalCity = networkCompany.getmTerminalCity();
        dbCompany.mTerminalState = networkCompany.getmTerminalState();

        dbCompany.mExisitingTimeZone = networkCompany.getmExisitingTimeZone();
        dbCompany.mCompanyTimeZone = networkCompany.getmCompanyTimeZone();
        return dbCompany;
    }

    /**
     * Static, and returns the column name "existingTimeZone", not any company's stored value;
     * getLatestTimezone does the same for "latestTimeZone".
     */
    public static String getExistingTimezone() {
        return EXISTING_TIMEZONE;
    }
    public static String getLatestTimezone(){
        return LATEST_TIMEZONE;
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Null becomes "", so callers can concatenate or check the length without a null test; getCity
     * and getState do the same.
     */
    public String getAddress() {
        return mAddress == null ? "" : mAddress;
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
    public String getCity() {
        return mCity == null ? "" : mCity;
    }

    /**
     * Accepts null, which getCity then reports as "".
     */
    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public String getState() {
        return mState == null ? "" : mState;
    }

    public void setmState(String mState) {
        this.mState = mState;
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

}
