package com.syrabex.gorillatracks.utils.models;

/**
 * An alarm to set: triggerTime is the delay from now in milliseconds (0 means none), message the
 * text shown when it fires.
 */
public class TimeMessage {
    public long triggerTime;
    public String message;
}
