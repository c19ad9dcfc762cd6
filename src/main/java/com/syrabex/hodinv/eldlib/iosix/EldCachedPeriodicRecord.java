/*
 * Parses a cached periodic line into engine and GPS readings. Speed and odometer are converted
 * from kilometres to miles, and the timestamp and sequence number are read from the end of the
 * line. Every numeric field that fails to parse falls back to 0. The getters and toString return
 * the stored values unchanged.
 */
package com.syrabex.hodinv.eldlib.iosix;

public class EldCachedPeriodicRecord {

    private double rpm;         //rpm
    /**
     * Stored after dividing the raw value by 1.609344, the number of kilometres in a mile.
     */
    private double speed;       //miles
    private double odometer;    //miles
    private double engineHours; //hours
    private double latitude;
    private double longitude;
    private int gpsSpeed;
    private int course;
    private int numSats;
    private int mslAlt;
    private double dop;
    private long timestamp;
    private int seqNum;

    /**
     * Default instance with every reading at 0. seqNum also stays at Java's default of 0.
     */
    EldCachedPeriodicRecord() {
        rpm = 0;
        speed = 0;
        odometer = 0;
        engineHours = 0;
        latitude = 0;
        longitude = 0;
        gpsSpeed = 0;
        course = 0;
        numSats = 0;
        mslAlt = 0;
        dop = 0;
        timestamp = 0;
    }

    /**
     * Reads fixed indices 1 to 11, so a line needs at least 12 fields or
     * ArrayIndexOutOfBoundsException is thrown. With 14 fields, index 12 is the timestamp and
     * index 13 the sequence number.
     */
    EldCachedPeriodicRecord(String bufferString) {

        String listBufferStatus[] = bufferString.split(",");

        try {
            rpm = Double.parseDouble(listBufferStatus[1]);
        } catch (NumberFormatException ignored) {
            rpm = 0;
        }
        try {
            // Example: a raw 100 becomes 100 / 1.609344, about 62.14.
            speed = Double.parseDouble(listBufferStatus[2]) / 1.609344;
        } catch (NumberFormatException ignored) {
            speed = 0;
        }
        try {
            // Same conversion as speed: a raw odometer of 160934.4 becomes 100000.0.
            odometer = Double.parseDouble(listBufferStatus[3]) / 1.609344;
        } catch (NumberFormatException ignored) {
            odometer = 0;
        }
        try {
            engineHours = Double.parseDouble(listBufferStatus[4]);
        } catch (NumberFormatException ignored) {
            engineHours = 0;
        }
        try {
            latitude = Double.parseDouble(listBufferStatus[5]);
        } catch (NumberFormatException ignored) {
            latitude = 0;
        }
        try {
            longitude = Double.parseDouble(listBufferStatus[6]);
        } catch (NumberFormatException ignored) {
            longitude = 0;
        }
        try {
            // GPS speed, course, satellite count and altitude are parsed as integers, so a value
            // like "12.5" fails and is stored as 0.
            gpsSpeed = Integer.parseInt(listBufferStatus[7]);
        } catch (NumberFormatException ignored) {
            gpsSpeed = 0;
        }
        try {
            course = Integer.parseInt(listBufferStatus[8]);
        } catch (NumberFormatException ignored) {
            course = 0;
        }
        try {
            numSats = Integer.parseInt(listBufferStatus[9]);
        } catch (NumberFormatException ignored) {
            numSats = 0;
        }
        try {
            mslAlt = Integer.parseInt(listBufferStatus[10]);
        } catch (NumberFormatException ignored) {
            mslAlt = 0;
        }
        try {
            dop = Double.parseDouble(listBufferStatus[11]);
        } catch (NumberFormatException ignored) {
            dop = 0;
        }
        try {
            // The sequence number ends the line, so its trailing CRLF must go before parseInt.
            seqNum = Integer.parseInt(listBufferStatus[listBufferStatus.length - 1].replaceAll("\r\n", ""));
        } catch (NumberFormatException ignored) {
            seqNum = 0;
        }
        // The timestamp is the second-to-last field
        try {
            timestamp = Long.parseLong(listBufferStatus[listBufferStatus.length - 2].replaceAll("\r\n", ""));
        } catch (NumberFormatException ignored) {
            timestamp = 0;
        }
    }

    public double getRpm() {
        return rpm;
    }

    public double getSpeed() {
        return speed;
    }

    public double getOdometer() {
        return odometer;
    }

    public double getEngineHours() {
        return engineHours;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getGpsSpeed() {
        return gpsSpeed;
    }

    public int getCourse() {
        return course;
    }

    public int getNumSats() {
        return numSats;
    }

    public int getMslAlt() {
        return mslAlt;
    }

    public double getDop() {
        return dop;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Prints seqNum first and shows the converted mile values, not the raw kilometre values.
     */
    @Override
    public String toString() {
        return "EldCachedPeriodicRecord{" +
                "seqNum=" + seqNum +
                ", rpm=" + rpm +
                ", speed=" + speed +
                ", odometer=" + odometer +
                ", engineHours=" + engineHours +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", gpsSpeed=" + gpsSpeed +
                ", course=" + course +
                ", numSats=" + numSats +
                ", mslAlt=" + mslAlt +
                ", dop=" + dop +
                ", timestamp=" + timestamp +
                '}';
    }
}
