/*
 * Shared numeric constants for the LM3640 code: conversion factors, message and command codes, and
 * frame flags. It also holds two enums of named steps, each ending in COMPLETED.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

public class LmuConstants {
    public final static double ODOMETER_VALUE_CONVERSION_CONSTANT = 6.21371E-4;
    public final static double VEHICLE_SPEED_CONVERSION_CONSTANT = 0.0223694;
    public final static double ENGINE_SPEED_CONVERSION_CONSTANT = 0.1;
    public final static double ENGINE_HOURS_CONVERSION_CONSTANT = 0.05;

    public static final int MANAGEMENT_SERVICE = 0;
    public static final int SERVICE_STATUS = 0;
    public static final int APPLICATION_MESSAGE = 5;

    public enum LMUUDPMessageData {
        OPTIONS_HEADER, MESSAGE_HEADER, MESSAGE_CONTENT, COMPLETED
    }

    public enum LMUUDPMessageContentType {
        UPDATE_TIMESTAMP, GPS_TIMESTAMP, LATTITUDE, LONGITUDE, FIX_STATUS,
        VIN_NUMBER, EVENT_CODE, ACCUMULATOR, COMPLETED
    }
    //LMU UDP Message Types
    public static final int MINI_EVENT_REPORT_MESSAGE = 10;
    /**
     * LmuAckGenerator.getEventReportAck writes this value at byte 11.
     */
    public static final int EVENT_REPORT_MESSAGE = 2;
    public static final int CONFIGURATION_PARAMETER_MESSAGE = 6;

    public static final int DATA_NOTIFY = 4;

    //Constants related to UDP Commands
    public static final int UDP_SERVICE = 1;
    /**
     * Has the same value, 1, as UDP_SERVICE, so the two cannot be told apart by value alone.
     */
    public static final int UDP_ECHO = 1;
    public static final int UDP_SERVICE_REQUEST = 3;
    public static final int UDP_ACK = 2;

    /**
     * 249 and 250 are 0xF9 and 0xFA, the first and last bytes of every frame LmuAckGenerator
     * builds. That class writes the literals rather than these constants, so editing them here
     * changes no frame.
     */
    public static final int START_FLAG = 249;
    public static final int END_FLAG = 250;

    public static final int VEHICLE_ID_REPORT = 0x83;
    public static final int HEX_NUM_16_IN_INTEGER = 22;

}
