/*
 * Holds a company's profile, registration step, maintenance settings and suspension flags. Nearly
 * every field has a getter, and there are no setters or constructor.
 */
package com.syrabex.gorillatrack.model.network;

public class CompanyDetails {
    /**
     * The id is a String here, unlike the Long id in Company.
     */
    private String id;
    private String name;
    private String address;
    private String contactPerson;
    private String phone;
    private String otherLocationAddress;
    private String otherLocationContactPerson;
    private String otherLocationPhone;
    private String website;
    private String dotNumber;
    private int initialTrucksNumber;
    private String city;
    private String state;
    private String zipCode;
    /**
     * Two booleans are declared: isSuspended() returns the isSuspended field, and suspended has no
     * getter in this class.
     */
    private boolean suspended;
    private boolean isSuspended;
    private boolean testMode;
    /**
     * The numeric settings are primitives, so a missing key leaves them at 0 and false rather than
     * null.
     */
    private int registrationStep;
    private int maintenancePeriod;
    /**
     * Mileage is held as a long, while the period and the vehicle limit are ints.
     */
    private long maintenanceMileage;
    private int max2MonthsVehicles;
    private String timeZone;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getPhone() {
        return phone;
    }

    public String getOtherLocationAddress() {
        return otherLocationAddress;
    }

    public String getOtherLocationContactPerson() {
        return otherLocationContactPerson;
    }

    public String getOtherLocationPhone() {
        return otherLocationPhone;
    }

    public String getWebsite() {
        return website;
    }

    public String getDotNumber() {
        return dotNumber;
    }

    public int getInitialTrucksNumber() {
        return initialTrucksNumber;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public boolean isSuspended() {
        return isSuspended;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public int getRegistrationStep() {
        return registrationStep;
    }

    public int getMaintenancePeriod() {
        return maintenancePeriod;
    }

    public long getMaintenanceMileage() {
        return maintenanceMileage;
    }

    public int getMax2MonthsVehicles() {
        return max2MonthsVehicles;
    }

    /**
     * A plain string, not parsed into a time zone here.
     */
    public String getTimeZone() {
        return timeZone;
    }
}
