/*
 * Parses binary messages received from an LMU device over BLE, answers them with acknowledgements,
 * and turns location and vehicle reports into callbacks. processLmuMessage is the entry point: it
 * resets a shared byte cursor, checks the outer header in processRAIHeader and sends the acks that
 * header calls for. For data notifications it then walks the options header, message header and
 * message content, and each step reads at byteIndex and advances it. Parsed values land in a fresh
 * LmuData per message. Reports for the configured driver go straight to the EldData callback as
 * live readings, while other acknowledged reports are collected as unidentified batch records
 * until event code 220 flushes them.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

import android.app.Application;
import android.util.Log;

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
import java.util.TimeZone;

public class LmuMessageParser {

    /**
     * Records collected by processUDMessage since the last flush. The list is created on first use
     * and replaced with a new one by processBatchData once the callback has received it.
     */
    private ArrayList<EldBatchData> mBatchData;
    /**
     * Receiver of every parsed reading and sync event. When it is null, as with the no-argument
     * constructor, parsing still runs but nothing is reported.
     */
    private EldData mCallBack;
    /**
     * LmuData for the message being processed. It is replaced at the start of each
     * processLmuMessage call, so getLmuData returns the latest message's values.
     */
    private LmuData lmuData;
    /**
     * Driver id that a non-historic report must carry to count as a live reading. It is also the
     * value sent in the driver-id write request.
     */
    private long mDriverId;

    /**
     * These timestamps only feed the interval figures in log lines. lastMessageTime starts at
     * construction; the ack and unack times start at 0, so their first logged interval is measured
     * from the epoch.
     */
    private long lastMessageTime;
    private long lastAckMessageTime;
    private long lastUnackMessageTime;
    /**
     * Read cursor into the current message, shared by every parse step. Each step reads relative
     * to it and advances it, so the steps must run in wire order. Because it is static, all
     * instances share it; processLmuMessage sets it to 0 before parsing, after a malformed payload
     * and at the end.
     */
    private static int byteIndex;
    private EldApplication mEldApplication;
    private Application mContext;
    /**
     * Record count read from accumulator bit 31, or by parseConfigurationParameterMessage. A value
     * of -1 means none has been seen since the last flush; processBatchData passes it, truncated
     * to int, along with the batch.
     */
    private long mRecordsCount = -1;
    /**
     * First record count seen in the current sync. It is set only while it is -1, so later reports
     * in the same sync leave it alone, and it is reset to -1 after a flush.
     */
    private long mTotalUDRecords = -1;
    /**
     * These static flags are shared by all instances and reset by both constructors.
     * mShouldSendDriverId sends the driver-id write once per arming. mUnidentifiedStarted marks an
     * open unidentified sync so that onUnIdentifiedSyncStarted fires once per sync.
     */
    private static boolean mShouldSendDriverId = true;
    private static boolean mShouldSendReadCount = true;
    private static boolean mUnidentifiedComplete = false;
    private static boolean mUnidentifiedStarted = false;
    private LmuGattHelper mLmuGattHelper;
    /**
     * These formatters use the device's default time zone. processUDMessage parses with the first
     * one and splits the result into date and time with the other two.
     */
    private SimpleDateFormat dateStringFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Leaves the callback, application and GATT helper null, so every send and notification
     * guarded by a null check is skipped and only parsing and logging happen.
     */
    public LmuMessageParser() {
        mShouldSendDriverId = true;
        mShouldSendReadCount = true;
        mUnidentifiedComplete = false;
        mUnidentifiedStarted = false;
        lastMessageTime = System.currentTimeMillis();
    }

    /**
     * Resets the static flags, so creating any parser starts a new driver-id write and a new
     * unidentified sync for all instances, not only this one.
     */
    public LmuMessageParser(EldData mCallBack, long mDriverId, EldApplication mEldApplication, Application mContext, LmuGattHelper mLmuGattHelper) {
        this.mCallBack = mCallBack;
        this.mDriverId = mDriverId;
        mShouldSendDriverId = true;
        mShouldSendReadCount = true;
        mUnidentifiedComplete = false;
        mUnidentifiedStarted = false;
        this.mEldApplication = mEldApplication;
        this.mContext = mContext;
        lastMessageTime = System.currentTimeMillis();
        this.mLmuGattHelper = mLmuGattHelper;
    }


    /**
     * Returns the result of the latest processLmuMessage call. It is null before the first call,
     * and only partly filled if that message was rejected or cut short.
     */
    public LmuData getLmuData() {
        return lmuData;
    }

    public static void main(String[] args) {
    }

    /**
     * Turns each pair of hex characters into one byte, high digit first; for example "0aff" gives
     * {0x0a, (byte) 0xff}. An odd-length string throws StringIndexOutOfBoundsException when the
     * last pair is read.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Widens each byte without sign extension, so (byte) 0xf9 becomes 249, and the same shift
     * works for any byte.
     */
    public static int[] bytearray2intarray(byte[] barr) {
        int[] iarr = new int[barr.length];
        int i = 0;

        for (byte b : barr) {
            iarr[i++] = b & 0xff;  // Range 0 to 255, not -128 to 127
        }
        return iarr;
    }

    /**
     * Acks are chosen from the outer header's service and message type before any payload is
     * parsed. As a result, a payload that runs past the array end is dropped after those acks have
     * already gone out. The batch flush after the switch checks the event id, which only a data
     * notification in this same call sets.
     */
    public void processLmuMessage(final byte[] lmuBleMessage) {
        // Every received message is taken as proof of a live link, so the callback hears Connected
        // whenever the application's state says otherwise.
        if (mEldApplication != null && mEldApplication.getConnectionState() != ConnectionState.Connected) {
            if (mCallBack != null) {
                mCallBack.notifyNewState(ConnectionState.Connected);
            }
        }

        new ArrayList<EldBatchData>();

        // Each message is parsed from its first byte into a new LmuData, so no field from the
        // previous message carries into this one.
        LmuMessageParser.byteIndex = 0;
        lmuData = new LmuData();

        Log.i("CALAMP", "============================ CALAMP DATA ============================");
        ConnectionLog.v("CALAMP", "MESSAGE TO PARSE : " + bytesToHexString(lmuBleMessage));
        if (!processRAIHeader(lmuBleMessage)) {
            Log.i("CALAMP", "RAI error");
            return;
        }
        // Message type 2 in such a frame is dropped here without any ack. Every other message type
        // first gets an ack built from the length field read in processRAIHeader, before the
        // switch below adds its own reply.
        if (lmuData.getRaiServiceType() == 1) { // 1 = UDP type
            if (lmuData.getRaiMessageType() == 2) {
                return;
            }
            Log.i("CALAMP", "Sending UDP Ack");
            if (mLmuGattHelper != null)
                mLmuGattHelper.sendAcknowledgement(LmuAckGenerator.getUdpAck(lmuData.getRaiUDPMessageLength()));
        }

        // Picks the reply by outer message type. Only type 4 carries a payload that is parsed
        // further, and message types outside 0 to 4 get no reply from this switch.
        switch (lmuData.getRaiMessageType()) {
            case 0:
                Log.i("CALAMP", "Sending Management Service Status Ack");
                if (mLmuGattHelper != null)
                    mLmuGattHelper.sendAcknowledgement(LmuAckGenerator.getManagementServiceStatusAck());
                break;
            case 1:
                Log.i("CALAMP", "Sending Echo Ack");
                if (mLmuGattHelper != null)
                    mLmuGattHelper.sendAcknowledgement(LmuAckGenerator.getEchoAck());
                break;
            case 2:
                break;
            case 3:
                Log.i("CALAMP", "Sending UDP Service Ack");
                if (mLmuGattHelper != null)
                    mLmuGattHelper.sendAcknowledgement(LmuAckGenerator.getUdpAck(lmuData.getRaiUDPMessageLength()));
                break;
            case 4:
                // Data Notification
                try {
                    processDataNotifyMessage(lmuBleMessage, lmuData);
                } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                    Log.i("CALAMP", "Malformed data notification, length " + lmuBleMessage.length);
                    byteIndex = 0;
                    return;
                }
                // Acknowledged reports are answered with an event report ack built from the parsed
                // LmuData. Unacknowledged reports only update their interval log.
                if (lmuData.getServiceType() == LmuServiceType.ACKNOWLEDGED_REQUEST) {
                    Log.v("CALAMP", "Sequence Num:" + lmuData.getSequenceNumber());
                    if (mLmuGattHelper != null)
                        mLmuGattHelper.sendAcknowledgement(LmuAckGenerator.getEventReportAck(lmuData));
                    Log.i("CALAMP", "DIFFERENCE  BETWEEN TWO Ack REPORT ::" + (System.currentTimeMillis() - lastAckMessageTime) / 1000 + "Sec");
                    lastAckMessageTime = System.currentTimeMillis();
                } else if (lmuData.getServiceType() == LmuServiceType.UNACKNOWLEDGED_REQUEST) {
                    Log.i("CALAMP", "DIFFERENCE  BETWEEN TWO Unack REPORT ::" + (System.currentTimeMillis() - lastUnackMessageTime) / 1000 + "Sec");
                    lastUnackMessageTime = System.currentTimeMillis();
                }

                // Clearing the flag before sending keeps the write to one request per arming. The
                // request carries the address string read from the outer header of this message.
                if (mShouldSendDriverId) {
                    mShouldSendDriverId = false;
                    Log.i("CALAMP", "Sending Driver Id:" + mDriverId);
                    if (mLmuGattHelper != null)
                        mLmuGattHelper.sendAcknowledgement(LmuAckGenerator.getDriverIdWriteParamRequest(mDriverId, lmuData.getIpString()));
                }
                if (lmuData.getMesssageType() == 0x2 || lmuData.getMesssageType() == 0xa) {
                    Log.v("CALAMP", "RealTimeLog - " + isRealtimeLog());
                    Log.v("CALAMP", "RealTimeLog - " + lmuData.getDriverId() + !lmuData.isHistoric());

                    // A non-historic report with driver id 0 re-arms the flag, so the write is
                    // sent again with the next data notification.
                    if (lmuData.getDriverId() == 0 && !lmuData.isHistoric()) {
                        mShouldSendDriverId = true;
                    }
                    // Only message types 2 and 0xA reach here. A report counts as live when it
                    // carries this parser's non-zero driver id and is not historic; every other
                    // report goes to processUDMessage, which keeps only the acknowledged ones.
                    if (isRealtimeLog()) {
                        processRealtimeLog();
                    } else {
                        processUDMessage();
                    }
                }
                // All four timestamps get the current time on every parsed data notification. This
                // includes notifications whose fields were not read, such as type 6 or a report
                // with no accumulators.
                if (mEldApplication != null) {
                    mEldApplication.setmLastSpeedTime(System.currentTimeMillis());
                    mEldApplication.setmLastOdometerTime(System.currentTimeMillis());
                    mEldApplication.setmLastEngineHoursTime(System.currentTimeMillis());
                    mEldApplication.setmLastMessageTime(System.currentTimeMillis());
                }
                logParsedData();

                break;
        }

        // The batch is handed over when a report with event code 220 arrives during an open
        // unidentified sync and at least one record is held. Clearing mUnidentifiedStarted
        // afterwards makes the next acknowledged unidentified report start a new sync and fire
        // onUnIdentifiedSyncStarted again.
        if (mBatchData != null) {
            if (mBatchData.size() > 0 && lmuData.getEventId() == 220 && mUnidentifiedStarted) {
                processBatchData();
                mUnidentifiedStarted = false;
                mTotalUDRecords = -1;
                mRecordsCount = 0;
            }
        }

        byteIndex = 0;
    }

    private void logParsedData() {
        ConnectionLog.v("CALAMP", "" + lmuData.getServiceType());
        ConnectionLog.v("CALAMP", "Time : " + lmuData.getDateString());
        ConnectionLog.v("CALAMP", "DriverId : " + lmuData.getDriverId());
        ConnectionLog.v("CALAMP", "VehicleSpeed : " + lmuData.getVehicleSpeed());
        ConnectionLog.v("CALAMP", "EngineSpeed : " + lmuData.getEngineSpeed());
        ConnectionLog.v("CALAMP", "Odometer : " + lmuData.getOdometer());
        ConnectionLog.v("CALAMP", "EngineTotalHoursA : " + lmuData.getEngineTotalHours());
    }

    /**
     * Turns an acknowledged report that is not live into an EldBatchData record. The record is
     * reported at once through newBatchFound and also kept in mBatchData for the later flush. The
     * first such record in a sync also fires onUnIdentifiedSyncStarted, and unacknowledged reports
     * are ignored here.
     */
    private void processUDMessage() {
        if (lmuData.getServiceType() == LmuServiceType.ACKNOWLEDGED_REQUEST) {
            Log.i("CALAMP","Processing UD Logs");
            if (!mUnidentifiedStarted) {
                mUnidentifiedStarted = true;
                if (mCallBack != null) {
                    mCallBack.onUnIdentifiedSyncStarted();
                }
            }

            Log.i("CALAMP","Adding DriverID Request to queue");
            Date d = null;
            try {
                // The string was built by getTimeStampFromByte with the same pattern. It is parsed
                // back only so that it can be split into separate date and time strings for the
                // record.
                d = dateStringFormat.parse(lmuData.getDateString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String dateString = dateFormat.format(d);
            String timeString = timeFormat.format(d);

            // Odometer, engine speed, engine hours and vehicle speed are truncated toward zero by
            // intValue, so an odometer of 123.9 is stored as 123.
            EldBatchData batchData = new EldBatchData( lmuData.getLatitude(), lmuData.getLongitude(),dateString,
                     timeString,
                     Double.valueOf(lmuData.getOdometer()).intValue(),
                    Double.valueOf(lmuData.getEngineSpeed()).intValue(),
                            Double.valueOf(lmuData.getEngineTotalHours()).intValue(),
                    Double.valueOf(lmuData.getVehicleSpeed()).intValue()
                    );
            if (mCallBack != null) {
                mCallBack.newBatchFound(batchData);
            }

            if (mBatchData == null) {
                mBatchData = new ArrayList<>();
            }
            mBatchData.add(batchData);
            Log.i("CALAMP", lmuData.toString());
        }
    }

    /**
     * Odometer goes to the callback only for acknowledged live reports. Speed, engine hours,
     * engine running (engine speed above zero) and position go out for every live report.
     */
    private void processRealtimeLog() {
        Log.v("CALAMP", "Recived Parsed LmuData LmuMessageParser ::: Speed : " + lmuData.getVehicleSpeed());
        if (lmuData.getServiceType() == LmuServiceType.ACKNOWLEDGED_REQUEST) {
            if (mCallBack != null) {
                mCallBack.onOdometer(lmuData.getOdometer());
            }
        }
        if (mCallBack != null) {
            mCallBack.onVelocity(lmuData.getVehicleSpeed());
            mCallBack.onEngineHours(lmuData.getEngineTotalHours());
            mCallBack.onEngine(lmuData.getEngineSpeed() > 0);
            mCallBack.onLocation(lmuData.getLatitude(), lmuData.getLongitude());
        }
        Log.i("CALAMP", "DIFFERENCE  BETWEEN TWO REPORT ::" + (System.currentTimeMillis() - lastMessageTime) / 1000 + "Sec");
        lastMessageTime = System.currentTimeMillis();
        Log.i("CALAMP", lmuData.toString());
    }

    /**
     * Example: with mDriverId 1234, a non-historic report carrying 1234 is live. A report carrying
     * 0 or 5678, or a historic one carrying 1234, is not.
     */
    private boolean isRealtimeLog() {
        return lmuData.getDriverId() != 0 && lmuData.getDriverId() == mDriverId && !lmuData.isHistoric();
    }

    /**
     * The cases fall through, so a single pass runs the options header, message header and content
     * in that order. The loop then ends, because COMPLETED is the last state set.
     */
    private void processDataNotifyMessage(byte[] lmuBleMessage, LmuData lmuData) {
        LmuConstants.LMUUDPMessageData lmuudpMessageData = LmuConstants.LMUUDPMessageData.OPTIONS_HEADER;
        while (!lmuudpMessageData.equals(LmuConstants.LMUUDPMessageData.COMPLETED)) {

            switch (lmuudpMessageData) {
                case OPTIONS_HEADER:
                    // The payload starts at index 11, just after the outer header fields that
                    // processRAIHeader reads at indexes 0 to 10.
                    byteIndex = 11;
                    // The top bit of the first payload byte flags an options header. Without it,
                    // byteIndex stays at 11 and the message header starts there.
                    boolean isPresent = isOptionHeaderPresent(lmuBleMessage[byteIndex]);
                    if (isPresent) {
                        LmuMessageOptionsHeader lmuOptionsHeader = new LmuMessageOptionsHeader();
                        // The flag byte's position is kept as the start and the cursor moves past
                        // it. processOptionsHeader then skips the variable fields, and the raw
                        // bytes from the flag byte up to the new cursor are stored.
                        int startIndex = byteIndex;
                        byteIndex++;
                        processOptionsHeader(lmuBleMessage, lmuOptionsHeader, startIndex);
                        byte[] opHeader = Arrays.copyOfRange(lmuBleMessage, startIndex, byteIndex);
                        lmuData.setOptionsHeader(opHeader);
                    }
                    lmuudpMessageData = LmuConstants.LMUUDPMessageData.MESSAGE_HEADER;
                case MESSAGE_HEADER:
                    processMesssageHeader(lmuBleMessage, lmuData);
                    lmuudpMessageData = LmuConstants.LMUUDPMessageData.MESSAGE_CONTENT;

                case MESSAGE_CONTENT:
                    processMessageContent(lmuBleMessage, lmuData);
                    lmuudpMessageData = LmuConstants.LMUUDPMessageData.COMPLETED;
            }
        }
    }

    /**
     * Reads the content fields at offsets that depend on the message type set by
     * processMesssageHeader. Type 6 stops at once, type 5 ends after the VIN section, and types 2
     * and 0xA end after the accumulators. For type 2 with no options header: timestamp at 15,
     * latitude 23, longitude 27, FIX_STATUS byte 42, event code 52, accumulator header 53.
     */
    private void processMessageContent(byte[] lmuBleMessage, LmuData lmuData) {
        if (lmuData.getMesssageType() == 0x06) {
            Log.v("CALAMP", "CONFIGURATION_PARAMETER_MESSAGE");
            return;
        }
        LmuConstants.LMUUDPMessageContentType lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.UPDATE_TIMESTAMP;
        while (!lmuudpMessageContentType.equals(LmuConstants.LMUUDPMessageContentType.COMPLETED)) {
            switch (lmuudpMessageContentType) {
                case UPDATE_TIMESTAMP:
                    // The two bytes skipped are the sequence number, which processMesssageHeader
                    // reads without moving past it.
                    byteIndex += 2;
                    lmuData.setDateString(getTimeStampFromByte(lmuBleMessage, byteIndex));
                    Log.v("CALAMP", "Updated Time: " + getTimeStampFromByte(lmuBleMessage, byteIndex));
                    // After the 4-byte timestamp, types 2 and 5 skip 8 bytes from its start and
                    // type 0xA skips 4, which leaves the cursor on the latitude.
                    if (lmuData.getMesssageType() == 0x02 || lmuData.getMesssageType() == 0x05) {
                        byteIndex += 8;
                    } else if (lmuData.getMesssageType() == 0x0A) {
                        byteIndex += 4;
                    }
                    lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.LATTITUDE;
                    break;
                case LATTITUDE:
                    //Latitude
                    lmuData.setLatitude(getLatLongFromByte(lmuBleMessage, byteIndex));
                    Log.v("CALAMP", "Latitude: " + getLatLongFromByte(lmuBleMessage, byteIndex));
                    byteIndex += 4;
                    lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.LONGITUDE;
                    break;
                case LONGITUDE:
                    //Longitude
                    lmuData.setLongitude(getLatLongFromByte(lmuBleMessage, byteIndex));
                    Log.v("CALAMP", "Longitude: " + getLatLongFromByte(lmuBleMessage, byteIndex));
                    // The gap from the longitude's start to the FIX_STATUS byte is 15 for types 2
                    // and 5 and 7 otherwise. The case then falls through to FIX_STATUS.
                    byteIndex += getByteToSkipIndexForType(lmuData.getMesssageType(), LmuConstants.LMUUDPMessageContentType.LONGITUDE);
                    lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.FIX_STATUS;
                case FIX_STATUS:
                    //FIX STATUS
                    boolean isHistoric = isNthBitIsSet(lmuBleMessage[byteIndex], 5);
                    lmuData.setHistoric(isHistoric);
                    String hexCode = String.format("%02x", lmuBleMessage[byteIndex] & 0xff);
                    String binaryCode = String.format("%8s", Integer.toBinaryString(lmuBleMessage[byteIndex] & 0xff)).replace(' ', '0');
                    Log.v("CALAMP", "FixStatus - Is Historic: " + isNthBitIsSet(lmuBleMessage[byteIndex], 5));
                    Log.v("CALAMP", "FixStatus - " + hexCode);
                    Log.v("CALAMP", "FixStatus - " + binaryCode);
                    // Moves to the event code for type 2 (10 bytes) or 0xA (3 bytes), or to the
                    // VIN section for type 5 (9 bytes).
                    byteIndex += getByteToSkipIndexForType(lmuData.getMesssageType(), LmuConstants.LMUUDPMessageContentType.FIX_STATUS);
                    if (lmuData.getMesssageType() == 5) {
                        lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.VIN_NUMBER;
                        break;
                    } else {
                        lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.EVENT_CODE;
                        break;
                    }
                case EVENT_CODE:
                    // After moving one byte, the case falls through to ACCUMULATOR, so the cursor
                    // sits on the accumulator header byte.
                    lmuData.setEventId(lmuBleMessage[byteIndex] & 0xff);
                    Log.v("CALAMP", "EventCode: " + (lmuBleMessage[byteIndex] & 0xff));
                    byteIndex += 1;
                    lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.ACCUMULATOR;
                case ACCUMULATOR:
                    //Accumulator Info
                    lmuData.setAccumCount(getAccumulatorsCount(lmuBleMessage[byteIndex]));
                    Log.v("CALAMP", "AccumsCount: " + getAccumulatorsCount(lmuBleMessage[byteIndex]));
                    lmuData.setReportingType(getAccumulatorReportingType(lmuBleMessage[byteIndex]));
                    Log.v("CALAMP", "AccumsReportingType: " + getAccumulatorReportingType(lmuBleMessage[byteIndex]).name());
                    if (lmuData.getAccumCount() <= 0) {
                        Log.v("CALAMP", "No Accumulators Found");
                        return;
                    }
                    switch (lmuData.getReportingType()) {
                        case ENHANCED_32_BIT_TYPE:
                            getDataFromEnhanced32BitTypeAccumulators(lmuBleMessage, lmuData);
                            break;
                        case STANDARD_TYPE:
                            if (lmuData.getAccumCount() == 0) break;

                            getDataFromStandardTypeAccumulators(lmuBleMessage, lmuData);
                            break;
                    }
                    lmuudpMessageContentType = LmuConstants.LMUUDPMessageContentType.COMPLETED;
                    break;
                case VIN_NUMBER:
                    if (lmuData.getMesssageType() == 0x05) {
                        // For type 5, a two-byte marker equal to 0x83 at the cursor selects the
                        // vehicle-id report. Its text starts 4 bytes after the marker's first byte
                        // and runs up to, but not including, the last 3 bytes of the message. It
                        // is decoded with the platform default charset. Any other marker ends
                        // parsing with no VIN reported.
                        int configurationMessageVin = combineTwoByteData(lmuBleMessage, byteIndex);
                        if (configurationMessageVin == 0x83) {
                            Log.v("CALAMP", "VEHICLE_ID_REPORT");
                            byteIndex += 4;
                            byte[] is = Arrays.copyOfRange(lmuBleMessage, byteIndex, lmuBleMessage.length - 3);
                            String str = new String(is);
                            Log.v("CALAMP", str + "");
                            if (mCallBack != null) {
                                mCallBack.onVIN(str);
                            }
                        }
                        return;
                    }
            }
        }
    }

    /**
     * Reads a record count at fixed offsets from the cursor. The parameter id byte sits 3 bytes
     * on, and for parameter 2 the 4-byte count sits 5 bytes after that.
     */
    private void parseConfigurationParameterMessage(byte[] lmuBleMessage) {
        Log.v("CALAMP", "CONFIGURATION_PARAMETER_MESSAGE");
        byteIndex += 3;
        int parameterId = getIntDataFromByte(lmuBleMessage[byteIndex]);
        if (parameterId == 0x02) {
            byteIndex += 5;
            mRecordsCount = Double.valueOf(combineFourByteData(lmuBleMessage, byteIndex)).intValue();
            Log.v("CALAMP", "Records Count " + mRecordsCount);
        }
    }

    /**
     * Reads an application message with a fixed layout relative to the cursor: timestamp, then
     * latitude 8 bytes later and longitude 4 after that. The FIX_STATUS byte is read 10 bytes past
     * the longitude's end without moving the cursor. The VIN marker is expected 20 bytes past the
     * longitude's end, with the same text rules as the VIN_NUMBER case.
     */
    private void parseApplicationMessage(byte[] lmuBleMessage, LmuData lmuData) {
        Log.v("CALAMP", "APPLICATION_MESSAGE");
        //Date Time
        byteIndex += 2;
        lmuData.setDateString(getTimeStampFromByte(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "Updated Time: " + getTimeStampFromByte(lmuBleMessage, byteIndex));
        byteIndex += 8;
        //Latitude
        lmuData.setLatitude(getLatLongFromByte(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "Latitude: " + getLatLongFromByte(lmuBleMessage, byteIndex));
        byteIndex += 4;
        //Longitude
        lmuData.setLongitude(getLatLongFromByte(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "Longitude: " + getLatLongFromByte(lmuBleMessage, byteIndex));
        byteIndex += 4;
        //FIX STATUS
        boolean isHistoric = isNthBitIsSet(lmuBleMessage[byteIndex + 10], 5);
        lmuData.setHistoric(isHistoric);
        Log.v("CALAMP", "FixStatus - Is Historic: " + isNthBitIsSet(lmuBleMessage[byteIndex + 10], 6));
        Log.v("CALAMP", "FixStatus - " + String.format("%02x", lmuBleMessage[byteIndex + 10] & 0xff));
        Log.v("CALAMP", "FixStatus - " + String.format("%8s", Integer.toBinaryString(lmuBleMessage[byteIndex + 10] & 0xff)).replace(' ', '0'));

        byteIndex += 20;

        int configurationMessageVin = combineTwoByteData(lmuBleMessage, byteIndex);
        if (configurationMessageVin == 0x83) {
            Log.v("CALAMP", "VEHICLE_ID_REPORT");
            byteIndex += 4;
            byte[] is = Arrays.copyOfRange(lmuBleMessage, byteIndex, lmuBleMessage.length - 3);
            String str = new String(is);
            Log.v("CALAMP", str + "");
            if (mCallBack != null) {
                mCallBack.onVIN(str);
            }
        }
    }

    /**
     * Fixed-layout reader: timestamp, latitude 9 bytes later, then longitude. The FIX_STATUS byte
     * sits 10 bytes past the longitude's end and the event code 20 past it, followed by the
     * accumulator header. Unlike processMessageContent, it goes on to the readers even when the
     * count is 0, although the standard reader is then skipped.
     */
    private void parseEventReport(byte[] lmuBleMessage, LmuData lmuData) {
        Log.v("CALAMP", "EVENT_REPORT_MESSAGE");
        byteIndex += 2;
        lmuData.setDateString(getTimeStampFromByte(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "Updated Time: " + getTimeStampFromByte(lmuBleMessage, byteIndex));
        byteIndex += 9;
        //Latitude
        lmuData.setLatitude(getLatLongFromByte(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "Latitude: " + getLatLongFromByte(lmuBleMessage, byteIndex));
        byteIndex += 4;
        //Longitude
        lmuData.setLongitude(getLatLongFromByte(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "Longitude: " + getLatLongFromByte(lmuBleMessage, byteIndex));
        byteIndex += 4;
        //FIX STATUS
        boolean isHistoric = isNthBitIsSet(lmuBleMessage[byteIndex + 10], 5);
        lmuData.setHistoric(isHistoric);
        Log.v("CALAMP", "FixStatus - Is Historic: " + isNthBitIsSet(lmuBleMessage[byteIndex + 10], 5));
        Log.v("CALAMP", "FixStatus - " + String.format("%02x", lmuBleMessage[byteIndex + 10] & 0xff));
        Log.v("CALAMP", "FixStatus - " + String.format("%8s", Integer.toBinaryString(lmuBleMessage[byteIndex + 10] & 0xff)).replace(' ', '0'));

        byteIndex += 10;

        //Event code
        byteIndex += 10;
        lmuData.setEventId(lmuBleMessage[byteIndex] & 0xff);
        Log.v("CALAMP", "EventCode: " + (lmuBleMessage[byteIndex] & 0xff));
        byteIndex += 1;
        //Accumulator Info
        lmuData.setAccumCount(getAccumulatorsCount(lmuBleMessage[byteIndex]));
        Log.v("CALAMP", "AccumsCount: " + getAccumulatorsCount(lmuBleMessage[byteIndex]));
        lmuData.setReportingType(getAccumulatorReportingType(lmuBleMessage[byteIndex]));
        Log.v("CALAMP", "AccumsReportingType: " + getAccumulatorReportingType(lmuBleMessage[byteIndex]).name());
        switch (lmuData.getReportingType()) {
            case ENHANCED_32_BIT_TYPE:
                getDataFromEnhanced32BitTypeAccumulators(lmuBleMessage, lmuData);
                break;
            case STANDARD_TYPE:
                if (lmuData.getAccumCount() == 0) break;

                getDataFromStandardTypeAccumulators(lmuBleMessage, lmuData);
                break;
        }
    }

    /**
     * Rejects a null or 1-byte message, or one whose first byte is not 0xf9. The control byte at
     * index 1 gives the service type in bits 4 to 6 and the message type in the low 4 bits; for
     * example, 0x14 gives service 1 and message 4.
     */
    private boolean processRAIHeader(byte[] lmuBleMessage) {
        if (lmuBleMessage == null || lmuBleMessage.length < 2) {
            Log.v("CALAMP", "Message too short");
            return false;
        }
        int startFlag = getIntDataFromByte(lmuBleMessage[0]);
        if (!(startFlag == 0xf9)) {
            Log.v("CALAMP", "Start Flag not found");
            return false;
        }
        Log.v("CALAMP", "Start Flag: " + startFlag + " ||| " + Integer.toHexString(lmuBleMessage[0] & 0xFF).toUpperCase());
        lmuData.setRaiMessageType(getMessageTypeFromControlByte(lmuBleMessage[1]));
        Log.v("CALAMP", "Message Type From ControlByte: " + getMessageTypeFromControlByte(lmuBleMessage[1]));
        lmuData.setRaiServiceType(getServiceTypeFromControlByte(lmuBleMessage[1]));
        Log.v("CALAMP", "Service Type From ControlByte: " + getServiceTypeFromControlByte(lmuBleMessage[1]));
        // Only service-type-1 frames of message type 0, 1 or 4 carry this block: length at 3–4,
        // address at 5–8, port at 9–10. Such frames of 6 to 10 bytes are rejected, and frames of 5
        // bytes or fewer skip the block.
        if (lmuBleMessage.length > 5 && lmuData.getRaiServiceType() == 1 && (lmuData.getRaiMessageType() == 0 || lmuData.getRaiMessageType() == 1 || lmuData.getRaiMessageType() == 4)) {
            if (lmuBleMessage.length < 11) {
                Log.v("CALAMP", "UDP header too short");
                return false;
            }
            Log.v("CALAMP", "UDP Message Length: " + combineTwoByteData(lmuBleMessage, 3));
            lmuData.setRaiUDPMessageLength(combineTwoByteData(lmuBleMessage, 3));
            Log.v("CALAMP", "Remote Address: " + getIntDataFromByte(lmuBleMessage[5]) + ":" + getIntDataFromByte(lmuBleMessage[6]) + ":" + getIntDataFromByte(lmuBleMessage[7]) + ":" + getIntDataFromByte(lmuBleMessage[8]));
            // Each address byte is written as unsigned decimal joined by colons, so four 0x0a
            // bytes become "10:10:10:10". The string is also stored through a static setter on
            // EldApplication before it is checked.
            lmuData.setIpString(getIntDataFromByte(lmuBleMessage[5]) + ":" + getIntDataFromByte(lmuBleMessage[6]) + ":" + getIntDataFromByte(lmuBleMessage[7]) + ":" + getIntDataFromByte(lmuBleMessage[8]));

            EldApplication.setmLmuInboundIp(lmuData.getIpString());

            // Only these two address strings pass. Any other rejects the whole message before any
            // ack is sent.
            if ("8:8:8:8".equals(lmuData.getIpString()) || "10:10:10:10".equals(lmuData.getIpString())) {
            } else {
                Log.v("CALAMP", "Wrong IP Address - " + lmuData.getIpString());
                return false;
            }
            Log.v("CALAMP", "Remote Port: " + combineTwoByteData(lmuBleMessage, 9));
        }
        return true;
    }

    /**
     * Skips from the accumulator header to a 32-bit mask (6 bytes for type 2, 5 for 0xA) and walks
     * its bits from 0 to 31. Each set bit stands for one 4-byte value in bit order, so the cursor
     * moves 4 for every set bit, known or not. For type 2 with no options header, the mask is at
     * 59; with bits 5 and 9 set, the driver id is read at 63 and the speed at 67.
     */
    private void getDataFromEnhanced32BitTypeAccumulators(byte[] lmuBleMessage, LmuData lmuData) {
        if (lmuData.getMesssageType() == 0x2) {
            byteIndex += 6;
        } else if (lmuData.getMesssageType() == 0xa) {
            byteIndex += 5;
        }
        long accumsContainedInfo = combineFourByteData(lmuBleMessage, byteIndex);
        for (int index = 0; index < 32; index++) {
            boolean isEnabledOrDisabled = isNthBitIsSetorNot(accumsContainedInfo, index);
            if (!isEnabledOrDisabled) {
                continue;
            }
            switch (index) {
                case 5:
                    //DriverId
                    byteIndex += 4;
                    lmuData.setDriverId(combineFourByteData(lmuBleMessage, byteIndex));
                    Log.v("CALAMP", "Driver Id: " + combineFourByteData(lmuBleMessage, byteIndex));
                    break;
                case 9:
                    //VehicleSpeed
                    byteIndex += 4;
                    lmuData.setVehicleSpeed(getVehicleSpeed(combineFourByteData(lmuBleMessage, byteIndex)));
                    Log.v("CALAMP", "VehicleSpeed: " + getVehicleSpeed(combineFourByteData(lmuBleMessage, byteIndex)) + " MPH");
                    break;
                case 10:
                    //Odometer
                    byteIndex += 4;
                    lmuData.setOdometer(getOdometer(combineFourByteData(lmuBleMessage, byteIndex)));
                    Log.v("CALAMP", "Odometer: " + getOdometer(combineFourByteData(lmuBleMessage, byteIndex)) + " Miles");
                    break;
                case 11:
                    //EngineSpeed
                    byteIndex += 4;
                    lmuData.setEngineSpeed(getEngineSpeed(combineFourByteData(lmuBleMessage, byteIndex)));
                    Log.v("CALAMP", "EngineSpeed: " + getEngineSpeed(combineFourByteData(lmuBleMessage, byteIndex)) + " RPM");
                    break;
                case 12:
                    //EngineHours
                    byteIndex += 4;
                    lmuData.setEngineTotalHours(getEngineHours(combineFourByteData(lmuBleMessage, byteIndex)));
                    Log.v("CALAMP", "EngineTotalHours: " + getEngineHours(combineFourByteData(lmuBleMessage, byteIndex)) + " Hours");
                    break;
                // Bit 31 carries a record count. The first one seen since the last flush is also
                // kept as the total.
                case 31:
                    //RecordsCount
                    byteIndex += 4;
                    if (mTotalUDRecords == -1) {
                        mTotalUDRecords = combineFourByteData(lmuBleMessage, byteIndex);
                    }
                    mRecordsCount = combineFourByteData(lmuBleMessage, byteIndex);
                    Log.v("CALAMP", "RecordsCount: " + mRecordsCount);
                    break;
                default:
                    byteIndex += 4;
                    break;
            }
        }
    }

    /**
     * Standard layout at fixed offsets from the accumulator header: driver id 22 bytes on, vehicle
     * speed 16 after that, then odometer, engine speed and engine hours 4 bytes apart.
     */
    private void getDataFromStandardTypeAccumulators(byte[] lmuBleMessage, LmuData lmuData) {
        byteIndex += 22;
        //DriverId
        lmuData.setDriverId(combineFourByteData(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "DriverId: " + combineFourByteData(lmuBleMessage, byteIndex));
        byteIndex += 16;
        //VehicleSpeed
        lmuData.setVehicleSpeed(getVehicleSpeed(combineFourByteData(lmuBleMessage, byteIndex)));
        Log.v("CALAMP", "VehicleSpeed: " + getVehicleSpeed(combineFourByteData(lmuBleMessage, byteIndex)) + " MPH");
        byteIndex += 4;
        //Odometer
        lmuData.setOdometer(getOdometer(combineFourByteData(lmuBleMessage, byteIndex)));
        Log.v("CALAMP", "Odometer: " + getOdometer(combineFourByteData(lmuBleMessage, byteIndex)) + " Miles");
        byteIndex += 4;
        //EngineSpeed
        lmuData.setEngineSpeed(getEngineSpeed(combineFourByteData(lmuBleMessage, byteIndex)));
        Log.v("CALAMP", "EngineSpeed: " + getEngineSpeed(combineFourByteData(lmuBleMessage, byteIndex)) + " RPM");
        byteIndex += 4;
        //EngineHours
        lmuData.setEngineTotalHours(getEngineHours(combineFourByteData(lmuBleMessage, byteIndex)));
        Log.v("CALAMP", "EngineTotalHours: " + getEngineHours(combineFourByteData(lmuBleMessage, byteIndex)) + " Hours");

    }

    /**
     * Bits 0 to 6 of the flag byte each announce one optional field. A present field is a length
     * byte followed by that many bytes, so the cursor moves 1 plus the length. With flags 0x83 and
     * the cursor at 12, a mobile id of length 8 moves it to 21, and a mobile id type of length 1
     * then moves it to 23.
     */
    private void processOptionsHeader(byte[] lmuBleMessage, LmuMessageOptionsHeader lmuOptionsHeader, int startIndex) {
        lmuOptionsHeader.setMobileIdPresent(isNthBitIsSet(lmuBleMessage[startIndex], 0));
        lmuOptionsHeader.setMobileIdTypePresent(isNthBitIsSet(lmuBleMessage[startIndex], 1));
        lmuOptionsHeader.setAuthenticationWordPresent(isNthBitIsSet(lmuBleMessage[startIndex], 2));
        lmuOptionsHeader.setRoutingPresent(isNthBitIsSet(lmuBleMessage[startIndex], 3));
        lmuOptionsHeader.setForwardingPresent(isNthBitIsSet(lmuBleMessage[startIndex], 4));
        lmuOptionsHeader.setResponseRedirectionPresent(isNthBitIsSet(lmuBleMessage[startIndex], 5));
        lmuOptionsHeader.setOptionsExtensionPresent(isNthBitIsSet(lmuBleMessage[startIndex], 6));

        if (lmuOptionsHeader.getMobileIdPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getMobileIdTypePresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getAuthenticationWordPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getRoutingPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getForwardingPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getResponseRedirectionPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }

        // The extension's own flags are in the byte right after its length byte. They decide which
        // fields processOptionsExtensionHeader skips next.
        if (lmuOptionsHeader.getOptionsExtensionPresent()) {
            lmuOptionsHeader.setESNPresent(isNthBitIsSet(lmuBleMessage[byteIndex + 1], 0));
            lmuOptionsHeader.setVINPresent(isNthBitIsSet(lmuBleMessage[byteIndex + 1], 1));
            lmuOptionsHeader.setEncryptionServicePresent(isNthBitIsSet(lmuBleMessage[byteIndex + 1], 2));
            lmuOptionsHeader.setLMDirectCompressionPresent(isNthBitIsSet(lmuBleMessage[byteIndex + 1], 3));
            lmuOptionsHeader.setLMDirectRoutingPresent(isNthBitIsSet(lmuBleMessage[byteIndex + 1], 4));
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        } else {
            lmuOptionsHeader.setESNPresent(false);
            lmuOptionsHeader.setVINPresent(false);
            lmuOptionsHeader.setEncryptionServicePresent(false);
            lmuOptionsHeader.setLMDirectCompressionPresent(false);
            lmuOptionsHeader.setLMDirectRoutingPresent(false);
        }

        processOptionsExtensionHeader(lmuBleMessage, lmuOptionsHeader);

    }

    /**
     * Skips the ESN, VIN, encryption and LMDirect routing fields in that order, each as a length
     * byte plus that many bytes.
     */
    private void processOptionsExtensionHeader(byte[] lmuBleMessage, LmuMessageOptionsHeader lmuOptionsHeader) {
        if (lmuOptionsHeader.getESNPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getVINPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getEncryptionServicePresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
        if (lmuOptionsHeader.getLMDirectRoutingPresent()) {
            byteIndex += 1 + getIntDataFromByte(lmuBleMessage[byteIndex]);
        }
    }

    /**
     * Reads the service type byte and the message type byte, moving past both, then reads the
     * 2-byte sequence number without moving past it. Message types other than 2, 0xA, 5 and 6 are
     * not stored.
     */
    private void processMesssageHeader(byte[] lmuBleMessage, LmuData lmuData) {
        //MESSAGE HEADER
        lmuData.setServiceType(LmuServiceType.getServiceType(getIntDataFromByte(lmuBleMessage[byteIndex])));
        Log.v("CALAMP", "ServiceType: " + LmuServiceType.getServiceType(getIntDataFromByte(lmuBleMessage[byteIndex])));

        byteIndex += 1;

        if (getIntDataFromByte(lmuBleMessage[byteIndex]) == 0x2) { //REVERSE_GEOCODING_LOCATION_REPORT
            Log.v("CALAMP", "MessageType: " + getIntDataFromByte(lmuBleMessage[byteIndex]));
            lmuData.setMesssageType(0x2);
        } else if (getIntDataFromByte(lmuBleMessage[byteIndex]) == 0xa) { //FORWARD_GEOCODING_LOCATION_REPORT
            lmuData.setMesssageType(0xa);
        } else if (getIntDataFromByte(lmuBleMessage[byteIndex]) == 0x5) {
            lmuData.setMesssageType(0x5);
        } else if (getIntDataFromByte(lmuBleMessage[byteIndex]) == 0x6) {
            lmuData.setMesssageType(0x6);
        }
        Log.v("CALAMP", "MessageType: " + getIntDataFromByte(lmuBleMessage[byteIndex]));
        byteIndex += 1;
        lmuData.setSequenceNumber(combineTwoByteData(lmuBleMessage, byteIndex));
        Log.v("CALAMP", "Sequence Number: " + combineTwoByteData(lmuBleMessage, byteIndex));
    }

    /**
     * Takes the top two bits of the accumulator header; 0x85 gives code 2.
     */
    public LmuAccumsReportingType getAccumulatorReportingType(byte b) {
        return LmuAccumsReportingType.getReportingType((getIntDataFromByte(b) >> 6) & 0x03);
    }

    /**
     * Returns true when bit 7 is set, that is, for 0x80 and above.
     */
    public boolean isOptionHeaderPresent(byte b) {
        return getmsb(b) == 1;
    }

    public boolean isNthBitIsSet(byte b, int n) {
        return (b & (1 << n)) != 0;
    }


    /**
     * Long version of isNthBitIsSet, used on the 32-bit accumulator mask held in a long.
     */
    public boolean isNthBitIsSetorNot(long b, int n) {
        return (b & (1L << n)) != 0;
    }


    /**
     * Takes the low six bits; 0x85 gives 5 and 0x40 gives 0.
     */
    public int getAccumulatorsCount(byte b) {
        return (getIntDataFromByte(b) & 0x3F);
    }

    public int getIntDataFromByte(byte b) {
        return (b & 0xFF);
    }

    public int getMessageTypeFromControlByte(byte b) {
        int c = getIntDataFromByte(b);
        return (c & 0x0F);
    }

    public int getServiceTypeFromControlByte(byte b) {
        int c = getIntDataFromByte(b);
        return ((c >> 4) & 0x07);
    }

    public int getmsb(byte b) {
        return ((b & 0x80) >> 7);
    }

    /**
     * Reads a big-endian unsigned 16-bit value; bytes 0x01 0x2C give 300.
     */
    private int combineTwoByteData(byte[] lmuBleMessage, int indexOfByte) {
        return (getIntDataFromByte(lmuBleMessage[indexOfByte]) << 8 | getIntDataFromByte(lmuBleMessage[indexOfByte + 1]));
    }

    /**
     * Reads a big-endian unsigned 32-bit value kept in a long, so FF FF FF FF gives 4294967295
     * rather than -1.
     */
    private long combineFourByteData(byte[] data, int indexOfData) {
        long btyeData = 0;
        btyeData |= ((long) (data[indexOfData] & 0xff) << 24);
        btyeData |= ((long) (data[indexOfData + 1] & 0xff) << 16);
        btyeData |= ((long) (data[indexOfData + 2] & 0xff) << 8);
        btyeData |= ((long) (data[indexOfData + 3] & 0xff));
        return btyeData;
    }

    /**
     * Scales the raw value to the MPH shown in the logs; a raw 2682 gives about 59.99.
     */
    private static double getVehicleSpeed(long vehicleSpeedInHundramMetersPerSec) {
        return vehicleSpeedInHundramMetersPerSec * 0.0223694;
    }

    /**
     * Converts meters to miles; 160934 gives about 100.0.
     */
    private static double getOdometer(long odometerInMeters) {
        return odometerInMeters * 0.000621371;
    }

    /**
     * A raw 15000 gives 1500.0 RPM.
     */
    private static double getEngineSpeed(long engineSpeedInRPM) {
        return engineSpeedInRPM * 0.1;
    }

    /**
     * A raw 200 gives 10.0 hours.
     */
    private static double getEngineHours(long engineHoursInWH) {
        return engineHoursInWH * 0.05;
    }

    /**
     * The four bytes form a signed big-endian int, so negative raw values give negative results
     * after scaling by 1e-7. Bytes 17 D7 84 00 give 40.0 and D3 4B E8 80 give -75.0.
     */
    public float getLatLongFromByte(byte[] lmuBleMessage, int indexOfLatitude) {
        int tempLat = ((getIntDataFromByte(lmuBleMessage[indexOfLatitude]) << 24) | (getIntDataFromByte(lmuBleMessage[indexOfLatitude + 1]) << 16) | (getIntDataFromByte(lmuBleMessage[indexOfLatitude + 2]) << 8) | getIntDataFromByte(lmuBleMessage[indexOfLatitude + 3]));
        float value = tempLat;
        float result = 0;
        if (value < 2.1474836E9f) {
            result = (float) (value * 0.0000001);
        } else {
            result = (float) (0.0 - (-1.0f - value) * 0.0000001);
        }
        return result;
    }

    /**
     * Treats four bytes as unsigned seconds since the epoch and formats them as MM-dd-yyyy
     * HH:mm:ss. Unlike the instance formatters, this one is set to UTC.
     */
    public String getTimeStampFromByte(byte[] lmuBleMessage, int indexOfUpdatetime) {
        long dateValue = combineFourByteData(lmuBleMessage, indexOfUpdatetime);
        Date date = new Date(dateValue * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone reference for formatting
        String formattedDate = sdf.format(date);
        return formattedDate;
    }

    /**
     * Writes two lowercase hex digits per byte, so {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Passes the collected records and the record count, truncated to int, to the callback with
     * false as the third argument. The list and count are reset only when a callback exists;
     * without one, the list is kept. processLmuMessage then sets the count to 0.
     */
    private void processBatchData() {
        if (mCallBack != null) {
            mCallBack.onUnIdentifiedLogCompleted(mBatchData, Long.valueOf(mRecordsCount).intValue(), false);
            mBatchData = new ArrayList<EldBatchData>();
            mRecordsCount = -1;
        }
    }

    /**
     * Returns the gap in bytes from a field's start to the next field. From the longitude it is 15
     * for types 2 and 5 and 7 otherwise. From the FIX_STATUS byte it is 10 for type 2, 3 for 0xA,
     * 9 for 5 and 0 otherwise. From the accumulator header it is 1 for type 2, and any other field
     * gives 0.
     */
    public int getByteToSkipIndexForType(int messageType, LmuConstants.LMUUDPMessageContentType lmuudpMessageContentType) {
        switch (lmuudpMessageContentType) {
            case FIX_STATUS:
                if (messageType == 2) {
                    return 10;
                } else if (messageType == 0xa) {
                    return 3;
                } else if (messageType == 0x05) {
                    return 9;
                }
                return 0;
            case ACCUMULATOR:
                if (messageType == 0x02) {
                    return 1;
                }
                return 0;
            case LONGITUDE:
                if (messageType == 2 || messageType == 5) {
                    return 15;
                } else {
                    return 7;
                }
            default:
                return 0;
        }
    }
}
