/*
 * Two named address byte values, both negative once cast to Java bytes.
 */
package com.syrabex.hodinv.eldlib.consts;

public class Address1939 {
    public static final byte This = (byte) 0xFC;
    public static final byte Global = (byte) 0xFF;
}
