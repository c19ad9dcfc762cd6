package com.syrabex.gorillatrack.model.database;

/**
 * How a location was entered; each constant notes its source.
 */
public enum LocationEntryType {
    MANUALLY, //Entered manually
    AUTO,     //Entered automatically
    PCM       //Entered through PCM
}
