/*
 * A snapshot of a driver's duty timers, cycle data, alerts, violations and diagnostic events,
 * passed between Android components as a Parcelable. writeToParcel writes the scalar fields first
 * and then four size-prefixed collections, and the Parcel constructor reads them back in exactly
 * that order. Enums travel as ordinals, so writer and reader must use the same enum declarations.
 * Every field except the current state is final, and the getters hand out the collections
 * themselves.
 */
package com.syrabex.gorillatrack.model.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RulesFullResult implements Parcelable {

    /**
     * Android uses this creator to rebuild instances from a Parcel through the protected
     * constructor, and to allocate arrays of them.
     */
    public static final Creator<RulesFullResult> CREATOR = new Creator<RulesFullResult>() {
        @Override
        public RulesFullResult createFromParcel(Parcel in) {
            return new RulesFullResult(in);
        }

        @Override
        public RulesFullResult[] newArray(int size) {
            return new RulesFullResult[size];
        }
    };
    /**
     * A LinkedHashMap keeps insertion order, and the parcel loops write and read its entries in
     * that order, so the key order survives a round trip.
     */
    private final LinkedHashMap<String, Integer> mCycleData;
    private final int mDriveLength;
    private final int mDriveLeftMain;
    private final int mOnDutyLength;
    private final int mOnDutyLeftMain;
    private final int mSbToResetLength;
    private final int mSbLeftMain;
    private final int mOffDutyToResetLength;
    private final int mOffDutyLeftmain;
    private final int mUnrestLength;
    private final int mUnrestMainLeft;
    private final int mCycleLeftForToday;
    private final int mCycleLeftForTomorrow;
    private final int mFullCycleLength;
    private final Map<ViolationType, AlertSeverity> mAlerts;
    private final EnumSet<ViolationType> mViolations;
    private final double mMillageOfShift;
    private final Map<ViolationType, AlertSeverity> mDiagnosticEvents;
    private final int mRestTimerLeft;
    private final int mLastEventDuration;
    private DriverState mCurrentState;

    /**
     * Collections are stored by reference, not copied. None of them, nor currentState, may be null
     * when writeToParcel runs, because it calls size() on each collection and ordinal() on the
     * state.
     */
    public RulesFullResult(DriverState currentState, int driveLength, int driveLeftMain,
                           int onDutyLength, int onDutyLeftMain,
                           int sbToResetLength, int sbLeftMain,
                           int offDutyToResetLength, int offDutyLeftmain,
                           int unrestLength, int unrestMainLeft,
                           LinkedHashMap<String, Integer> cycleData, int fullCycleLength,
                           int cycleLeftForToday, int cycleLeftForTomorrow,
                           Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations,
                           double millageOfShift, Map<ViolationType, AlertSeverity> diagnosticsEvents,
                           int restTimerLeft, int lastEventDuration) {
        mCurrentState = currentState;
        mDriveLength = driveLength;
        mDriveLeftMain = driveLeftMain;
        mOnDutyLength = onDutyLength;
        mOnDutyLeftMain = onDutyLeftMain;
        mSbToResetLength = sbToResetLength;
        mSbLeftMain = sbLeftMain;
        mOffDutyToResetLength = offDutyToResetLength;
        mOffDutyLeftmain = offDutyLeftmain;
        mUnrestLength = unrestLength;
        mUnrestMainLeft = unrestMainLeft;
        mCycleData = cycleData;
        mFullCycleLength = fullCycleLength;
        mCycleLeftForToday = cycleLeftForToday;
        mCycleLeftForTomorrow = cycleLeftForTomorrow;
        mAlerts = alerts;
        mViolations = violations;
        mMillageOfShift = millageOfShift;
        mDiagnosticEvents = diagnosticsEvents;
        mRestTimerLeft = restTimerLeft;
        mLastEventDuration = lastEventDuration;
    }

    protected RulesFullResult(Parcel in) {
        // The first int written is the state's ordinal, used here as an index into values(). A
        // value written by a build with a different DriverState order would map to a different
        // state, or fall out of range.
        mCurrentState = DriverState.values()[in.readInt()];
        mDriveLength = in.readInt();
        mDriveLeftMain = in.readInt();
        mOnDutyLength = in.readInt();
        mOnDutyLeftMain = in.readInt();
        mSbToResetLength = in.readInt();
        mSbLeftMain = in.readInt();
        mOffDutyToResetLength = in.readInt();
        mOffDutyLeftmain = in.readInt();
        mUnrestLength = in.readInt();
        mUnrestMainLeft = in.readInt();
        mFullCycleLength = in.readInt();
        mCycleLeftForToday = in.readInt();
        mCycleLeftForTomorrow = in.readInt();
        // The one double sits between int fields. Reading it with readInt, or moving it on only
        // one side, would shift every value that follows.
        mMillageOfShift = in.readDouble();
        mRestTimerLeft = in.readInt();
        mLastEventDuration = in.readInt();

        // Each collection is written as its size followed by its entries. For example, cycle data
        // {"a"=5, "b"=0} becomes 2, "a", 5, "b", 0, and is read back as the same two entries in
        // the same order.
        int cycleDataSize = in.readInt();
        mCycleData = new LinkedHashMap<>();
        for (int i = 0; i < cycleDataSize; i++) {
            mCycleData.put(in.readString(), in.readInt());
        }

        int alertsSize = in.readInt();
        // Alerts and diagnostic events always come back as HashMaps, whatever map type was passed
        // to the constructor, so any iteration order of the original map is lost.
        mAlerts = new HashMap<>();
        for (int i = 0; i < alertsSize; i++) {
            mAlerts.put(ViolationType.values()[in.readInt()], AlertSeverity.values()[in.readInt()]);
        }

        int violationsSize = in.readInt();
        mViolations = EnumSet.noneOf(ViolationType.class);
        for (int i = 0; i < violationsSize; i++) {
            mViolations.add(ViolationType.values()[in.readInt()]);
        }

        int diagnosticEventSize = in.readInt();
        mDiagnosticEvents = new HashMap<>();
        for (int i = 0; i < diagnosticEventSize; i++) {
            mDiagnosticEvents.put(ViolationType.values()[in.readInt()], AlertSeverity.values()[in.readInt()]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mCurrentState.ordinal());
        parcel.writeInt(mDriveLength);
        parcel.writeInt(mDriveLeftMain);
        parcel.writeInt(mOnDutyLength);
        parcel.writeInt(mOnDutyLeftMain);
        parcel.writeInt(mSbToResetLength);
        parcel.writeInt(mSbLeftMain);
        parcel.writeInt(mOffDutyToResetLength);
        parcel.writeInt(mOffDutyLeftmain);
        parcel.writeInt(mUnrestLength);
        parcel.writeInt(mUnrestMainLeft);
        parcel.writeInt(mFullCycleLength);
        parcel.writeInt(mCycleLeftForToday);
        parcel.writeInt(mCycleLeftForTomorrow);
        parcel.writeDouble(mMillageOfShift);
        parcel.writeInt(mRestTimerLeft);
        parcel.writeInt(mLastEventDuration);

        parcel.writeInt(mCycleData.size());
        for (String key : mCycleData.keySet()) {
            parcel.writeString(key);
            // Each value is unboxed to an int here, so cycle data must not contain null values.
            parcel.writeInt(mCycleData.get(key));
        }

        parcel.writeInt(mAlerts.size());
        for (ViolationType key : mAlerts.keySet()) {
            parcel.writeInt(key.ordinal());
            // Each alert is written as two ordinals, violation type first and severity second, the
            // same pair order the constructor reads back.
            parcel.writeInt(mAlerts.get(key).ordinal());
        }

        parcel.writeInt(mViolations.size());
        // An EnumSet iterates in ordinal order, so violations are written sorted by ordinal.
        for (ViolationType violation: mViolations) {
            parcel.writeInt(violation.ordinal());
        }

        parcel.writeInt(mDiagnosticEvents.size());
        for (ViolationType event: mDiagnosticEvents.keySet()) {
            parcel.writeInt(event.ordinal());
            parcel.writeInt(mDiagnosticEvents.get(event).ordinal());
        }
    }

    public int getDriveLength() {
        return mDriveLength;
    }

    public int getDriveLeftMain() {
        return mDriveLeftMain;
    }

    public int getOnDutyLength() {
        return mOnDutyLength;
    }

    public int getOnDutyLeftMain() {
        return mOnDutyLeftMain;
    }

    public int getSbToResetLength() {
        return mSbToResetLength;
    }

    public int getSbLeftMain() {
        return mSbLeftMain;
    }

    public int getOffDutyToResetLength() {
        return mOffDutyToResetLength;
    }

    public int getOffDutyLeftmain() {
        return mOffDutyLeftmain;
    }

    public int getUnrestLength() {
        return mUnrestLength;
    }

    public int getUnrestMainLeft() {
        return mUnrestMainLeft;
    }

    /**
     * Returns the internal map. Changes a caller makes to it alter this result, and a later
     * writeToParcel writes those changes.
     */
    public LinkedHashMap<String, Integer> getCycleData() {
        return mCycleData;
    }

    public int getFullCycleLength() {
        return mFullCycleLength;
    }

    public int getCycleLeftForToday() {
        return mCycleLeftForToday;
    }

    public int getCycleLeftForTomorrow() {
        return mCycleLeftForTomorrow;
    }

    public Map<ViolationType, AlertSeverity> getAlerts() {
        return mAlerts;
    }

    public EnumSet<ViolationType> getViolations() {
        return mViolations;
    }

    public double getMillageOfShift() {
        return mMillageOfShift;
    }

    public DriverState getCurrentState() {
        return mCurrentState;
    }

    public Map<ViolationType, AlertSeverity> getmDiagnosticEvents() {
        return mDiagnosticEvents;
    }

    public int getRestTimerLeft() {
        return mRestTimerLeft;
    }

    public int getLastEventDuration() {
        return mLastEventDuration;
    }
}
