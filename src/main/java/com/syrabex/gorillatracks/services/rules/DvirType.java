/*
 * Two inspection report kinds: before a trip and after it.
 */
package com.syrabex.gorillatracks.services.rules;

public enum DvirType {
    PRE_TRIP,
    POST_TRIP
}
