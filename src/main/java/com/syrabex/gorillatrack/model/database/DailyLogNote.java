/*
 * Maps a row of the "dailyLogNote" table: a note with its location, time, engine hours and
 * odometer, linked by foreign keys to a DailyLog and, when built with one, to a DailyLogHistory.
 * Both createFromNetwork overloads copy the same fields from the network-model note and differ
 * only in whether the history link is set. The row key is generated by the database on create.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("ALL")
@DatabaseTable(tableName = "dailyLogNote")
public class DailyLogNote {
    public static final String EVENT_ID = "eventId";
    public static final String DAILY_LOG_HISTORY = "idDailyLogHistory";
    public static final String ENGINE_HOURS = "engineHours";
    public static final String ODOMETER = "odometer";

    public DailyLog getmDailyLog() {
        return mDailyLog;
    }

    public void setmDailyLog(DailyLog mDailyLog) {
        this.mDailyLog = mDailyLog;
    }

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "note")
    private String mNote;
    @DatabaseField(columnName = "location")
    private String mLocation;
    /**
     * Foreign column holding only the DailyLog's id; without auto-refresh, a queried note's
     * DailyLog has just its id filled in.
     */
    @DatabaseField(columnName = "idDailyLog", foreign = true)
    private DailyLog mDailyLog;
    @DatabaseField(columnName = "noteTime")
    private Long mNoteTime;
    @DatabaseField(columnName = ENGINE_HOURS)
    private Double mEngineHours;
    @DatabaseField(columnName = ODOMETER)
    private Double mOdometer;
    @DatabaseField(columnName = EVENT_ID)
    private String mEventId;

    public DailyLogHistory getmDailyLogHistory() {
        return mDailyLogHistory;
    }

    public void setmDailyLogHistory(DailyLogHistory mDailyLogHistory) {
        this.mDailyLogHistory = mDailyLogHistory;
    }

    /**
     * This foreign field of type DailyLogHistory is what DailyLogHistory's eager note collection
     * matches on; notes built without a history leave it null, so they do not appear in any
     * snapshot.
     */
    @DatabaseField(columnName = DAILY_LOG_HISTORY, foreign = true)
    private DailyLogHistory mDailyLogHistory;

    public String getNote() {
        return mNote;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    /**
     * No-argument constructor for ORMLite to build rows from queries.
     */
    private DailyLogNote() {
    }

    public DailyLogNote(DailyLog dailyLog, String eventId) {
        mDailyLog = dailyLog;
        mEventId = eventId;
    }

    public DailyLogNote(DailyLog dailyLog, String mEventId, DailyLogHistory mDailyLogHistory) {
        this.mDailyLog = dailyLog;
        this.mEventId = mEventId;
        this.mDailyLogHistory = mDailyLogHistory;
    }

    /**
     * Leaves the history link null and the id unset, so the database assigns the id when the note
     * is created.
     */
    public static DailyLogNote createFromNetwork(com.syrabex.gorillatrack.model.network.DailyLogNote dailyLogNoteNet, DailyLog dailyLog) {
        DailyLogNote dailyLogNote = new DailyLogNote(dailyLog, dailyLogNoteNet.getEventId());

        dailyLogNote.mNote = dailyLogNoteNet.getNote();
        dailyLogNote.mLocation = dailyLogNoteNet.getLocation();
        dailyLogNote.mNoteTime = dailyLogNoteNet.getTime();
        dailyLogNote.mEngineHours = dailyLogNoteNet.getEngineHours();
        dailyLogNote.mOdometer = dailyLogNoteNet.getOdometer();

        return dailyLogNote;
    }

    public Long getId() {
        return mId;
    }

    public Long getNoteTime() {
        return mNoteTime;
    }

    public void setNoteTime(Long mNoteTime) {
        this.mNoteTime = mNoteTime;
    }

    public DailyLog getDailyLog() {
        return mDailyLog;
    }

    public Double getEngineHours() {
        return mEngineHours;
    }

    public void setEngineHours(Double engineHours) {
        mEngineHours = engineHours;
    }

    public Double getOdometer() {
        return mOdometer;
    }

    public void setOdometer(Double mOdometer) {
        this.mOdometer = mOdometer;
    }

    public String getEventId() {
        return mEventId;
    }

    /**
     * Same field copy as the two-argument overload, plus the history link, so a change to the
     * copied fields must be made in both.
     */
    public static DailyLogNote createFromNetwork(com.syrabex.gorillatrack.model.network.DailyLogNote dailyLogNoteNet, DailyLog dailyLog, DailyLogHistory dailyLogHistory) {
        DailyLogNote dailyLogNote = new DailyLogNote(dailyLog, dailyLogNoteNet.getEventId(), dailyLogHistory);

        dailyLogNote.mNote = dailyLogNoteNet.getNote();
        dailyLogNote.mLocation = dailyLogNoteNet.getLocation();
        dailyLogNote.mNoteTime = dailyLogNoteNet.getTime();
        dailyLogNote.mEngineHours = dailyLogNoteNet.getEngineHours();
        dailyLogNote.mOdometer = dailyLogNoteNet.getOdometer();

        return dailyLogNote;
    }
}
