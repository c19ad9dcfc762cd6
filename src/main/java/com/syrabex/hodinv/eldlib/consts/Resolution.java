/*
 * Scale factors for raw bus values.
 */
package com.syrabex.hodinv.eldlib.consts;

public class Resolution {
    public static double DistancePerBitHigh = 0.005;
    /**
     * 2 << 7 is 256, so each bit is 1/256, about 0.0039.
     */
    public static double VelocityPerBit = 1.0 / (2 << 7);
    public static double EngineHoursPerBit = 0.05;
    public static double DistancePerBitLow = 1.0 / 8.0;
}
