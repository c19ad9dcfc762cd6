/*
 * Holds the values decoded from one LMU message as a plain mutable bean, with private fields, a
 * getter and setter for each, and no logic besides toString. Nothing is validated or derived, so
 * each value is whatever its setter last received. Numbers start at 0, the flag at false and
 * references at null until set. The int raiServiceType and the LmuServiceType serviceType are
 * stored independently, so setting one never changes the other.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

public class LmuData {



    /**
     * Register Application Interface message type from this packet
     */
    private int raiMessageType;

    /**
     * Length value for the UDP message, stored exactly as given; nothing here ties it to the size
     * of messageHeader or optionsHeader.
     */
    public int getRaiUDPMessageLength() {
        return raiUDPMessageLength;
    }

    public void setRaiUDPMessageLength(int raiUDPMessageLength) {
        this.raiUDPMessageLength = raiUDPMessageLength;
    }

    private int raiUDPMessageLength;
    
    /**
     * Address text kept with the decoded values; toString does not print it.
     */
    private String ipString;
    
    /**
     * Defaults to false; it is read through isHistoric() and written through setHistoric().
     */
    private boolean isHistoric;
    
    /**
     * Register Application Interface service type
     */
    private int raiServiceType;

    /**
     * Service type from options header
     */
    private LmuServiceType serviceType;

    /**
     * Message type variable
     */
    private int messsageType;

    /**
     * Sequence number of the status/metric message being written.
     */
    private int sequenceNumber;

    /**
     * Driver ID
     */
    private long driverId;

    /**
     * vehicle speed variable
     */
    private double vehicleSpeed;

    /**
     * Typed service type, held apart from the int raiServiceType; callers that need both must set
     * both.
     */
    public LmuServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(LmuServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Odometer variable
     */
    private double odometer;

    /**
     * Engine speed
     */
    private double engineSpeed;

    /**
     * Engine total hours
     */
    private double engineTotalHours;

    /**
     * Latitude
     */
    private float latitude;

    /**
     * Longitude
     */
    private float longitude;

    /**
     * Event ID
     */
    private int eventId;

    /**
     * Accum Count
     */
    private long accumCount;

    /**
     * Accum Reporting type
     */
    private LmuAccumsReportingType reportingType;

    /**
     * The setter keeps the caller's array reference and the getter returns that same array, so a
     * change made through either side shows up in this object.
     */
    private byte[] optionsHeader;

    /**
     * Shares its array with the caller in the same way as optionsHeader, and is likewise left out
     * of toString.
     */
    private byte[] messageHeader;

    public double getVehicleSpeed() {
        return vehicleSpeed;
    }

    public void setVehicleSpeed(double vehicleSpeed) {
        this.vehicleSpeed = vehicleSpeed;
    }

    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public double getEngineSpeed() {
        return engineSpeed;
    }

    public void setEngineSpeed(double engineSpeed) {
        this.engineSpeed = engineSpeed;
    }

    public double getEngineTotalHours() {
        return engineTotalHours;
    }

    public void setEngineTotalHours(double engineTotalHours) {
        this.engineTotalHours = engineTotalHours;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public long getAccumCount() {
        return accumCount;
    }

    public void setAccumCount(long accumCount) {
        this.accumCount = accumCount;
    }

    /**
     * Stays null until set, and toString then prints null.
     */
    public LmuAccumsReportingType getReportingType() {
        return reportingType;
    }

    public void setReportingType(LmuAccumsReportingType reportingType) {
        this.reportingType = reportingType;
    }

    public byte[] getOptionsHeader() {
        return optionsHeader;
    }

    public void setOptionsHeader(byte[] optionsHeader) {
        this.optionsHeader = optionsHeader;
    }

    public byte[] getMessageHeader() {
        return messageHeader;
    }

    public void setMessageHeader(byte[] messageHeader) {
        this.messageHeader = messageHeader;
    }

    /**
     * The accessors keep the field's triple-s spelling, so callers must use getMesssageType and
     * setMesssageType. The value is independent of raiMessageType.
     */
    public int getMesssageType() {
        return messsageType;
    }

    public void setMesssageType(int messsageType) {
        this.messsageType = messsageType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getRaiMessageType() {
        return raiMessageType;
    }

    public void setRaiMessageType(int raiMessageType) {
        this.raiMessageType = raiMessageType;
    }

    public int getRaiServiceType() {
        return raiServiceType;
    }

    public void setRaiServiceType(int raiServiceType) {
        this.raiServiceType = raiServiceType;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }


    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    /**
     * Prints most fields but leaves out raiUDPMessageLength, ipString, isHistoric and both header
     * arrays. A field added to the class appears here only if it is appended by hand.
     */
    @Override
    public String toString() {
        return "LmuData{" +
                ", raiMessageType=" + raiMessageType +
                ", raiServiceType=" + raiServiceType +
                ", serviceType=" + serviceType +
                ", messsageType=" + messsageType +
                ", sequenceNumber=" + sequenceNumber +
                ", driverId=" + driverId +
                ", vehicleSpeed=" + vehicleSpeed +
                ", odometer=" + odometer +
                ", engineSpeed=" + engineSpeed +
                ", engineTotalHours=" + engineTotalHours +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", eventId=" + eventId +
                ", accumCount=" + accumCount +
                ", reportingType=" + reportingType +
                ", dateString='" + dateString + '\'' +
                '}';
    }

    /**
     * String used for parsed date string.
     */
    private String dateString;
    
    public String getIpString() {
		return ipString;
	}

	public void setIpString(String ipString) {
		this.ipString = ipString;
	}

	/**
	 * The boolean getter uses the is prefix while its setter is setHistoric, so the pair does not
	 * mirror the field name.
	 */
	public boolean isHistoric() {
		return isHistoric;
	}

	public void setHistoric(boolean isHistoric) {
		this.isHistoric = isHistoric;
	}
}
