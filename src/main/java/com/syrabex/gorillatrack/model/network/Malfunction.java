/*
 * A record of a reported malfunction that holds a device type, an eldAuthValue, a unit id, a
 * date-time string, a malfunction type and a build type, each with a getter and setter.
 */
package com.syrabex.gorillatrack.model.network;

public class Malfunction {
    private String deviceType;
    private String eldAuthValue;
    /**
     * A boxed Long, so a missing unit id is null rather than 0.
     */
    private Long unitId;
    /**
     * The date-time is kept as a string, with no parsing or format check here.
     */
    private String dateTime;
    private String malfunctionType;
    private String buildType;

    public Malfunction() {
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getEldAuthValue() {
        return eldAuthValue;
    }

    public void setEldAuthValue(String eldAuthValue) {
        this.eldAuthValue = eldAuthValue;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getMalfunctionType() {
        return malfunctionType;
    }

    public void setMalfunctionType(String malfunctionType) {
        this.malfunctionType = malfunctionType;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }
}
