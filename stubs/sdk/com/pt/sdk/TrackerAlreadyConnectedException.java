// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: thrown when the service already holds a tracker.
package com.pt.sdk;

import android.bluetooth.BluetoothDevice;

public class TrackerAlreadyConnectedException extends Exception {
    public final BluetoothDevice mBluetoothDevice;

    public TrackerAlreadyConnectedException(BluetoothDevice device) {
        super("Tracker " + device.getAddress() + " already connected");
        mBluetoothDevice = device;
    }
}
