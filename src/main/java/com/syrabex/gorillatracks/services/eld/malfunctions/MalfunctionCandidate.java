/*
 * Tracks one malfunction condition over a rolling 24-hour window and decides which ELD code to
 * raise. Subclasses judge activity from the evaluated conditions, and processRule records each
 * active period as a MalfunctionEvent. Periodic tick calls sum the in-window durations, returning
 * mCodeDD once past 2 minutes and mCodeMalfunction once past 30. When the condition clears, the
 * current code is returned if either had already fired.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

import android.util.Log;

import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public abstract class MalfunctionCandidate {
    private final EldMalfunctionCode mCodeDD;
    private final EldMalfunctionCode mCodeMalfunction;

    private final long DD_DELAY = 2 * 60 * 1000;
    /**
     * Both thresholds compare the summed 24-hour duration, not a single period; this one is
     * non-final, so subclasses may change it.
     */
    protected long MALFUNCTION_DELAY = 30 * 60 * 1000;

    protected boolean mActive;

    /**
     * Each flag marks that tick has returned its matching code during the current activation, so
     * each code is returned at most once; both are cleared on activation.
     */
    protected boolean mCode2MinOccur;
    protected boolean mCode30MinOccur;

    private EnumSet<MalfunctionConditionEventType> mReliesOnSet;

    private List<MalfunctionEvent> mMalfunctionEvents = new ArrayList<>();
    /**
     * Cached by tick; getCurrentCode reads this value, so it reflects the last tick rather than
     * the present moment.
     */
    private long mTotalDuration = 0;

    protected MalfunctionCandidate(EldMalfunctionCode codeDD, EldMalfunctionCode codeMalfunction, EnumSet<MalfunctionConditionEventType> reliesOnSet) {
        this.mCodeDD = codeDD;
        this.mCodeMalfunction = codeMalfunction;
        this.mReliesOnSet = reliesOnSet;
    }

    public boolean reliesOn(MalfunctionConditionEventType eventType) {
        return mReliesOnSet.contains(eventType);
    }

    public EldMalfunctionCode processRule(EnumMap<MalfunctionConditionEventType, Boolean> evaluatedConditions) {
        return processMalfunctionState(isActive(evaluatedConditions));
    }

    /**
     * On activation this opens a new event; on deactivation it closes the last event and returns
     * the current code only if a code already fired. getCurrentCode must run before mActive is
     * updated, because it returns null when inactive. For example, if the condition was active 3
     * minutes and mCodeDD fired at tick, the cached total of 3 minutes is at most 30, so clearing
     * returns mCodeDD.
     */
    protected EldMalfunctionCode processMalfunctionState(boolean isActive) {
        EldMalfunctionCode result = null;
        if (!mActive && isActive) {
            synchronized (this) {
                mCode2MinOccur = false;
                mCode30MinOccur = false;
                Log.d("MALFUNCTION", "make active for " + this.getClass().getSimpleName());
                mActive = true;
                addNewMalfunctionEvent();
            }
        } else if (mActive && !isActive) {
            if (mCode2MinOccur || mCode30MinOccur) {
                result = getCurrentCode();
            }
            updateLastMalfunctionEvent();
        }

        if (mActive != isActive) {
            if (mActive)
                Log.d("MALFUNCTION", "changing from active to inactive for " + this.getClass().getSimpleName());
            else Log.d("MALFUNCTION", "changing from inactive to active for " + this.getClass().getSimpleName());
        }

        mActive = isActive;
        return result;
    }

    protected abstract boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> evaluatedConditions);


    protected void updateLastMalfunctionEvent() {
        if (mMalfunctionEvents == null) return;
        int size = mMalfunctionEvents.size();
        MalfunctionEvent lastEvent = mMalfunctionEvents.get(size - 1);
        if (lastEvent.getEndTime() <= 0) {
            lastEvent.setEndTime(System.currentTimeMillis());
        }
    }


    /**
     * With only one code configured, that code is returned. With both, the malfunction code wins
     * once the cached total exceeds MALFUNCTION_DELAY.
     */
    protected EldMalfunctionCode getCurrentCode() {
        if (!mActive) return null;
        if (mCodeDD == null) return mCodeMalfunction;
        if (mCodeMalfunction == null) return mCodeDD;
        if (mTotalDuration > MALFUNCTION_DELAY) return mCodeMalfunction;
        return mCodeDD;
    }

    public EldMalfunctionCode getDefaultCode() {
        return null;
    }

    public EldMalfunctionCode getmCodeDD() {
        return mCodeDD;
    }

    /**
     * Duration is recomputed even when inactive, so expired events are still pruned. Each call
     * returns at most one code, checking mCodeDD first. For example, three separate 1-minute
     * periods within 24 hours total 3 minutes and return mCodeDD; if the total is already past 30
     * minutes, the following tick returns the malfunction code.
     */
    public synchronized EldMalfunctionCode tick() {
        Log.d("MALFUNCTION", this.getClass().getSimpleName() + "");
        Log.d("MALFUNCTION", "mActive-->" + mActive);
        mTotalDuration = calculateMalfunctionDuration();
        if (!mActive) return null;
        if (mTotalDuration > DD_DELAY
                && mCodeDD != null && !mCode2MinOccur) {
            mCode2MinOccur = true;
            Log.d("MALFUNCTION", "Code2MinOccur " + mCodeDD.name());
            return mCodeDD;
        }

        if (mTotalDuration > MALFUNCTION_DELAY
                && mCodeMalfunction != null && !mCode30MinOccur) {
            mCode30MinOccur = true;
            Log.d("MALFUNCTION", "Code30MinOccur " + mCodeMalfunction.name());
            return mCodeMalfunction;
        }
        return null;
    }

    public void reset() {
        mActive = false;
        mCode2MinOccur = false;
        mCode30MinOccur = false;
        if (mMalfunctionEvents != null) {
            mMalfunctionEvents.clear();
        }
        mTotalDuration = 0;
    }

    /**
     * isIn24Hrs may clip an event's start to the window edge, so a partly expired period counts
     * only its in-window part. Only events before the first in-window one are dropped.
     */
    protected long calculateMalfunctionDuration() {
        if (mMalfunctionEvents == null || mMalfunctionEvents.isEmpty()) return 0;
        int size = mMalfunctionEvents.size();
        long durationRes = 0;
        int firstNotExpiredIndex = -1;
        for (int i = 0; i < size; i++) {
            MalfunctionEvent event = mMalfunctionEvents.get(i);
            if (event.isIn24Hrs()) {
                if (firstNotExpiredIndex == -1) {
                    firstNotExpiredIndex = i;
                }
                durationRes += event.getDuration();
            }
        }
        if (firstNotExpiredIndex > 0) removeExpiredEvents(firstNotExpiredIndex);
        return durationRes;
    }

    private void removeExpiredEvents(int firstNotExpiredIndex) {
        int size = mMalfunctionEvents.size();
        if (firstNotExpiredIndex > 0) {
            // Copying the sublist into a new list avoids keeping a view that holds onto the old
            // backing list.
            mMalfunctionEvents = new ArrayList<>(mMalfunctionEvents.subList(firstNotExpiredIndex, size));
        }
    }

    protected void addNewMalfunctionEvent() {
        if (mMalfunctionEvents == null) {
            mMalfunctionEvents = new ArrayList<>();
        }
        mMalfunctionEvents.add(new MalfunctionEvent(System.currentTimeMillis()));
    }

    /**
     * Integer division truncates: 179999 ms gives 2.
     */
    protected long getTotalDurationInMints() {
        return mTotalDuration / (60 * 1000);
    }

    protected void logAppVersion(MalfunctionLogType logType) {
        MalfunctionLog.d(logType, "App Version", String.format(Locale.ENGLISH, "%s (%d)", "2.8.0", 48));
    }
}
