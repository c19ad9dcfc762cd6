// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: tracker system variables the app switches on and off.
package com.pt.sdk;

public enum SystemVar {
    /** Telemetry events are sent to the app only while this is on. */
    EVENT
}
