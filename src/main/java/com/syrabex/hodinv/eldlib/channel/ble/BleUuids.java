/*
 * GATT identifiers: the service matched in advertisements and on the connected GATT, the
 * characteristic BleChannel writes, and the one whose notifications BleStateConnect enables.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import java.util.UUID;

public class BleUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("4439C0C0-BD26-11E4-AAA3-0002A5D5C51B");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("C188C680-BD2A-11E4-BC8D-0002A5D5C51B");
    public static final UUID NOTIFICATION_CHARACTERISTIC_UUID = UUID.fromString("F8287520-BD28-11E4-B64D-0002A5D5C51B");
}
