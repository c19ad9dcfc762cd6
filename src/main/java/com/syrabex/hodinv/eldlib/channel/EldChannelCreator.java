/*
 * Factory that picks a channel implementation from the channel type and builds it from the
 * application and the device id.
 */
package com.syrabex.hodinv.eldlib.channel;

import android.app.Application;

import com.syrabex.hodinv.eldlib.channel.ble.BleChannel;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BChannel;

public final class EldChannelCreator {

    private EldChannelCreator() {
    }

    /**
     * Every call builds a new channel for deviceId; nothing is cached, so two calls give two
     * independent channels.
     */
    public static EldChannel createChannel(EldChannelType channelType, Application application, String deviceId) {
        switch (channelType) {
            case Bluetooth:
                return createBluetoothChannel(application, deviceId);
            case BLE:
                return createBleChannelForDevice(application, deviceId);
            // The two current enum values never reach this; a null channelType makes the switch
            // throw NullPointerException instead.
            default:
                return null;
        }
    }

    private static BChannel createBluetoothChannel(Application application, String deviceId) {
        return new BChannel(application, deviceId);
    }

    private static BleChannel createBleChannelForDevice(Application application, String deviceId) {
        return new BleChannel(application, deviceId);
    }
}
