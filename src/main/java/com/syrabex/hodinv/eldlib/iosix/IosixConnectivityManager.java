/*
 * Drives a Bluetooth link to an ELD through the library's EldManager, connecting either by
 * scanning for the device id or directly by address, then routing each incoming broadcast by type.
 * Live data records mark the link connected and pass engine state, speed, odometer, engine hours,
 * VIN and location to the EldData callback. Buffer and cached records drive an
 * unidentified-driving sync: record requests go one at a time through a queue, and each cached
 * record is deleted after it is handled. Periodic cached records are collected into EldBatchData
 * with progress reports until the expected count or a fifth empty buffer ends the sync.
 * Connection-state callbacks, scan results and a 20-second check call the subclass's reconnect()
 * while isNeedToConnect stays true, and a firmware update pauses record requests and deletes until
 * its callback reports completion or an error.
 */
package com.syrabex.hodinv.eldlib.iosix;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iosix.eldblelib.EldBleConnectionStateChangeCallback;
import com.iosix.eldblelib.EldBleDataCallback;
import com.iosix.eldblelib.EldBleError;
import com.iosix.eldblelib.EldBleScanCallback;
import com.iosix.eldblelib.EldBroadcast;
import com.iosix.eldblelib.EldBroadcastTypes;
import com.iosix.eldblelib.EldBufferRecord;
import com.iosix.eldblelib.EldCachedDataRecord;
import com.iosix.eldblelib.EldCachedEngineoffRecord;
import com.iosix.eldblelib.EldCachedEngineonRecord;
import com.iosix.eldblelib.EldCachedPeriodicRecord;
import com.iosix.eldblelib.EldCachedPoweronRecord;
import com.iosix.eldblelib.EldDataRecord;
import com.iosix.eldblelib.EldEngineStates;
import com.iosix.eldblelib.EldFirmwareUpdateCallback;
import com.iosix.eldblelib.EldManager;
import com.iosix.eldblelib.EldScanObject;
import com.syrabex.hodinv.eldlib.BTGatt.GattServiceListener;
import com.syrabex.hodinv.eldlib.application.ConnectionState;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldBatchData;
import com.syrabex.hodinv.eldlib.application.EldData;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Subclasses supply reconnect(), which every retry path ends in; all sync and connection state
 * lives in the instance except the static sConnectionState.
 */
public abstract class IosixConnectivityManager {
    /**
     * Sequence numbers waiting to be requested; processQueue hands out one at a time.
     */
    private final ConcurrentLinkedQueue<Integer> mRequestQueue;
    private final EldManager mEldManager;
    /**
     * Address with the colons removed, compared against scan-result device ids and passed to the
     * id-based ConnectToEld.
     */
    private final String mBleDeviceId;
    private final EldApplication mEldApp;
    /**
     * Colon-separated form, as BluetoothAdapter.getRemoteDevice needs for the direct connect.
     */
    private final String mBleDeviceAddress;
    private final EldData mCallback;
    private final GattServiceListener mGattListener;
    private SimpleDateFormat dateStringFormat,
            dateFormat, timeFormat;
    /**
     * Cleared only by disconnectAndStopRetry; while false, both connect methods, scan results and
     * retries do nothing.
     */
    private boolean isNeedToConnect = true;
    private EldFirmwareUpdateCallback fwUpdateCallback;
    /**
     * Set by the state callback; mConnectCheckThread retries only if this is still false and the
     * state is not Connected.
     */
    private boolean mGotConnectionCallback = false;
    /**
     * While true, RequestRecord and deleteRecord return at once; the firmware callback clears it
     * on a completion or error notification.
     */
    private boolean mIsFirmwareUpdating = false;
    private static final CharSequence UPDATE_COMPLETED = "Update completed";
    private static final CharSequence ERROR = "Error";

    /**
     * -1 means unset; mTotalUDRecords is taken from the first buffer record of a sync and is the
     * progress denominator.
     */
    private int mTotalUDRecords = -1, mUDRecordsCount = -1;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One-slot lock for the request queue: true while a request is posted or after a failed
     * delete.
     */
    private boolean mQueueProcessing = false;

    private EldBufferRecord mBufferRecord;
    /**
     * Incremented on every RequestRecord; as a byte it wraps from 127 to -128.
     */
    private byte mTxSeqNo;
    private boolean mUnidentifiedStarted, mUDCompleted;
    /**
     * Counts empty buffer records (start and end 0) seen after the sync started; five of them end
     * the sync.
     */
    private int mZeroBuffer;
    private ArrayList<EldBatchData> mBatchData;

