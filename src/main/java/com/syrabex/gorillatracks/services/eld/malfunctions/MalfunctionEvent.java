package com.syrabex.gorillatracks.services.eld.malfunctions;

import java.util.concurrent.TimeUnit;

/**
 * One active period of a malfunction condition. mEndTime stays -1 while the period is open.
 */
public class MalfunctionEvent {

    private long mStartTime;
    private long mEndTime = -1;
    private static final long MALFUNCTION_CHECK_PERIOD = TimeUnit.DAYS.toMillis(1);

    public MalfunctionEvent(long startTime) {
        this.mStartTime = startTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * If the start is older than 24 h but the end is within it, the start is moved to now minus 24
     * h, so only the part inside the window counts. For example, a period from 26 h ago to 23 h
     * ago then counts as 1 h. An open event that started over 24 h ago is treated the same way.
     */
    public boolean isIn24Hrs() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mStartTime <= MALFUNCTION_CHECK_PERIOD) {
            return true;
        } else if (mEndTime <= 0 || currentTime - mEndTime <= MALFUNCTION_CHECK_PERIOD) {
            long newStartTime = currentTime - MALFUNCTION_CHECK_PERIOD;
            setStartTime(newStartTime);
            return true;
        }
        return false;
    }

    /**
     * An open event measures up to now.
     */
    public long getDuration() {
        if (mStartTime <= 0) return 0;
        if (mEndTime <= 0) return System.currentTimeMillis() - mStartTime;
        return mEndTime - mStartTime;
    }
}
