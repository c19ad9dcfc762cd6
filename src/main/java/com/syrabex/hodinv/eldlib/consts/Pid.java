/*
 * Parameter ids kept as ints; ODOMETER and SPEED are compared with the int pid that
 * EldHandlerReceiptJ1587 extracts.
 */
package com.syrabex.hodinv.eldlib.consts;

public class Pid {
    public static final int RequestPidFromSource = 0x80;
    public static final int ODOMETER = 245;
    public static final int RPM = 190;
    public static final int SPEED = 0x54;
    public static final int ENGINE_HOURS =  247;
    public static final int RequestParameter =0x00;
    public static final int VIN=237;
}
