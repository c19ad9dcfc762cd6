/*
 * Document kinds, persisted by ordinal, so the constants must keep their order.
 */
package com.syrabex.gorillatrack.model.database;

public enum DocumentType {
    DAILY_LOG,
    DVIR,
    DOT,
    ADHOC,
    INCOMPLETE_DAILY_LOG,
    DAILY_DOC
}
