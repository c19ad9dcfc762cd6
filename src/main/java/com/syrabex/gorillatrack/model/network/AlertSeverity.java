package com.syrabex.gorillatrack.model.network;

/**
 * How close a limit is: ORANGE at 60 minutes or less, FLASH_RED at 30 or less, SOLID_RED at 2 or
 * less. Parcelled by ordinal: append new constants at the end.
 */
public enum AlertSeverity {
    ORANGE,
    FLASH_RED,
    SOLID_RED
}
