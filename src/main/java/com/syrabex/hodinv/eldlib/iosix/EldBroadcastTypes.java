/*
 * Four categories for sorting incoming device broadcasts, one of them unknown.
 */
package com.syrabex.hodinv.eldlib.iosix;

public enum EldBroadcastTypes {

    ELD_DATA_RECORD,
    ELD_BUFFER_RECORD,
    ELD_CACHED_RECORD,
    ELD_UNKNOWN

}
