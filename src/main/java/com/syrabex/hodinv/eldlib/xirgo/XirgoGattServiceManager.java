/*
 * Runs a polling loop over a vehicle device's BLE GATT service. It writes a driver ID, then reads
 * an unidentified-driver record (UDR) characteristic and a live record characteristic, and
 * forwards the decoded engine, speed, odometer, location and VIN values to an EldData callback.
 * The read and write callbacks each schedule the next operation, so the chain goes: driver-ID
 * write, UDR read, then either an acknowledgement write per stored record or live reads, each
 * posted 2 s later on one handler. Before each operation runs, a 30 s watchdog is armed on a
 * second handler, and any read or write callback cancels it. UDR records are collected into a
 * batch that is handed over once several live reads pass without new UDR data.
 * onServicesDiscovered has to run first, because it caches the characteristics and the GATT handle
 * that the rest relies on.
 */
package com.syrabex.hodinv.eldlib.xirgo;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.ByteUtil;
import com.syrabex.hodinv.eldlib.EngineParmsUtil;
import com.syrabex.hodinv.eldlib.application.ConnectionState;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldBatchData;
import com.syrabex.hodinv.eldlib.application.EldData;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class XirgoGattServiceManager {
    /* How long to wait for a GATT callback before retrying the communication */
    private static final int TIME_TO_CHECK_MILLIS = 30000;
    /* Delay before each GATT read or write is issued */
    private static final int GATT__ACTION_TIME_MILLIS = 2000;
    /**
     * Number of consecutive watchdog timeouts tolerated; the watchdog disconnects when the count
     * goes above this, that is, on the fourth timeout in a row.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Scale applied to raw latitude and longitude, e.g. a raw 40712776 becomes 40.712776.
     */
    private double GPS_CONSTANT = Math.pow(10, -6);

    /**
     * True while an unidentified driver record sync is running; it makes live record reads hand
     * control back to the UDR characteristic, and it is cleared when the batch is delivered or
     * services are discovered again.
     */
    private boolean mUDSyncStared;

    /**
     * Receives the decoded values; every use is null-checked, so a null callback just drops the
     * data.
     */
    private EldData mCallBack;

    private Application mAppContext;
    /**
     * Filled by onServicesDiscovered; a getter returns null for a characteristic the device did
     * not expose.
     */
    private Map<BtSmartUuid, BluetoothGattCharacteristic> mXirgoBTGattCharacteristics;

    /**
     * Records collected during a sync; created lazily and replaced with a new list after being
     * handed to onUnIdentifiedLogCompleted.
     */
    private ArrayList<EldBatchData> mBatchData;

    /**
     * Runs only the watchdog; cancelHandlerCallbacks clears everything queued on it.
     */
    private Handler mRWOpCompletionCheckHandler;
    /**
     * Delays every read and write by GATT__ACTION_TIME_MILLIS; actions queued here are not removed
     * when the watchdog is cancelled.
     */
    private Handler mGattAction;
    /**
     * One shared watchdog instance, posted again before each GATT operation.
     */
    private ConnectionCheckRunnable mReviveCommunicationRunnable;
    private EldApplication mEldApplication;
    private BluetoothGatt mGatt;
    /**
     * Consecutive watchdog timeouts since the last read or write callback.
     */
    private int mRetryCount;
    /**
     * Live records processed since the last non-empty UDR record; a value above 5 during a sync
     * ends the sync.
     */
    private int mRecordCount;

    /**
     * Written to the device as a 32-bit value after service discovery; only the low 32 bits of the
     * long survive the int cast.
     */
    private long mDriverId;

    /**
     * Parses the UTC string from getDate in the default time zone; dateFormat and timeFormat
     * format in that same zone, so date and time keep the clock fields of that string.
     */
    private SimpleDateFormat dateStringFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;


    /**
     * Both Handlers are created without a Looper argument, so they bind to the calling thread's
     * Looper; the constructor must run on a thread that has one, and all delayed GATT actions and
     * watchdog runs happen on it.
     */
    public XirgoGattServiceManager(EldData callBack, EldApplication eldApplication, long driverId, Application appContext) {
        mCallBack = callBack;
        mEldApplication = eldApplication;
        mAppContext = appContext;
        mDriverId = driverId;
        mXirgoBTGattCharacteristics = new HashMap<>();
        mRWOpCompletionCheckHandler = new Handler();
        mReviveCommunicationRunnable = new ConnectionCheckRunnable();
        dateStringFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        mGattAction = new Handler();
        mRecordCount = 0;
    }

    /**
     * Resets sync and retry state, caches the handle and the matching characteristics, then starts
     * the chain by writing the driver ID. If the service is missing, nothing is scheduled and no
     * watchdog is armed.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d("XIRGO", "onServicesDiscovered - Status: " + status);
        BluetoothGattService GovoService = gatt.getService(BtSmartUuid.XIRGO_SERVICE_UUID.getUuid());
        mUDSyncStared = false;
        mGatt = gatt;
        mRetryCount = 0;
        if (GovoService != null) {
            for (BluetoothGattCharacteristic characteristic : GovoService.getCharacteristics()) {
                Log.d("XIRGO", "BluetoothGattCharacteristic: " + characteristic.getUuid());
                if (characteristic.getUuid().equals(BtSmartUuid.XIRGO_UDR_UUID.getUuid())) {
                    Log.d("XIRGO", BtSmartUuid.XIRGO_UDR_UUID.name());
                    mXirgoBTGattCharacteristics.put(BtSmartUuid.XIRGO_UDR_UUID, characteristic);
                } else if (characteristic.getUuid().equals(BtSmartUuid.XIRGO_UDR_ACK_UUID.getUuid())) {
                    Log.d("XIRGO", BtSmartUuid.XIRGO_UDR_ACK_UUID.name());
                    mXirgoBTGattCharacteristics.put(BtSmartUuid.XIRGO_UDR_ACK_UUID, characteristic);
                } else if (characteristic.getUuid().equals(BtSmartUuid.XIRGO_LIVE_REC_UUID.getUuid())) {
                    // The live record characteristic is kept only when its property flags equal
                    // PROPERTY_READ exactly; any extra flag leaves it uncached.
                    if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_READ) {
                        Log.d("XIRGO", BtSmartUuid.XIRGO_LIVE_REC_UUID.name());
                        mXirgoBTGattCharacteristics.put(BtSmartUuid.XIRGO_LIVE_REC_UUID, characteristic);
                    }
                } else if (characteristic.getUuid().equals(BtSmartUuid.XIRGO_DRIVER_ID_UUID.getUuid())) {
                    Log.d("XIRGO", BtSmartUuid.XIRGO_DRIVER_ID_UUID.name());
                    mXirgoBTGattCharacteristics.put(BtSmartUuid.XIRGO_DRIVER_ID_UUID, characteristic);
                }
            }
            // The write is deferred, so every characteristic above is already in the map when it
            // runs.
            setDriverIdInHardware(gatt, mDriverId);
        } else {
            ConnectionLog.d("XIRGO", "Unable to discover GattService with UUID: " + BtSmartUuid.XIRGO_SERVICE_UUID.getUuid());
        }
    }

    /**
     * Any read completion disarms the watchdog and stamps the last-message time before routing by
     * UUID, and each branch schedules one next operation.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d("XIRGO", "onCharacteristicRead - BluetoothGattCharacteristic: " +
                BtSmartUuid.getCharacteristicName(characteristic.getUuid().toString())
                + " | Status: " + status);
        ConnectionLog.d("XIRGO", "Characteristic value:" + ByteUtil.bytesToHexString(characteristic.getValue()));
        cancelHandlerCallbacks();
        if (mEldApplication != null) {
            mEldApplication.setmLastMessageTime(System.currentTimeMillis());
        }
        switch (BtSmartUuid.getCharacteristic(characteristic.getUuid())) {
            case XIRGO_UDR_UUID:
                processUDR(gatt, characteristic);
                break;
            case XIRGO_LIVE_REC_UUID:
                processLiveRec(gatt, characteristic);
                break;
            default:
                //Read Live Record Data
                readCharacteristic(gatt, getLiveRecordReadCharacteristic());
                break;
        }
        // The check runs after the branch so that the live read just handled counts: after six
        // live records since the last non-empty UDR read, the batch collected so far is delivered
        // and the state resets. With a null callback the batch stays and the check repeats on
        // later reads.
        if (mUDSyncStared && mRecordCount > 5) {
            if (mCallBack != null) {
                // The size passes through Long and back to int, so this is just the batch size.
                mCallBack.onUnIdentifiedLogCompleted(mBatchData, Long.valueOf(mBatchData.size()).intValue(), false);
                mBatchData = new ArrayList<>();
                mRecordCount = 0;
                mUDSyncStared = false;
                ConnectionLog.d("XIRGO", "Unidentified Driver Log Sync Completed");
            }
        }
    }

    /**
     * The driver ID write leads to the first UDR read; any other write, such as a UDR
     * acknowledgement, leads to a live record read, and processLiveRec returns to UDR while a sync
     * runs.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d("XIRGO", "onCharacteristicWrite - BluetoothGattCharacteristic: " + characteristic.getUuid().toString() + " | Status: " + status);
        cancelHandlerCallbacks();
        switch (BtSmartUuid.getCharacteristic(characteristic.getUuid())) {
            case XIRGO_DRIVER_ID_UUID:
                readCharacteristic(gatt, getUDRReadCharacteristic());
                break;
            default:
                readCharacteristic(gatt, getLiveRecordReadCharacteristic());
                break;
        }
    }

    /**
     * Notifications are only logged; the loop is driven by reads and writes alone.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d("XIRGO", "onCharacteristicChanged - BluetoothGattCharacteristic: "
                + characteristic.getUuid().toString() + "\nCharacteristic value: " + Arrays.toString(characteristic.getValue()));
    }

    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d("XIRGO", "onDescriptorRead - BluetoothGattCharacteristic: " + descriptor.getUuid().toString() + " | Status: " + status);
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d("XIRGO", "onDescriptorWrite - BluetoothGattCharacteristic: " + descriptor.getUuid().toString() + " | Status: " + status);
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.d("XIRGO", "onMtuChanged - mtu: " + mtu + " | Status: " + status);
    }

    /**
     * Returns null when the device exposed no driver ID characteristic; otherwise the value is set
     * on the cached characteristic before the deferred write.
     */
    private BluetoothGattCharacteristic getDIDWriteCharachteristic(int driverId) {
        BluetoothGattCharacteristic driverIdCharacteristic = mXirgoBTGattCharacteristics.get(BtSmartUuid.XIRGO_DRIVER_ID_UUID);
        if (driverIdCharacteristic != null) {
            driverIdCharacteristic.setValue(driverId, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        }
        return driverIdCharacteristic;
    }

    private void setDriverIdInHardware(BluetoothGatt gatt, Long driverId) {
        writeCharacteristic(gatt, getDIDWriteCharachteristic(driverId.intValue()));
    }

    private BluetoothGattCharacteristic getUDRReadCharacteristic() {
        return mXirgoBTGattCharacteristics.get(BtSmartUuid.XIRGO_UDR_UUID);
    }

    private BluetoothGattCharacteristic getLiveRecordReadCharacteristic() {
        return mXirgoBTGattCharacteristics.get(BtSmartUuid.XIRGO_LIVE_REC_UUID);
    }

    /**
     * FORMAT_UINT8 stores only the low byte of the sequence number, e.g. 300 is sent as 44.
     */
    private BluetoothGattCharacteristic getUDRAckCharahteristic(Long sequenceNumber) {

        BluetoothGattCharacteristic ackCharacteristic = mXirgoBTGattCharacteristics.get(BtSmartUuid.XIRGO_UDR_ACK_UUID);
        if (ackCharacteristic != null) {
            ackCharacteristic.setValue(sequenceNumber.intValue(),
                    BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        return ackCharacteristic;
    }

    /**
     * Counts the live record even when parsing fails, then schedules exactly one next read
     * whatever the outcome.
     */
    private void processLiveRec(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mRecordCount++;
        Log.d("XIRGO", "Live Record Length: " + characteristic.getValue().length);
        XirgoData xirgoData = XirgoMessageParser.unpackAndParseMessage(characteristic.getValue());
        {
            if (xirgoData != null) {
                Log.d("XIRGO", xirgoData.toString());
                // Odometer text for the log only, in miles; it prefers the true odometer over the
                // derived one and stays empty when neither is present.
                String ods = "";
                if (xirgoData.getJbusTrueOdometer() != null) {
                    ods = XirgoMessageUtil.fromMetersToMiles(xirgoData.getJbusTrueOdometer()).toString();
                } else if (xirgoData.getVbusObd2DerivedOdometer() != null) {
                    ods = XirgoMessageUtil.fromMetersToMiles(xirgoData.getVbusObd2DerivedOdometer()).toString();
                }
                ConnectionLog.i("XIRGO", "EngineData( RPM: " + xirgoData.getVbusObd2Rpm() +
                        " Speed: " + xirgoData.getVbusObd2Speed() +
                        " Odometer: " + ods +
                        " Engine Hours: " + xirgoData.getJbusEngineHours() + " )");
                ConnectionLog.i("XIRGO", "VIN: " + xirgoData.getVehicleVin());
                // Each helper skips its report when its field is null, except processLocation,
                // which always reports.
                processRPM(xirgoData);
                processSpeed(xirgoData);
                processEngineHours(xirgoData);
                processOdometer(xirgoData);
                processLocation(xirgoData);
                if (mCallBack != null && xirgoData.getVehicleVin() != null) {
                    mCallBack.onVIN(xirgoData.getVehicleVin());
                }
            }
        }
        if (mUDSyncStared) {
            // Keep reading UDR data while the unidentified driver log sync is running
            readCharacteristic(gatt, getUDRReadCharacteristic());
        } else {
            // Read Live Record Data
            readCharacteristic(gatt, getLiveRecordReadCharacteristic());
        }
    }

    private void processRPM(XirgoData xirgoData) {
        if (xirgoData.getVbusObd2Rpm() == null) {
            return;
        }
        ConnectionLog.i("XIRGO", "RPM: " + xirgoData.getVbusObd2Rpm());
        if (mCallBack != null) {
            // The engine is reported as on whenever RPM is above zero.
            mCallBack.onEngine(xirgoData.getVbusObd2Rpm() > 0);
        }
        if (mEldApplication != null) {
            mEldApplication.setmLastEngineTime(System.currentTimeMillis());
        }
    }

    private void processSpeed(XirgoData xirgoData) {
        if (xirgoData.getVbusObd2Speed() == null) {
            return;
        }
        // Reported after the raw value passes through kmphToMph.
        double speed = getSpeed(xirgoData);
        ConnectionLog.i("XIRGO", "Speed: " + speed);
        if (mCallBack != null) {
            mCallBack.onVelocity(speed);
        }
    }

    /**
     * Also stamps the last speed time, so callers must null-check the speed first, as both callers
     * do.
     */
    private double getSpeed(XirgoData xirgoData) {
        if (mEldApplication != null) {
            mEldApplication.setmLastSpeedTime(System.currentTimeMillis());
        }
        return EngineParmsUtil.kmphToMph(xirgoData.getVbusObd2Speed());
    }

    private void processEngineHours(XirgoData xirgoData) {
        if (xirgoData.getJbusEngineHours() == null) {
            return;
        }
        double engineHours = getEngineHours(xirgoData);
        ConnectionLog.i("XIRGO", "Engine Hours: " + engineHours);
        if (mCallBack != null) {
            mCallBack.onEngineHours(engineHours);
        }
    }

    private double getEngineHours(XirgoData xirgoData) {
        if (mEldApplication != null) {
            mEldApplication.setmLastEngineHoursTime(System.currentTimeMillis());
        }
        // The raw engine hours value is passed through secondsToHours before it is reported.
        return EngineParmsUtil.secondsToHours(xirgoData.getJbusEngineHours());
    }

    private void processOdometer(XirgoData xirgoData) {
        if (xirgoData.getJbusTrueOdometer() == null && xirgoData.getVbusObd2DerivedOdometer() == null) {
            return;
        }
        double odometer = getOdometer(xirgoData);
        if (mCallBack != null) {
            mCallBack.onOdometer(odometer);
        }
    }

    /**
     * Prefers the true odometer, falls back to the derived one, and returns the raw value divided
     * by 1000, e.g. 123456 gives 123.456. It returns 0 when both are null, and then no odometer
     * time is stamped.
     */
    private double getOdometer(XirgoData xirgoData) {
        if (xirgoData.getJbusTrueOdometer() != null) {
            ConnectionLog.i("XIRGO", "Odometer(Jbus True Odometer): " + XirgoMessageUtil.fromMetersToMiles(xirgoData.getJbusTrueOdometer()));
            if (mEldApplication != null) {
                mEldApplication.setmLastOdometerTime(System.currentTimeMillis());
            }
            return xirgoData.getJbusTrueOdometer() / 1000.0;
        } else if (xirgoData.getVbusObd2DerivedOdometer() != null) {
            ConnectionLog.i("XIRGO", "Odometer(Vbus ObdII Derived Odometer): " + XirgoMessageUtil.fromMetersToMiles(xirgoData.getVbusObd2DerivedOdometer()));
            if (mEldApplication != null) {
                mEldApplication.setmLastOdometerTime(System.currentTimeMillis());
            }
            return xirgoData.getVbusObd2DerivedOdometer() / 1000.0;
        }
        return 0;
    }

    private double getLatitude(XirgoData xirgoData) {
        return xirgoData.getLatitude() * GPS_CONSTANT;
    }

    private double getLongitude(XirgoData xirgoData) {
        return xirgoData.getLongitude() * GPS_CONSTANT;
    }

    private void processLocation(XirgoData xirgoData) {
        double latitude = getLatitude(xirgoData);
        double longitude = getLongitude(xirgoData);
        if (mCallBack != null) {
            mCallBack.onLocation(latitude, longitude);
        }
    }

    /**
     * Handles one UDR record. A non-empty, parsed record starts the sync if needed, resets the
     * live counter and is acknowledged by writing its sequence number; the write callback then
     * moves on to a live read. Empty or unparsable data goes straight to a live read and leaves
     * mRecordCount alone, which lets the completion check count up.
     */
    private void processUDR(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getValue() != null && characteristic.getValue().length > 0) {
            mRecordCount = 0;
            Log.d("XIRGO", "UDR Length: " + characteristic.getValue().length);
            XirgoData xirgoData = XirgoMessageParser.unpackAndParseMessage(characteristic.getValue());
            if (xirgoData != null) {
                if (!mUDSyncStared) {
                    mUDSyncStared = true;
                    if (mBatchData == null) {
                        mBatchData = new ArrayList<>();
                    }
                    ConnectionLog.i("XIRGO", "Unidentified Driver Log Sync Started");
                }
                // A record without a best time is acknowledged but not stored; a missing sequence
                // number defaults to 1 here, against 0 for stored records below.
                if (xirgoData.getSystemBesttime() == null) {
                    ConnectionLog.d("XIRGO", "System Best Time is null ");
                    ConnectionLog.d("XIRGO", " SequenceNumber: " + xirgoData.getSequenceNumber()
                            + " SeqNumber: " + xirgoData.getSeqNumber());
                    writeCharacteristic(gatt, getUDRAckCharahteristic(xirgoData.getSequenceNumber() != null ? xirgoData.getSequenceNumber().longValue() : 1L));
                    return;
                }
                Date eventDate = null;
                try {
                    // getDate renders the first best-time entry as a UTC string, which is parsed
                    // back into a Date; a ParseException is only printed.
                    eventDate = dateStringFormat.parse(getDate(xirgoData.getSystemBesttime()[0]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Missing values stay 0 in the batch record; speed and engine hours go through the
                // same converters as live data.
                double rpm = 0;
                if (xirgoData.getVbusObd2Rpm() != null) {
                    if (mEldApplication != null) {
                        mEldApplication.setmLastEngineTime(System.currentTimeMillis());
                    }
                    rpm = xirgoData.getVbusObd2Rpm();
                }
                double speed = 0;
                if (xirgoData.getVbusObd2Speed() != null) {
                    speed = getSpeed(xirgoData);
                }

                double engineHours = 0;
                if (xirgoData.getJbusEngineHours() != null) {
                    engineHours = getEngineHours(xirgoData);
                }

                double odometer = 0;
                odometer = getOdometer(xirgoData);

                String date = dateFormat.format(eventDate);
                String time = timeFormat.format(eventDate);

                // intValue truncates each numeric value toward zero, e.g. an odometer of 123.456
                // becomes 123 and a speed of 55.9 becomes 55.
                EldBatchData batchData = new EldBatchData(getLatitude(xirgoData), getLongitude(xirgoData),
                        date, time, Double.valueOf(odometer).intValue(),
                        Double.valueOf(rpm).intValue(),
                        Double.valueOf(engineHours).intValue(),
                        Double.valueOf(speed).intValue());
                ConnectionLog.i("XIRGO", "UDR-Data( RPM: " + rpm +
                        " Speed: " + speed +
                        " Odometer: " + odometer +
                        " Engine Hours: " + engineHours + " Time:" + time + "  Date: " + date + " Latitude: " +
                        getLatitude(xirgoData) + " Longitude: " + getLongitude(xirgoData) +
                        " SequenceNumber: " + xirgoData.getSequenceNumber() +
                        " SeqNumber: " + xirgoData.getSeqNumber() + " )");
                if (mCallBack != null) {
                    // Each record is reported on its own as it arrives and is also kept for the
                    // batch delivered when the sync ends.
                    mCallBack.newBatchFound(batchData);
                }
                if (mBatchData == null) {
                    mBatchData = new ArrayList<>();
                }
                mBatchData.add(batchData);
                Log.d("XIRGO", xirgoData.toString());
                writeCharacteristic(gatt, getUDRAckCharahteristic(xirgoData.getSequenceNumber() != null ? xirgoData.getSequenceNumber().longValue() : 0L));
            } else {
                readCharacteristic(gatt, getLiveRecordReadCharacteristic());
            }
        } else {
            readCharacteristic(gatt, getLiveRecordReadCharacteristic());
        }
    }

    /**
     * Deferred on mGattAction; the watchdog is armed only when the action actually runs, so the 30
     * s window starts with the GATT call itself.
     */
    private void readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic xirgoCharachteristic) {
        mGattAction.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("XIRGO", "readCharacteristic - BluetoothGattCharacteristic: " +
                        BtSmartUuid.getCharacteristicName(xirgoCharachteristic.getUuid().toString()));

                postConnectionCheck();
                gatt.readCharacteristic(xirgoCharachteristic);
            }
        }, GATT__ACTION_TIME_MILLIS);
    }

    /**
     * Same deferral and watchdog arming as readCharacteristic, applied to writes.
     */
    private void writeCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic xirgoCharachteristic) {
        mGattAction.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("XIRGO", "writeCharacteristic - BluetoothGattCharacteristic: " +
                        BtSmartUuid.getCharacteristicName(xirgoCharachteristic.getUuid().toString()));

                postConnectionCheck();
                gatt.writeCharacteristic(xirgoCharachteristic);
            }
        }, GATT__ACTION_TIME_MILLIS);
    }

    private void postConnectionCheck() {
        Log.d("XIRGO", "Post initiated with a delay");
        // The id is just the arming time, which is logged when the watchdog fires.
        mReviveCommunicationRunnable.setId(System.currentTimeMillis());
        mRWOpCompletionCheckHandler.postDelayed(mReviveCommunicationRunnable, TIME_TO_CHECK_MILLIS);
    }

    /**
     * Removes every pending watchdog post, including any left by earlier operations, and resets
     * the retry count, so only timeouts with no callback between them count toward MAX_RETRY.
     */
    private void cancelHandlerCallbacks() {
        Log.d("XIRGO", "Cancel Handler Callbacks");
        mRWOpCompletionCheckHandler.removeCallbacksAndMessages(null);
        mRetryCount = 0;
    }

    private String getDate(long v) {
        // Treats v as seconds since the epoch, e.g. 0 gives 01-01-1970 00:00:00 in UTC.
        Date date = new Date(v * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Watchdog that fires TIME_TO_CHECK_MILLIS after a GATT operation started if no read or write
     * callback arrived in between.
     */
    public class ConnectionCheckRunnable implements Runnable {
        private long id;

        public void setId(long id) {
            Log.d("XIRGO", "Id: " + id);
            this.id = id;
        }

        @Override
        public void run() {
            Log.d("XIRGO", "ConnectionCheckRunnable: " + id);
            // While the application reports Disconnected, the watchdog schedules nothing itself.
            if (mEldApplication.getConnectionState() == ConnectionState.Disconnected) {
                Log.d("XIRGO", "Cancelling mReviveCommunicationRunnable because device state is Disconnected");
            } else {
                mRetryCount++;
                Log.d("XIRGO", "mReviveCommunicationRunnable retry count: " + mRetryCount);
                // On the fourth consecutive timeout the link is disconnected; a live record read
                // is still scheduled afterwards.
                if (mRetryCount > MAX_RETRY && mGatt != null) {
                    Log.i("XIRGO", "Disconnect initiated after maximum retry");
                    mGatt.disconnect();
                }
                Log.d("XIRGO", "TimesUp!!!");
                Log.d("XIRGO", TimeUnit.MILLISECONDS.toSeconds(TIME_TO_CHECK_MILLIS) + " seconds without callback");
                Log.d("XIRGO", "Initiating chain of actions");
                // Restarts the chain from a live read, and that read arms the next watchdog.
                readCharacteristic(mGatt, getLiveRecordReadCharacteristic());
            }
        }
    }
}
