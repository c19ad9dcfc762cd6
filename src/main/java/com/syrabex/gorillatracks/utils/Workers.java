package com.syrabex.gorillatracks.utils;

/**
 * workers used in the app
 */
public enum Workers {

    SEND_ALERTS_WORK,
    SYNC_LOGS_WORK,
    IBEACON_MONITORING_WORK

}
