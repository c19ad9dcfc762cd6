/*
 * Empty event with no fields, so its class alone is its information.
 */
package com.syrabex.gorillatracks.eventbus;

public class PendingLogsEvent {

    public PendingLogsEvent() {
    }
}
