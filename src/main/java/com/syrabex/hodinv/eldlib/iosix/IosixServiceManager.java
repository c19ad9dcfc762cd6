/*
 * Turns a Bluetooth LE link to an ELD device into callbacks and request/delete commands.
 * onServicesDiscovered picks the notify characteristic, which is also used for writes.
 * processASCIIData rebuilds CRLF-terminated text lines from notification packets and sends each
 * line by its prefix. Live "Data:" lines become engine, speed, odometer, hours and location
 * callbacks. "Buffer:" lines start requests for stored records, and each stored "Record:" is
 * parsed, deleted on the device and, for periodic or motion types, gathered into
 * unidentified-driving batches until the expected count or five empty buffers end the sync.
 */
package com.syrabex.hodinv.eldlib.iosix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldBatchData;
import com.syrabex.hodinv.eldlib.application.EldData;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class IosixServiceManager {
    private EldApplication mEldApplication;
    /**
     * Holds received text that has no CRLF yet; it carries across calls until a full line arrives.
     */
    private String mPartialString = "";
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    private EldBufferRecord mBufferRecord;
    private int mNextRecord;
    private EldData mCallback;
    private boolean mIsBufferProcessing = false;
    private Handler mHandler = new Handler();
    private String fullRecord;
    private BluetoothGatt mBluetoothGatt;
    private ArrayList<EldCachedPoweronRecord> mPowerRecordList = new ArrayList<>();
    private ArrayList<EldCachedPeriodicRecord> mPeriodicRecordList = new ArrayList<>();
    private ArrayList<EldCachedEngineoffRecord> mEnginOffRecordList = new ArrayList<>();
    private ArrayList<EldCachedEngineonRecord> mEnginOnRecordList = new ArrayList<>();
    private ArrayList<EldCachedPeriodicRecord> mMotionStartRecordList = new ArrayList<>();
    private ArrayList<EldCachedPeriodicRecord> mMotionEndRecordList = new ArrayList<>();
    private ArrayList<EldBatchData> mBatchData;
    /**
     * -1 means the expected count of unidentified-driving records is not yet known; the first
     * buffer line after a reset sets it.
     */
    private int mTotalUDRecords = -1;
    private int mUDRecordsCount = -1;
    /**
     * Prefixed to every outgoing command; as a byte it wraps from 127 to -128.
     */
    private byte mTxSeqNo = 0;
    private boolean mUnidentifiedStarted;
    private boolean mUDCompleted;
    /**
     * Counts buffer lines reporting start and end sequence 0 after the unidentified sync has
     * started; the fifth one ends the sync.
     */
    private int mZeroBuffer;
    private SimpleDateFormat dateStringFormat, dateFormat, timeFormat;

    /**
     * The date formats use the default locale and time zone, unlike the UTC formatter in
     * getTimeStampFromByte.
     */
    public IosixServiceManager(Context context, EldData callback, EldApplication application) {
        this.mCallback = callback;
        this.mEldApplication = application;
        dateStringFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * Resets the unidentified-sync flags before subscribing, so that a new connection can run a
     * new sync after an earlier one completed.
     */
    public void retrieveServices(BluetoothGatt bluetoothGatt) {
        mBluetoothGatt = bluetoothGatt;
        mUnidentifiedStarted = false;
        mZeroBuffer = 0;
        mUDCompleted = false;
        onServicesDiscovered(bluetoothGatt);
    }

    public void onServicesDiscovered(BluetoothGatt bluetoothGatt) {
        mPartialString = "";
        mBluetoothGatt = bluetoothGatt;
        List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        Iterator<BluetoothGattService> iterator = gattServices.iterator();

        if (gattServices != null && gattServices.isEmpty()) {
            ConnectionLog.d("IOSIX", "No Services Retrieved ");
        }

        // Every characteristic with the NOTIFY property is subscribed, and mWriteCharacteristic
        // ends up as the last such one found, which then carries the REQUEST and DELETE commands.
        while (iterator.hasNext()) {
            // run through all services
            for (BluetoothGattCharacteristic characteristic : iterator.next().getCharacteristics()) {
                // get write characteristic
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                        == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    mWriteCharacteristic = characteristic;
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        bluetoothGatt.setCharacteristicNotification(characteristic, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        Boolean status = bluetoothGatt.writeDescriptor(descriptor);

                        // A failed descriptor write is retried once, right away, and the second
                        // result is not checked.
                        if (!status) {
                            bluetoothGatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
    }

    public void processASCIIData(byte[] packet) {
        // The first byte of each packet is dropped, in line with the sequence byte that outgoing
        // commands put in front of their text.
        byte[] byteBuffer = Arrays.copyOfRange(packet, 1, packet.length);
        String ascii = new String(byteBuffer);
        mPartialString += ascii;

        // Each call handles at most one complete line: text up to and including the first CRLF
        // becomes fullRecord, and any later text stays in mPartialString for the next call.
        if (mPartialString.contains("\r\n")) {
            fullRecord = mPartialString.substring(0, mPartialString.indexOf("\r\n") + 2);

            try {
                mPartialString = mPartialString.substring(mPartialString.indexOf("\r\n") + 2);
            } catch (Exception ex) {
                mPartialString = "";
            }

            EldBroadcastTypes types = IdentifyBroadcastType(fullRecord);

            switch (types) {

                case ELD_BUFFER_RECORD:
                    if (!mUDCompleted) {
                        mBufferRecord = new EldBufferRecord(fullRecord);

                        // The expected record count is end minus start; for example, start 5 and
                        // end 25 give 20. It is kept until processBatchData resets it to -1.
                        if (mTotalUDRecords == -1)
                            mTotalUDRecords = mBufferRecord.getEndSeqNo() - mBufferRecord.getStartSeqNo();
                        // Empty buffers count only once the sync has started, that is, after the
                        // first periodic or motion record arrived.
                        if (mUnidentifiedStarted && mBufferRecord.getStartSeqNo() == 0 && mBufferRecord.getEndSeqNo() == 0) {
                            mZeroBuffer++;
                            if (mZeroBuffer == 5) {
                                processBatchData();
                            }
                        }
                    }
                    // The request for the buffer's first stored record is sent even after the sync
                    // has completed, so stored records still get fetched and deleted.
                    RequestRecord(mBufferRecord.getStartSeqNo());

                    break;

                case ELD_DATA_RECORD:
                    processData(fullRecord);

                    break;

                case ELD_CACHED_RECORD:
                    processCache(fullRecord);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Matching is by prefix at index 0, so a line that has the marker only later in the text is
     * ELD_UNKNOWN and is ignored.
     */
    private EldBroadcastTypes IdentifyBroadcastType(String entry) {

        if (entry.indexOf("Data: ") == 0) {
            // its engine info
            return EldBroadcastTypes.ELD_DATA_RECORD;

        } else if (entry.indexOf("Buffer: ") == 0) {
            //its buffer response
            return EldBroadcastTypes.ELD_BUFFER_RECORD;

        } else if (entry.indexOf("Record: ") == 0) {
            // its all the cached recordas
            return EldBroadcastTypes.ELD_CACHED_RECORD;

        } else {
            return EldBroadcastTypes.ELD_UNKNOWN;
        }
    }

    private void processData(String entry) {
        // Fields used are 1 VIN, 2 RPM, 3 speed, 4 odometer, 6 engine hours, 11 latitude and 12
        // longitude; at least 13 fields are needed to reach index 12.
        String arr[] = entry.split(",");

        if (arr.length < 13) {
            ConnectionLog.d("IOSIX", "incomplete data record, fields: " + arr.length);
            return;
        }

        // update last data timestamp
        mEldApplication.setmLastMessageTime(System.currentTimeMillis());
        mCallback.onVIN(arr[1]);
        // Empty fields become "0.0" so parsing succeeds; an empty speed, odometer or hours field
        // also leaves that field's freshness timestamp unchanged.
        if ("".equalsIgnoreCase(arr[2])) {
            arr[2] = "0.0";
        }
        if ("".equalsIgnoreCase(arr[3])) {
            arr[3] = "0.0";
        } else {
            // update speed timestamp
            mEldApplication.setmLastSpeedTime(System.currentTimeMillis());
        }
        if ("".equalsIgnoreCase(arr[4])) {
            arr[4] = "0.0";
        } else {
            // update odometer timestamp
            mEldApplication.setmLastOdometerTime(System.currentTimeMillis());
        }
        if ("".equalsIgnoreCase(arr[6])) {
            arr[6] = "0.0";
        } else {
            // update engine hours timestamp
            mEldApplication.setmLastEngineHoursTime(System.currentTimeMillis());
        }
        // Latitude and longitude stay 0 if they fail to parse. The trailing CRLF on field 12 does
        // no harm, since Double.parseDouble trims surrounding whitespace.
        double lat = 0, lon = 0;
        try {
            lat = Double.parseDouble(arr[11]);
        } catch (NumberFormatException e) {

        }
        try {
            lon = Double.parseDouble(arr[12]);
        } catch (NumberFormatException e) {

        }
        try {
            // The engine counts as running only when RPM is above zero; "0.0" reports it as off.
            mCallback.onEngine(Double.parseDouble(arr[2]) > 0);
        } catch (NumberFormatException e) {
            ConnectionLog.d("IOSIX", "error while parsing double, " + arr[2]);
        }
        try {
            mCallback.onVelocity(Double.parseDouble(arr[3]));
        } catch (NumberFormatException e) {
            ConnectionLog.d("IOSIX", "error while parsing double, " + arr[3]);
        }
        try {
            mCallback.onOdometer(Double.parseDouble(arr[4]));
        } catch (NumberFormatException e) {
            ConnectionLog.d("IOSIX", "error while parsing double, " + arr[4]);
        }
        try {
            mCallback.onEngineHours(Double.parseDouble(arr[6]));
        } catch (NumberFormatException e) {
            ConnectionLog.d("IOSIX", "error while parsing double, " + arr[6]);
        }

        mCallback.onLocation(lat, lon);

        ConnectionLog.d("IOSIX", "RPM--> " + arr[2] + " Speed--> " + arr[3] + " Odometer--> " + arr[4] + " Engine Hours--> " + arr[6]);
    }

    private void RequestRecord(final int record) {
        // Requests outside the range of the current buffer record are dropped; this also ends a
        // retry chain if a newer buffer line has moved the range.
        if (record < mBufferRecord.getStartSeqNo() || record > mBufferRecord.getEndSeqNo()) {
            return;

        } else {
            // Wire format: one sequence byte, then the ASCII text "REQUEST,<n>" and CRLF.
            String requestRecord = String.format(Locale.getDefault(), "REQUEST,%d\r\n", record);
            byte[] bytes = requestRecord.getBytes();
            byte[] msg = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, msg, 1, bytes.length);
            // The sequence number is taken before the write, so each retry of the same record goes
            // out with a new sequence byte.
            msg[0] = mTxSeqNo++; //set sequence byte

            if (mBluetoothGatt != null) {
                mWriteCharacteristic.setValue(msg);
                Boolean executionStatus = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);

                // mNextRecord is set only after the write is accepted; a rejected write is tried
                // again every 500 ms on the handler's thread.
                if (executionStatus) {
                    mNextRecord = record + 1;
                } else {
                    // retry the request later
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RequestRecord(record);
                        }
                    }, 500);
                }
            }
        }
    }

    private void processCache(String entry) {
        // Removes every "Record: " marker, leaving the type name at the start for the prefix
        // checks below.
        entry = entry.replace("Record: ", "");

        if (entry.indexOf(CacheRecordType.POWER_ON.toString()) == 0) {
            // its power on type
            EldCachedPoweronRecord eldCachedPoweronRecord = new EldCachedPoweronRecord(entry);
            // Power-on, engine-on and engine-off records are parsed and then deleted on the device
            // without being passed on. Only periodic and motion records reach prepareUDLogs.
            deleteRecord(eldCachedPoweronRecord.getSeqNum());

        } else if (entry.indexOf(CacheRecordType.PERIODIC.toString()) == 0) {
            //its a periodic parameters
            EldCachedPeriodicRecord eldCachedPeriodicRecord = new EldCachedPeriodicRecord(entry);

            prepareUDLogs(eldCachedPeriodicRecord);
            deleteRecord(eldCachedPeriodicRecord.getSeqNum());

        } else if (entry.indexOf(CacheRecordType.ENGINE_OFF.toString()) == 0) {
            //its a engine off
            EldCachedEngineoffRecord eldCachedEngineoffRecord = new EldCachedEngineoffRecord(entry);

            deleteRecord(eldCachedEngineoffRecord.getSeqNum());

        } else if (entry.indexOf(CacheRecordType.ENGINE_ON.toString()) == 0) {
            //its a engine on
            EldCachedEngineonRecord eldCachedEngineonRecord = new EldCachedEngineonRecord(entry);

            deleteRecord(eldCachedEngineonRecord.getSeqNum());

        } else if (entry.indexOf(CacheRecordType.MOTION_START.toString()) == 0) {
            //its motion start
            EldCachedPeriodicRecord eldCachedPeriodicRecord = new EldCachedPeriodicRecord(entry);
            Log.i("IOSIX", "mUnidentifiedStarted --> " + mUnidentifiedStarted);
            prepareUDLogs(eldCachedPeriodicRecord);
            deleteRecord(eldCachedPeriodicRecord.getSeqNum());
        } else if (entry.indexOf(CacheRecordType.MOTION_STOP.toString()) == 0) {
            // its motion stop
            EldCachedPeriodicRecord eldCachedPeriodicRecord = new EldCachedPeriodicRecord(entry);
            prepareUDLogs(eldCachedPeriodicRecord);
            deleteRecord(eldCachedPeriodicRecord.getSeqNum());
        }
    }

    /**
     * Sends "DELETE,<n>" with the same sequence-byte framing as RequestRecord. Unlike that method,
     * it has no range check and no null check on mBluetoothGatt.
     */
    private void deleteRecord(final int rec) {
        String deleteRecord = String.format(Locale.getDefault(), "DELETE,%d\r\n", rec);
        byte[] bytes = deleteRecord.getBytes();
        byte[] msg = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, msg, 1, bytes.length);
        msg[0] = mTxSeqNo++; //set sequence byte

        mWriteCharacteristic.setValue(msg);
        Boolean executionStatus = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);

        if (executionStatus) {
            //do nothing;
        } else {
            // Retries every 500 ms, each time with a new sequence byte, until the device accepts
            // the write.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteRecord(rec);
                }
            }, 500);
        }
    }

    private void allUdRecordsRecieved() {
        Log.d("IOSIX", "RecordProcessing Complete");
    }

    private void prepareUDLogs(EldCachedPeriodicRecord eldCachedPeriodicRecord) {
        Log.i("IOSIX", "Prepare UD Logs--> " + eldCachedPeriodicRecord.toString());
        // Once a sync has completed, records are still deleted by the caller but no longer
        // collected, until retrieveServices clears mUDCompleted.
        if (mUDCompleted)
            return;
        if (!mUnidentifiedStarted) {
            mUnidentifiedStarted = true;
            mCallback.onUnIdentifiedSyncStarted();
        }
        // Records whose timestamp is below 10000000 start the sync but are not added to the batch
        // and do not count toward progress.
        if (eldCachedPeriodicRecord.getTimestamp() < 10000000)
            return;

        Date date = null;

        try {
            // The seconds timestamp is formatted in UTC and then parsed back in the default time
            // zone. The date and time strings built below therefore show the UTC clock values,
            // whatever the device's time zone is.
            date = dateStringFormat.parse(getTimeStampFromByte(eldCachedPeriodicRecord.getTimestamp()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String DateString = dateFormat.format(date);
        String TimString = timeFormat.format(date);

        // Odometer, RPM, engine hours and speed are cut to whole numbers by intValue, so 12.9
        // becomes 12.
        EldBatchData eldBatchData = new EldBatchData(eldCachedPeriodicRecord.getLatitude(), eldCachedPeriodicRecord.getLongitude(),
                DateString, TimString, Double.valueOf(eldCachedPeriodicRecord.getOdometer()).intValue(),
                Double.valueOf(eldCachedPeriodicRecord.getRpm()).intValue(), Double.valueOf(eldCachedPeriodicRecord.getEngineHours()).intValue(),
                (Double.valueOf(eldCachedPeriodicRecord.getSpeed())).intValue());
        mCallback.newBatchFound(eldBatchData);

        if (mBatchData == null)
            mBatchData = new ArrayList<>();

        mBatchData.add(eldBatchData);

        if (mTotalUDRecords > 0) {
            // Integer percentage; for example, 5 of 20 expected records gives 500 / 20 = 25.
            int progress = (mBatchData.size() * 100) / mTotalUDRecords;
            mCallback.onProgress(progress);
        }

        // The sync ends when the collected count equals the expected count; otherwise it ends only
        // through the five-empty-buffer path.
        if (mBatchData.size() == mTotalUDRecords) {
            processBatchData();
        }
    }

    public String getTimeStampFromByte(long timestamp) {
        String utcTimeStamp = "";
        // The timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects.
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcTimeStamp = sdf.format(date);

        return utcTimeStamp;
    }

    /**
     * Ends the unidentified sync. It reports 100% progress, hands the collected list and expected
     * count to the callback, and then puts in a new list, so the callback keeps the old one. It
     * also resets the count and flags and sets mUDCompleted to block more collection.
     */
    private void processBatchData() {
        Log.i("IOSIX", "Processing Batch data");
        mCallback.onProgress(100);

        mCallback.onUnIdentifiedLogCompleted(mBatchData, mTotalUDRecords, false);

        mBatchData = new ArrayList<>();
        mTotalUDRecords = -1;
        mUnidentifiedStarted = false;
        mZeroBuffer = 0;
        mUDCompleted = true;
    }
}
