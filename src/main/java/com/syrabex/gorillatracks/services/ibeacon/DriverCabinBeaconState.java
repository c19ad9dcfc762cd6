/*
 * States of the cabin beacon check: found, missed, or scan pending.
 */
package com.syrabex.gorillatracks.services.ibeacon;

public enum DriverCabinBeaconState {
    OK,
    NOT_FOUND,
    IN_BLE_SCAN_MODE
}
