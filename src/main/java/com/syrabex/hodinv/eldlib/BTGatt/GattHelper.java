/*
 * Static GATT helpers: open a connection by MAC address, write credit or packet bytes to a
 * characteristic with a bounded retry, toggle local notifications, start a descriptor read, force
 * a cache refresh and format bytes as hex. Writes report no result; sendPacket instead clears the
 * given LmuGattHelper's queue-processing flag once a write is accepted. retryCount and
 * isSendSuccessfull are static fields shared by both write methods and reset at the start of each.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.Log;

import com.syrabex.hodinv.eldlib.application.LM3640Hardware.LmuGattHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.lang.reflect.Method;

import org.apache.commons.lang3.ArrayUtils;

public class GattHelper {
	static class Other {
		private String str;

		public void setStr(String str) {
			this.str = str;
		}
	}

	private static int retryCount;
	private static boolean isSendSuccessfull;
	private static int sndSeq;
	private static int rcvSeq;

	/**
	 * Connects to the GATT server of the device with the given MAC address.
	 * Returns the BluetoothGatt object, or null if no device was obtained.
	 */
	public static BluetoothGatt obtainGattServer(Application application,
												 String macId, BluetoothGattCallback gattCallback) {
	    // Obtaining BluetoothDevice from mac address
        BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macId);
        if (remoteDevice != null && !"".equals(remoteDevice)) {
			// From API 23 the LE transport is requested explicitly; older versions use the
			// overload without a transport. autoConnect is false and the call returns at once,
			// with the outcome delivered to gattCallback.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				int optimalType = BluetoothDevice.TRANSPORT_LE;
				return remoteDevice.connectGatt(application, false, gattCallback, optimalType);
			}else{
				return remoteDevice.connectGatt(application, false, gattCallback );
			}
        }
        return null;
	}

	public static void writeTxCredits(byte[] txCredit,
			BluetoothGattCharacteristic gattCharacteristic,
			BluetoothGatt gattServer) {
		// GATT client APIs need API 18; below that, or with no characteristic, nothing is written.
		if (gattCharacteristic != null && Build.VERSION.SDK_INT >= 18) {
			gattCharacteristic.setValue(txCredit);

			gattCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			retryCount = 0;
			isSendSuccessfull = false;
			// A write that is not accepted is retried. The loop stops after 10 failed attempts
			// without reporting the failure.
			while (!isSendSuccessfull && retryCount <= 10) {
				isSendSuccessfull = gattServer
						.writeCharacteristic(gattCharacteristic);
				if (!isSendSuccessfull) {
					Log.i("CALAMP", " Failed writing charaterstics");
					retryCount++;
				} else {
					retryCount = 0;
					Log.i("CALAMP", "Charaterstics writing server successfully.");
				}
				// Without this break the <= 10 bound would allow an eleventh try; with it, ten
				// consecutive failures (retryCount 1 to 10) end the loop.
				if (retryCount == 10) {
					break;
				}
			}
		}

	}

	/**
	 * Converts the byte array to HEX string.
	 * 
	 * @param buffer
	 *            the buffer.
	 * @return the HEX string.
	 */
	public static String bytesToHexString(byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buffer) {
			// Masking gives 0 to 255 so each byte yields exactly two lowercase hex digits, e.g.
			// {0x0A, (byte) 0xFF} becomes "0aff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Send data using Bluetooth connection: writes the ack bytes followed by
	 * the message bytes to the characteristic.
	 */
	public static void sendPacket(byte[] ack, byte[] messageBytes,
			BluetoothGattCharacteristic gattCharacteristic,
			BluetoothGatt gattServer, LmuGattHelper lmuGattHelper) {
		if (gattCharacteristic != null && Build.VERSION.SDK_INT >= 18) {
			gattServer.getService(gattCharacteristic.getUuid());

			// Bytes are sent as ack then message, e.g. {01} and {02, 03} give {01, 02, 03}; if ack
			// is null, addAll returns a copy of messageBytes.
			byte[] dataForSend = ArrayUtils.addAll(ack, messageBytes);
			gattCharacteristic.setValue(dataForSend);

			gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			retryCount = 0;
			isSendSuccessfull = false;
			// This loop has no break at ten, so failures can run retryCount up to 11, which is up
			// to eleven attempts.
			while (!isSendSuccessfull && retryCount <= 10) {
				isSendSuccessfull = gattServer.writeCharacteristic(gattCharacteristic);
				if (!isSendSuccessfull) {
					Log.i("CALAMP", " Failed writing charaterstics");
					retryCount++;
				} else {
					ConnectionLog.v("CALAMP", "Send Data :  " + bytesToHexString(dataForSend));
                    Log.i("CALAMP", "Charaterstics writing server successfully.");
                    // An accepted write lets the queue start its next send.
                    if(lmuGattHelper!=null) {
                    	lmuGattHelper.setPacketQueueProcessing(false);
                    }
				}
			}
		}

	}

	public static boolean setCharacteristicNotification(
			BluetoothGatt gattObject,
			BluetoothGattCharacteristic characteristic, boolean enable) {
		Log.i("CALAMP", "setCharacteristicNotification");
		// This only changes local delivery of notifications and writes no descriptor; its result
		// is ignored and the method returns true in every case.
		gattObject.setCharacteristicNotification(characteristic, enable);

		return true;

	}

    public static void refreshDeviceCache(BluetoothGatt gatt){
        if(null==gatt){
            return;
        }
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // Hidden API, looked up by reflection
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(localBluetoothGatt, new Object[0]);
                ConnectionLog.d("GATT_REFRESH_CACHE","Device cache refreshed");
            }
        }
        catch (Exception localException) {
            ConnectionLog.d("GATT_REFRESH_CACHE","Exception refreshing BT cache: "+localException.toString());
        }

    }
	public static boolean readDescriptor(BluetoothGatt bluetoothGatt,
			BluetoothGattDescriptor descriptor) {
		Log.v("XIRGO", "readDescriptor");
		// Returns whether the read was started; the value arrives later through the callback's
		// onDescriptorRead.
		return bluetoothGatt.readDescriptor(descriptor);

	}

}
