/*
 * Gson-mapped network form of one note on a daily log: its time, text, location, odometer, engine
 * hours and event id. createFromDb copies these six fields from the database note, one to one.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class DailyLogNote {

    private static final String EVENT_ID = "eventId";

    @SerializedName("time")
    private Long mTime;

    @SerializedName("note")
    private String mNote;

    @SerializedName("location")
    private String mLocation;

    /**
     * The 0 defaults apply only to instances that Gson or the constructor create without a value;
     * createFromDb replaces them with the database values, which may be null.
     */
    @SerializedName("odometer")
    private Double mOdometer = 0D;

    @SerializedName("engineHours")
    private Double mEngineHours = 0D;

    /**
     * The JSON key comes from the EVENT_ID constant rather than a literal.
     */
    @SerializedName(EVENT_ID)
    private String mEventId;

    public DailyLogNote() {

    }

    public Long getTime() {
        return mTime;
    }

    public String getNote() {
        return mNote;
    }

    public String getLocation() {
        return mLocation;
    }

    public Double getEngineHours() {
        return mEngineHours;
    }

    public Double getOdometer() {
        return mOdometer;
    }

    public static DailyLogNote createFromDb(com.syrabex.gorillatrack.model.database.DailyLogNote note) {
        DailyLogNote dailyLogNote = new DailyLogNote();
        dailyLogNote.mLocation = note.getLocation();
        dailyLogNote.mTime = note.getNoteTime();
        dailyLogNote.mNote = note.getNote();
        dailyLogNote.mEngineHours = note.getEngineHours();
        dailyLogNote.mOdometer = note.getOdometer();
        dailyLogNote.mEventId = note.getEventId();
        return dailyLogNote;
    }

    public String getEventId() {
        return mEventId;
    }
}
