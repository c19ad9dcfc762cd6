/*
 * Names the connection states passed to EldData.notifyNewState.
 */
package com.syrabex.hodinv.eldlib.application;

public enum ConnectionState {
    Connected,
    Connecting,
    Tampered,
    Disconnected,

}
