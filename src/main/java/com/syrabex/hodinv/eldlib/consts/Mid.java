/*
 * Named mid byte values; RoadSpeedIndicator becomes negative after the byte cast.
 */
package com.syrabex.hodinv.eldlib.consts;

public class Mid {
    public static final byte Engine = 0;
    public static final byte RoadSpeedIndicator = (byte) 0x91;
}
