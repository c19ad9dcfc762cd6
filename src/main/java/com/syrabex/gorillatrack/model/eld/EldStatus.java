package com.syrabex.gorillatrack.model.eld;

/**
 * Connection state of the ELD. The name is kept in preferences and sent to the server, the
 * ordinal is stored in position rows: append new constants at the end.
 */
public enum EldStatus {
    NOT_STARTED,
    CONNECTING,
    CONNECTED,
    TAMPERED
}
