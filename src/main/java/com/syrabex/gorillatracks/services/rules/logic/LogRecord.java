/*
 * Holds one span of a driver's log for the rules code: state, length in minutes, day string,
 * oil-field-waiting and adverse-condition flags, distance, spanned minutes and a split flag.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

public class LogRecord {
	private DriverState mDriverState;
	private int mLength;
	private String mDay;
	private boolean mIsOilFieldWaiting;
	/**
	 * Set only by the two longer constructors or the setter; the six-argument constructor leaves
	 * it 0, and the merge methods store the last merged piece's length here.
	 */
	private int mSpannedMinutes;
	private boolean mIsAdverseDrivingCondition;
	private double mDistance;
    /**
     * Only the eight-argument constructor or setSplitEvent turns this on.
     */
    private boolean mIsSplitEvent = false;
	
	/**
	 * Argument order differs between constructors: here the two flags follow the day directly,
	 * while the longer constructors put spannedMinutes between the day and the flags.
	 */
	public LogRecord(DriverState driverState, int length, String day, boolean isOilFieldWaiting,
					 boolean isAdverseDrivingCondition, double distance){
		this.mDriverState = driverState;
		this.mLength = length;
		this.mDay = day;
		this.mIsOilFieldWaiting = isOilFieldWaiting;
		this.mSpannedMinutes = 0;
		this.mIsAdverseDrivingCondition = isAdverseDrivingCondition;
		this.mDistance = distance;
	}
	public LogRecord(DriverState driverState, int length, String day,
			int spannedMinutes, boolean isOilFieldWaiting, boolean isAddverseDrivingCondition, double distance) {
		this.mDriverState = driverState;
		this.mLength = length;
		this.mDay = day;
		this.mSpannedMinutes = spannedMinutes;
		this.mIsOilFieldWaiting = isOilFieldWaiting;
		this.mIsAdverseDrivingCondition = isAddverseDrivingCondition;
		this.mDistance = distance;
	}

    public LogRecord(DriverState driverState, int length, String day,
                     int spannedMinutes, boolean isOilFieldWaiting, boolean isAddverseDrivingCondition, double distance, boolean isSplitEvent) {
        this.mDriverState = driverState;
        this.mLength = length;
        this.mDay = day;
        this.mSpannedMinutes = spannedMinutes;
        this.mIsOilFieldWaiting = isOilFieldWaiting;
        this.mIsAdverseDrivingCondition = isAddverseDrivingCondition;
        this.mDistance = distance;
        this.mIsSplitEvent = isSplitEvent;
    }

    public DriverState getDriverState() {
		return mDriverState;
	}

	public int getLength() {
		return mLength;
	}

	public String getDay() {
		return mDay;
	}

	public boolean isOilFieldWaiting() {
		return mIsOilFieldWaiting;
	}

	public int getSpannedMinutes() {
		return mSpannedMinutes;
	}

	public void setmSpannedMinutes(int mSpannedMinutes) {
		this.mSpannedMinutes = mSpannedMinutes;
	}

	public boolean isAdverseDrivingCondition() {
		return mIsAdverseDrivingCondition;
	}

	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		this.mDistance = distance;
	}

    public boolean isSplitEvent() {
        return mIsSplitEvent;
    }

    public void setSplitEvent(boolean isSplitEvent) {
        this.mIsSplitEvent = isSplitEvent;
    }
}
