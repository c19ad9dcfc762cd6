/*
 * Two sync states for connection logs: pending and completed.
 */
package com.syrabex.gorillatracks.services.enums;

public enum ConnectionLogSyncStatus {
    PENDING,
    COMPLETED
}