    public IosixConnectivityManager(EldData pEldData, EldApplication pEldApplication, String pBLEDeviceId, Application pAppContext, GattServiceListener pGattListener) {
        this.mCallback = pEldData;
        this.mEldApp = pEldApplication;
        this.mBleDeviceAddress = pBLEDeviceId;
        // For example, 01:23:45 becomes 012345, the form compared in onScanResult.
        this.mBleDeviceId = pBLEDeviceId.replaceAll(":", "");
        this.mGattListener = pGattListener;
        mEldManager = EldManager.GetEldManager(pAppContext, "123456789A");
        // These formats use the default time zone, so parsing a UTC-formatted string and
        // reformatting it keeps the UTC clock fields in the date and time strings.
        dateStringFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        mRequestQueue = new ConcurrentLinkedQueue<>();
        // Built here so the callback exists before updateFirmware can pass it to StartUpdate.
        initFwUpdateCallback();
    }

    public void connectToDeviceWithoutScan() {

        if (!isNeedToConnect) {
            return;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException when the address is not in
        // colon-separated form.
        BluetoothDevice iosixDevice = mBluetoothAdapter.getRemoteDevice(mBleDeviceAddress);

        ConnectionLog.d("IOSIX", "Device found - connecting to iosix");
        mGotConnectionCallback = false;
        // Resets the sync flags so each new connection can start a fresh unidentified sync.
        initUDValues();

        mEldManager.ConnectToEld(bleDataCallback, EnumSet.of(EldBroadcastTypes.ELD_BUFFER_RECORD,
                EldBroadcastTypes.ELD_CACHED_RECORD, EldBroadcastTypes.ELD_DATA_RECORD), bleConnectionStateChangeCallback, iosixDevice);
        // Posts are never removed, so every connect attempt schedules its own check 20000 ms
        // later.
        mHandler.postDelayed(mConnectCheckThread, 20000);
    }

    private void connectToDevice() {
        if (!isNeedToConnect) {
            return;
        }

        ConnectionLog.d("IOSIX", "Device found - connecting to iosix");
        mGotConnectionCallback = false;
        initUDValues();

        mEldManager.ConnectToEld(bleDataCallback, EnumSet.of(EldBroadcastTypes.ELD_BUFFER_RECORD,
                EldBroadcastTypes.ELD_CACHED_RECORD, EldBroadcastTypes.ELD_DATA_RECORD), bleConnectionStateChangeCallback, mBleDeviceId);
        mHandler.postDelayed(mConnectCheckThread, 20000);
    }

    private void initUDValues() {
        mUnidentifiedStarted = false;
        mZeroBuffer = 0;
        mUDCompleted = false;
    }

    /**
     * Runs on every live data record, so data arriving before a connected state callback still
     * marks the link connected; it reads mEldApp's state but writes the static sConnectionState.
     */
    private void updateStatusIfneeded() {
        if (mEldApp.getConnectionState() != ConnectionState.Connected) {
            sConnectionState = ConnectionState.Connected;
            mGattListener.onConnected();
        }
    }

    private void onNewDataRecieved(final EldDataRecord eldData) {
        // All four timestamps get the same instant because one data record carries all four
        // values.
        long time = System.currentTimeMillis();
        mEldApp.setmLastMessageTime(time);
        mEldApp.setmLastSpeedTime(time);
        mEldApp.setmLastOdometerTime(time);
        mEldApp.setmLastEngineHoursTime(time);
        mCallback.onEngine(eldData.getEngineState() == EldEngineStates.ENGINE_ON);
        mCallback.onVelocity(eldData.getSpeed());
        mCallback.onOdometer(eldData.getOdometer());
        mCallback.onEngineHours(eldData.getEngineHours());
        mCallback.onVIN(eldData.getVin());
        mCallback.onLocation(
                eldData.getLatitude(),
                eldData.getLongitude(),
                getDirectionFromHeadingData(eldData.getCourse())
        );
        ConnectionLog.d("IOSIX", "EngineData( RPM: " + eldData.getEngineState() + " Speed: " + eldData.getSpeed() + " Odometer: " + eldData.getOdometer() + " Engine Hours: " + eldData.getEngineHours() + " )");
    }

    /**
     * For each entry matching mBleDeviceId, connectToDevice is called; with no match or a null
     * list, a link not yet Connected is reported disconnected and retried.
     */
    private EldBleScanCallback getScanCallback() {
        EldBleScanCallback scanCallback = new EldBleScanCallback() {
            @Override
            public void onScanResult(ArrayList scanObjects) {
                boolean iosixDeviceInList = false;

                if (!isNeedToConnect) {
                    return;
                }

                if (scanObjects != null) {
                    for (EldScanObject scanObject : (ArrayList<EldScanObject>) scanObjects) {
                        if (scanObject.getDeviceId().equals(mBleDeviceId)) {
                            iosixDeviceInList = true;
                            connectToDevice();

                        }
                    }
                    if (!iosixDeviceInList) {
                        ConnectionLog.d("IOSIX", "Device not found in list");
                        if (sConnectionState != ConnectionState.Connected) {
                            mGattListener.onDisconnect();
                            retryConnection();
                        } else {
                            ConnectionLog.d("IOSIX", "Connected State: skipping reconnection");
                        }
                    }
                } else {
                    ConnectionLog.d("IOSIX", "No devices found");
                    if (sConnectionState != ConnectionState.Connected) {
                        mGattListener.onDisconnect();
                        retryConnection();
                    } else {
                        ConnectionLog.d("IOSIX", "Connected State: skipping reconnection");
                    }
                }
            }
        };

        return scanCallback;
    }

    private Runnable mConnectCheckThread = new Runnable() {
        @Override
        public void run() {
            ConnectionLog.d("IOSIX", "Got call on runnable");
            // Both checks are needed: a late callback or an already connected link must not
            // trigger a second connect.
            if (!mGotConnectionCallback && sConnectionState != ConnectionState.Connected) {
                retryConnection();
            }
        }
    };

    /**
     * Entry point for the id-based connect; an exception from ScanForElds is only logged and
     * schedules no retry.
     */
    public void startConnection() {
        ConnectionLog.d("IOSIX", "Starting Scanning");

        try {
            mEldManager.ScanForElds(getScanCallback());
        } catch (Exception e) {
            ConnectionLog.e(IosixConnectivityManager.class.getSimpleName(), "Unable to trigger ScanForElds: " + e.getMessage());
        }
    }

    public void disconnect() {
        mEldManager.DisconnectEld();
    }

    private void retryConnection() {
        if (isNeedToConnect) {
            reconnect();
        }
    }

    /**
     * The flag is cleared first so the disconnected callback that follows does not call
     * retryConnection.
     */
    public void disconnectAndStopRetry() {
        isNeedToConnect = false;
        disconnect();
        sConnectionState = ConnectionState.Disconnected;
    }

    /**
     * Calling processQueue after each broadcast releases the queue lock when the queue has
     * emptied; a non-empty queue waits until a delete succeeds.
     */
    private EldBleDataCallback bleDataCallback = new EldBleDataCallback() {
        @Override
        public void OnDataRecord(final EldBroadcast pBroadcast, final EldBroadcastTypes pType) {
            Log.v("IOSIX", pBroadcast.getBroadcastString());
            ConnectionLog.d("IOSIX", pBroadcast.getBroadcastString());

            switch (pType) {
                case ELD_BUFFER_RECORD:
                    processBufferRecord(pBroadcast, pType);
                    processQueue();
                    break;
                case ELD_CACHED_RECORD:
                    processCache(pBroadcast);
                    processQueue();
                    break;
                case ELD_DATA_RECORD:
                    updateStatusIfneeded();
                    onNewDataRecieved((EldDataRecord) pBroadcast);
                    processQueue();
                    break;

            }

        }
    };

    /**
     * The buffer record gives the device's stored range; with start 10 and end 40, mTotalUDRecords
     * becomes 30. After the sync completes the record is no longer replaced, so the request uses
     * the last buffer record seen before completion.
     */
    private void processBufferRecord(EldBroadcast pBroadcast, EldBroadcastTypes pType) {
        if (!mUDCompleted) {
            mBufferRecord = (EldBufferRecord) pBroadcast;

            if (mTotalUDRecords == -1) { //initialize ud length one time
                mTotalUDRecords = mBufferRecord.getEndSeqNo() - mBufferRecord.getStartSeqNo();
            }

            // the fifth empty buffer after the sync started ends the unidentified sync
            if (mUnidentifiedStarted && mBufferRecord.getStartSeqNo() == 0 && mBufferRecord.getEndSeqNo() == 0) {
                // The counter goes back to 0 only in initUDValues and processBatchData.
                ++mZeroBuffer;
                if (mZeroBuffer == 5) {
                    processBatchData();
                }
            }
        }

        // Every buffer record triggers a request for its start sequence number.
        RequestRecord(mBufferRecord.getStartSeqNo());
    }

    /**
     * Reports the collected list and the total, then gives this class a new list; mUDCompleted
     * blocks further collection until initUDValues runs on the next connect.
     */
    private void processBatchData() {
        mCallback.onProgress(100);
        mCallback.onUnIdentifiedLogCompleted(mBatchData, mTotalUDRecords, false);
        mBatchData = new ArrayList<>();
        mTotalUDRecords = -1;
        mUnidentifiedStarted = false;
        mZeroBuffer = 0;
        mUDCompleted = true;
    }

    private void RequestRecord(int seqNo) {

        if (mIsFirmwareUpdating) return;

        // Numbers outside the current buffer range are ignored; with start 10 and end 40, 41 is
        // dropped.
        if (seqNo < mBufferRecord.getStartSeqNo()) {
            return;
        }
        if (seqNo > mBufferRecord.getEndSeqNo()) {
            return;
        }
        byte[] cmdBytes = String.format(Locale.getDefault(), "REQUEST,%d\r\n", seqNo).getBytes();

        byte[] toRecord = new byte[cmdBytes.length + 1];
        int pos = 0;
        toRecord[pos] = mTxSeqNo++;
        pos++;
        System.arraycopy(cmdBytes, 0, toRecord, pos, cmdBytes.length);
        pos = pos + cmdBytes.length;

        mRequestQueue.add(seqNo);
        processQueue();
    }

    /**
     * Every cached record is deleted whatever its type, and only periodic records feed the
     * unidentified logs.
     */
    private void processCache(EldBroadcast pBroadcast) {
        EldCachedDataRecord cacheData = (EldCachedDataRecord) pBroadcast;
        if (cacheData instanceof EldCachedPoweronRecord) {
            deleteRecord(cacheData.getSeqNum());
        } else if (cacheData instanceof EldCachedPeriodicRecord) {
            EldCachedPeriodicRecord periodicRecord = (EldCachedPeriodicRecord) cacheData;
            // The record is collected before its delete is scheduled.
            prepareUDLogs(periodicRecord);
            deleteRecord(periodicRecord.getSeqNum());
        } else if (cacheData instanceof EldCachedEngineoffRecord) {
            deleteRecord(cacheData.getSeqNum());
        } else if (cacheData instanceof EldCachedEngineonRecord) {
            deleteRecord(cacheData.getSeqNum());
        } else {
            ConnectionLog.d("IOSIX", "Delete EldCachedDataRecord seqNum: " + cacheData.getSeqNum() + " recType: " + cacheData.getRecType());
            deleteRecord(cacheData.getSeqNum());
        }
    }

    private void prepareUDLogs(EldCachedPeriodicRecord pCachedData) {
        Log.i("IOSIX", "Prepare UD Logs--> " + pCachedData.toString());
        // After completion, periodic records are still deleted by processCache but no longer
        // collected.
        if (mUDCompleted) {
            return;
        }

        // The first periodic record of a sync signals the start, even if its timestamp is then
        // rejected below.
        if (!mUnidentifiedStarted) {
            mUnidentifiedStarted = true;
            mCallback.onUnIdentifiedSyncStarted();
        }

        // Records with unix time under 10000000 are dropped without counting toward progress or
        // completion.
        if (pCachedData.getUnixTime() < 10000000) {
            return;
        }

        Date buffDate = null;
        try {
            // Round trip: seconds go to a UTC string, which is parsed back into a Date for the
            // separate date and time strings.
            buffDate = dateStringFormat.parse(getTimeStampFromByte(pCachedData.getUnixTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String date = dateFormat.format(buffDate);
        String time = timeFormat.format(buffDate);

        // Double.intValue truncates toward zero, so an odometer of 1234.9 is stored as 1234.
        EldBatchData data = new EldBatchData(
                pCachedData.getLatitude(),
                pCachedData.getLongitude(),
                date,
                time,
                Double.valueOf(pCachedData.getOdometer()).intValue(),
                Double.valueOf(pCachedData.getRpm()).intValue(),
                Double.valueOf(pCachedData.getEngineHours()).intValue(),
                Double.valueOf(pCachedData.getSpeed()).intValue());

        // Each batch is reported as it arrives and is also kept for the list passed at completion.
        mCallback.newBatchFound(data);

        if (mBatchData == null) {
            mBatchData = new ArrayList<>();
        }

        mBatchData.add(data);

        // Integer percentage, e.g. 15 of 30 gives 50; the guard skips the division while the total
        // is 0 or -1.
        if (mTotalUDRecords > 0) {
            int percentage = mBatchData.size() * 100 / mTotalUDRecords;
            Log.v("IOSIX", "UD Progerss --> " + percentage);
            mCallback.onProgress(percentage);
        }

        // The list holds at least one entry here, so a total of 0 or -1 never matches and only the
        // fifth empty buffer ends that sync.
        if (mBatchData.size() == mTotalUDRecords) {
            processBatchData();
        }

        Log.i("IOSIX", "mUnidentifiedStarted --> " + mUnidentifiedStarted);
    }

    /**
     * Rounds to the nearest quarter: 44 gives N, 45 gives E, 350 rounds to 4, which wraps to N;
     * negative headings give an empty string.
     */
    private String getDirectionFromHeadingData(int heading) {
        if (heading < 0) return "";

        String[] directionAbbreviations = {"N", "E", "S", "W"};
        int i = Math.round(heading / 90f) % 4;
        return directionAbbreviations[i];
    }

    /**
     * Formats unix seconds in UTC, e.g. 0 gives 01-01-1970 00:00:00.
     */
    public String getTimeStampFromByte(long pValue) {

        Date date1 = new Date(pValue * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone reference for formatting

        String formattedDate = sdf2.format(date1);

        return formattedDate;
    }

    /**
     * Static, so every instance shares it; written by state callbacks, updateStatusIfneeded and
     * disconnectAndStopRetry.
     */
    public static ConnectionState sConnectionState = ConnectionState.Disconnected;
    private EldBleConnectionStateChangeCallback bleConnectionStateChangeCallback = new EldBleConnectionStateChangeCallback() {
        @Override
        public void onConnectionStateChange(int newState) {
            mGotConnectionCallback = true;
            switch (newState) {
                case 0:
                    ConnectionLog.d("IOSIX", "State disconnected");
                    mGattListener.onDisconnect();
                    sConnectionState = ConnectionState.Disconnected;

                    if (isNeedToConnect) {
                        retryConnection();
                    }
                    break;
                case 1:
                    ConnectionLog.d("IOSIX", "State connecting..");
                    mGattListener.onConnecting();
                    break;
                case 2:
                    ConnectionLog.d("IOSIX", "State connected");
                    mGattListener.onConnected();
                    sConnectionState = ConnectionState.Connected;

                    break;
                case 3:
                default:
                    // Code 3 and unknown codes clear the flag again so the 20 s check can still
                    // retry.
                    mGotConnectionCallback = false;
                    ConnectionLog.d("IOSIX", "State code:" + newState);
            }
        }
    };

    /**
     * The delete runs 500 ms later on the main looper; success releases the queue lock and sends
     * the next request, failure keeps the lock held so queued requests wait.
     */
    private void deleteRecord(final int nextRecord) {
        if (mIsFirmwareUpdating) return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mEldManager.DeleteRecord(nextRecord, nextRecord) == EldBleError.SUCCESS) {
                    mQueueProcessing = false;
                    processQueue();
                } else {
                    mQueueProcessing = true;
                }
            }
        }, 500);
    }

    /**
     * At most one request is posted at a time, each 500 ms after being taken; only an empty queue
     * or a successful delete releases the lock.
     */
    private void processQueue() {
        if (mRequestQueue.size() <= 0) {
            mQueueProcessing = false;
            return;
        }

        if (mQueueProcessing) {
            return;
        }
        mQueueProcessing = true;

        final int seqNo = mRequestQueue.poll();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEldManager.RequestRecord(seqNo);
            }
        }, 500);
    }

    private void initFwUpdateCallback() {
        // Each notification is forwarded to the broadcast singleton; text containing "Update
        // completed" or "Error" ends the update state.
        fwUpdateCallback = new EldFirmwareUpdateCallback() {
            @Override
            public void onUpdateNotification(String notification) {
                super.onUpdateNotification(notification);
                IosixFirmwareUpdateStatusBroadCast.getmInstance().updateStatus(notification);

                if (notification.contains(UPDATE_COMPLETED)) {
                    mIsFirmwareUpdating = false;
                } else if (notification.contains(ERROR)) {
                    mIsFirmwareUpdating = false;
                }
            }
        };
    }

    public void updateFirmware(String filePath) {
        ConnectionLog.d("IOSIX", "updating firmware update");
        // The flag is set before StartUpdate so record requests and deletes stop for the whole
        // update.
        mIsFirmwareUpdating = true;
        mEldManager.StartUpdate(fwUpdateCallback, filePath);
    }

    /**
     * Reached only through retryConnection, which calls it only while isNeedToConnect is true.
     */
    public abstract void reconnect();
}
