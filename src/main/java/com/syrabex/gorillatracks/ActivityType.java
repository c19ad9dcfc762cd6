/*
 * Two activity types, each carrying the fixed string that getValue returns.
 */
package com.syrabex.gorillatracks;

public enum ActivityType {

    TYPE_LOGIN("LOGIN"),
    TYPE_PUSH("PUSH_NOTIFICATION_UPDATE");

    String mValue;

    ActivityType(String s) {
        this.mValue = s;
    }

    public String getValue() {
        return mValue;
    }
}
