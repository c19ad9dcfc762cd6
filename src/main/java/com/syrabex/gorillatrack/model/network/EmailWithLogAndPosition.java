/*
 * Request body for sending a daily log together with a position, odometer, engine hours and a
 * data-transfer option. The subject is sent under "outputFileComment".
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class EmailWithLogAndPosition {

    @SerializedName("outputFileComment")
    private String mSubject;

    @SerializedName("todayDailyLog")
    private DailyLog mDailyLog;

    /**
     * The 0 defaults do not survive construction: the constructor assigns both values, including
     * null if null is passed.
     */
    @SerializedName("odometer")
    private Double mOdometer = 0D;

    @SerializedName("engineHours")
    private Double mEngineHours = 0D;

    @SerializedName("coordinates")
    private Position mCoordinates;

    @SerializedName("dataTransferOption")
    private int mDataTransferOption;

    public EmailWithLogAndPosition(String subject, DailyLog dailyLog, Double engineHours, Double odometer, Position coordinates, int dataTransferOption) {
        mSubject = subject;
        mDailyLog = dailyLog;
        mEngineHours = engineHours;
        mOdometer = odometer;
        mCoordinates = coordinates;
        mDataTransferOption = dataTransferOption;
    }
}
