/*
 * Holds one Xirgo device report that Jackson binds from a JSON object, with each short key such as
 * "SPT" or "LT" mapped onto a named field by its @JsonProperty annotation. There are no setters or
 * constructors, so Jackson fills the private fields directly through their annotations, and
 * callers only read them back through the getters. The toString method prints every field, which
 * makes a received report easy to log.
 */
package com.syrabex.hodinv.eldlib.xirgo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class XirgoData {
    @JsonProperty("SPT")
    private Double vbusObd2Speed;

    @JsonProperty("OMI")
    private Double vbusObd2DerivedOdometer;

    @JsonProperty("RM")
    private Double vbusObd2Rpm;

    /**
     * Primitive fields like this one read as 0 when their key is missing from the JSON, so a
     * missing value looks the same as a reported zero. The boxed Double and Long fields stay null
     * instead, and callers null-check them.
     */
    @JsonProperty("EH")
    private long engineSeconds;

    @JsonProperty("VN")
    private String vehicleVin;

    @JsonProperty("LT")
    private double latitude;

    @JsonProperty("LN")
    private double longitude;

    @JsonProperty("SV")
    private long satellitesVisible;

    @JsonProperty("DOP")
    private long dilutionOfPrecision;

    @JsonProperty("MI")
    private Double gpsDerivedOdometer;

    @JsonProperty("BN")
    private long deviceBootCount;

    @JsonProperty("UT")
    private long systemUptime;

    @JsonProperty("GS")
    private long gpsLockStatus;

    /**
     * Jackson binds a JSON array of integers here, for example [3, 5] becomes a two-element
     * long[]. The field stays null if the key is absent.
     */
    @JsonProperty("BT")
    private long[] systemBesttime;

    @JsonProperty("MPG")
    private long[] fuelEconomy;

    @JsonProperty("DID")
    private long driverID;

    /**
     * "USEQ" and "SEQ" are separate keys that fill separate fields. A report carrying only one of
     * them leaves the other null.
     */
    @JsonProperty(value = "USEQ")
    private Long sequenceNumber;

    @JsonProperty(value = "JOMI")
    private Double jbusTrueOdometer;

    @JsonProperty(value = "JEH")
    private Double jbusEngineHours;

    @JsonProperty(value = "SEQ")
    private Long seqNumber;

    public Double getVbusObd2Speed() {
        return vbusObd2Speed;
    }

    public Double getVbusObd2DerivedOdometer() {
        return vbusObd2DerivedOdometer;
    }

    public Double getVbusObd2Rpm() {
        return vbusObd2Rpm;
    }

    public long getEngineSeconds() {
        return engineSeconds;
    }

    public String getVehicleVin() {
        return vehicleVin;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getSatellitesVisible() {
        return satellitesVisible;
    }

    public long getDilutionOfPrecision() {
        return dilutionOfPrecision;
    }

    public Double getGpsDerivedOdometer() {
        return gpsDerivedOdometer;
    }

    public long getDeviceBootCount() {
        return deviceBootCount;
    }

    public long getSystemUptime() {
        return systemUptime;
    }

    public long getGpsLockStatus() {
        return gpsLockStatus;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this object.
     */
    public long[] getSystemBesttime() {
        return systemBesttime;
    }

    public long[] getFuelEconomy() {
        return fuelEconomy;
    }

    public long getDriverID() {
        return driverID;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    public Double getJbusTrueOdometer() {
        return jbusTrueOdometer;
    }

    public Double getJbusEngineHours() {
        return jbusEngineHours;
    }

    public Long getSeqNumber() {
        return seqNumber;
    }

    @Override
    public String toString() {
        // Arrays.toString prints array contents, such as "[3, 5]", where plain concatenation would
        // give only the array's type and hash. It prints "null" for an absent array.
        return "XirgoData{" +
                "vbusObd2Speed=" + vbusObd2Speed +
                ", vbusObd2DerivedOdometer=" + vbusObd2DerivedOdometer +
                ", vbusObd2Rpm=" + vbusObd2Rpm +
                ", engineSeconds=" + engineSeconds +
                ", vehicleVin='" + vehicleVin + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", satellitesVisible=" + satellitesVisible +
                ", dilutionOfPrecision=" + dilutionOfPrecision +
                ", gpsDerivedOdometer=" + gpsDerivedOdometer +
                ", deviceBootCount=" + deviceBootCount +
                ", systemUptime=" + systemUptime +
                ", gpsLockStatus=" + gpsLockStatus +
                ", systemBesttime=" + Arrays.toString(systemBesttime) +
                ", fuelEconomy=" + Arrays.toString(fuelEconomy) +
                ", driverID=" + driverID +
                ", sequenceNumber=" + sequenceNumber +
                ", jbusTrueOdometer=" + jbusTrueOdometer +
                ", jbusEngineHours=" + jbusEngineHours +
                ", seqNumber=" + seqNumber +
                '}';
    }
}
