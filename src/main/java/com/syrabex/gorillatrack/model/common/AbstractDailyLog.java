package com.syrabex.gorillatrack.model.common;

// This is a common class for log, which stores in local database and log which is getting
// from server.
public abstract class AbstractDailyLog {

    public abstract boolean isSigned();

    public abstract boolean isNetworkLog();

    public abstract String getDayString();

    /**
     * Equality is by day string only, so a local and a network log of one day are equal;
     * getDayString() must not return null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AbstractDailyLog)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        AbstractDailyLog rhs = (AbstractDailyLog) obj;
        return getDayString().equals(rhs.getDayString());
    }

    @Override
    public int hashCode() {
        return getDayString().hashCode();
    }

}
