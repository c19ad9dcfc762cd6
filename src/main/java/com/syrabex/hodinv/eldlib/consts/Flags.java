/*
 * Named byte values for serial framing: a flag, an escape, and two escape substitutes.
 */
package com.syrabex.hodinv.eldlib.consts;

public class Flags {
    public static final byte RS232_FLAG = (byte) 0xC0;
    public static final byte RS232_ESCAPE = (byte) 0xDB;
    public static final byte RS232_ESCAPE_FLAG = (byte) 0xDC;
    public static final byte RS232_ESCAPE_ESCAPE = (byte) 0xDD;
}
