/*
 * Source tags for positions; saveDummyLocationOnStateChange stores P by name.
 */
package com.syrabex.gorillatracks.services.position;

public enum  PositionSource {
    P,
    H
}
