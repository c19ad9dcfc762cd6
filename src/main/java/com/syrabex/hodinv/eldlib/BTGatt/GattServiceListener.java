package com.syrabex.hodinv.eldlib.BTGatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * GattServices forwards each BluetoothGattCallback event here, adding the hardware type string it
 * was built with.
 */
public interface GattServiceListener {

	
	/**
	 * Callback reporting an RSSI for a remote device connection
	 * This callback is triggered in response to an {@link BluetoothGatt}
	 * #readRssi() function call.
	 *
	 */
	void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status,String mHardwareType);

	/**
	 * Callback indicating the result of a characteristic write operation.
	 *
	 * If this callback is invoked while a reliable write
	 * transaction is in progress, the value of the characteristic represents
	 * the value reported by the remote device. An application should compare
	 * this value to the desired value to be written. If the values
	 * don't match, the application must abort the reliable write transaction.
	 */
	void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status,String mHardwareType);

	/**
	 * Callback reporting the result of a descriptor read operation.
	 */
	void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor,	int status,String mHardwareType);

	/**
	 * Callback indicating the result of a descriptor write operation.
	 *
	 * If this callback is invoked while a reliable write transaction is in
	 * progress, the value of the characteristic represents the value reported
	 * by the remote device. An application should compare this value to the
	 * desired value to be written. If the values don't match, the application
	 * must abort the reliable write transaction.
	 */
	void onDescriptorWrite(BluetoothGatt bluetoothGatt,BluetoothGattDescriptor descriptor, int status,String mHardwareType);

	/**
	 * Callback invoked when the MTU for a given connection changes.
	 *
	 * This callback is triggered in response to the
	 * {@link BluetoothGatt#requestMtu} function, or in response to a connection
	 * event.
	 */
	void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status, String mHardwareType);

	/**
	 * Callback invoked when a reliable write transaction has been completed.
	 *
	 * This callback is triggered in response to the
	 * {@link BluetoothGatt#executeReliableWrite} function.
	 *
	 */
	void onReliableWriteCompleted(BluetoothGatt bluetoothGatt, int status,String mHardwareType);

	/**
	 * Callback triggered as result of {@link BluetoothGatt#discoverServices}
	 * function call.
	 */
	void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status,String hardwareType);
	
	/**
     * Callback indicating the result of a characteristic read operation.
     *
     * On successful read, the value of the characteristic is save to the buffer in gattCharacteristic
     *
     */
	public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, int status,String mHardwareType);
	
	/**
	 * Called when the link reaches STATE_CONNECTED, before service discovery.
	 */
	void onConnecting();

	/**
	 * Called when service discovery reports, whatever its status, just before
	 * onServicesDiscovered.
	 */
	void onConnected();

    /**
     * Carries notified or indicated values from the remote device.
     */
    void onCharacteristicChanged(BluetoothGatt gatt,
                                 BluetoothGattCharacteristic characteristic, String mHardwareType);

	/**
	 * Called on STATE_DISCONNECTED, before any reconnect timer starts.
	 */
	void onDisconnect();
    /**
     * Called from the wait thread when the reconnect wait ends with no reconnection. It receives
     * the gatt from the disconnect event.
     */
    void onRetry(BluetoothGatt gatt, String hardwareType);

	public void onRawData(String hardwareType, byte[] data);
}
