/*
 * Kinds of EldEvent; MALFUNCTION events also name a target and type.
 */
package com.syrabex.gorillatrack.model.eld;

public enum EldEventType {
    NOTHING,
    ENGINE_ON,
    MALFUNCTION
}
