package com.syrabex.hodinv.eldlib.consts;

/**
 * Each PGN is kept as a long, matching the long pgn the J1939 handler builds.
 */
public class Pgn {
    /**
     * Value is F004h, Engine Speed, Engine #1
     */
    public static final long EngineSpeed = 61444;
    /**
     * Value is FEF1h, Vehicle Speed
     */
    public static final long VehicleSpeed = 65265;
    /**
     * Value is FEC1h
     */
    public static final long HighResolutionVehicleDistance = 65217;
    /**
     * PGN 65248 (FEE0h)
     */
    public static final long VehicleDistance = 65248;

    /**
     * Value is FEE5h.
     */
    public static final long EngineHours = 65253;

    /**
     * PGN 65260 - Request VIN
     */
    public static final long VIN = 65260;

    /**
     * Value is EA00h, the J1939 request PGN.
     */
    public static final long PgnRequest = 59904;
    /**
     * Value is FD89h.
     */
    public static final long Speed = 64905;
}
