/*
 * Lists the two transport kinds the channel factory can build.
 */
package com.syrabex.hodinv.eldlib.channel;

public enum EldChannelType {
    BLE, Bluetooth
}
