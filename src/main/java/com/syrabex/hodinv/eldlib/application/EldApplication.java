package com.syrabex.hodinv.eldlib.application;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pt.sdk.AbstractTrackerStateObserver;
import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseStatus;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.RequestHandler;
import com.pt.sdk.StatusHandler;
import com.pt.sdk.SystemVar;
import com.pt.sdk.TSError;
import com.pt.sdk.TrackerAlreadyConnectedException;
import com.pt.sdk.TrackerNotFoundException;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.GetDeviceInfo;
import com.pt.sdk.request.GetSystemVar;
import com.pt.sdk.request.SetSystemVar;
import com.pt.sdk.request.TelemetryEventHandler;
import com.pt.sdk.status.AckEvent;
import com.pt.ws.DeviceInfo;
import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.BTGatt.EldAppWaitThread;
import com.syrabex.hodinv.eldlib.BTGatt.GattHelper;
import com.syrabex.hodinv.eldlib.BTGatt.GattServiceListener;
import com.syrabex.hodinv.eldlib.BTGatt.GattServices;
import com.syrabex.hodinv.eldlib.BTGatt.WaitCompleteListener;
import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.EldLogger;
import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.application.LM3640Hardware.LmuGattHelper;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.AtlasDataInfo;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.PT30Data;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.PT30OdometerWriteSuccessListener;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.channel.EldChannelCreator;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.channel.EldStatusListener;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BHelper;
import com.syrabex.hodinv.eldlib.channel.bluetooth.ConnectionInfo;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.command.EldCommandObd2VinRequest;
import com.syrabex.hodinv.eldlib.command.EldCommandSendTxObd2;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;
import com.syrabex.hodinv.eldlib.command.EldLoginCommandRequest;
import com.syrabex.hodinv.eldlib.command.EldLogoutCommandRequest;
import com.syrabex.hodinv.eldlib.command.HMAC.EldCommandRequestHMACSeed;
import com.syrabex.hodinv.eldlib.command.HMAC.EldHCommandMACHashRequest;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastDistanceRequestJ1587;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastEngineHoursRequestJ1587;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastRPMRequestJ1587;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastSpeedRequestJ1587;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBatchRequest;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBroadcastEngineHoursRequestJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBroadcastVINRequestJ1587;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBroadcastVINRequestJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandRecordDiscard;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandRequestRecordCount;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterDistanceHighJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterDistanceJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterVINJ1587;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterVINJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldSetDigitalOdometerRequest;
import com.syrabex.hodinv.eldlib.consts.Pgn;
import com.syrabex.hodinv.eldlib.consts.Resolution;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.handler.EldHandlerDistanceJ1587;
import com.syrabex.hodinv.eldlib.handler.EldHandlerHMACSeed;
import com.syrabex.hodinv.eldlib.handler.EldHandlerHashReceipt;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxObd2;
import com.syrabex.hodinv.eldlib.handler.EldHandlerVelocityJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerBatchRecord;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerDigitalOdometer;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerDistance;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerEngineHours;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerEngineHoursJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerLocation;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerRPMJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerRecCount;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerStatus;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerVin;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerVin1939;
import com.syrabex.hodinv.eldlib.iosix.IosixConnectivityManager;
import com.syrabex.hodinv.eldlib.iosix.IosixServiceManager;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;
import com.syrabex.hodinv.eldlib.xirgo.XirgoGattServiceManager;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements GeometrisManager.UnIdentifiedDriverLogObserver so this instance can be handed to the
 * GeometrisManager built in the constructor; the observer methods near the end feed the same
 * mBatchData, mRecordsCount and process state that the controller-channel handlers use.
 */
public class EldApplication implements GeometrisManager.UnIdentifiedDriverLogObserver {
  /**
   * Action of the broadcast sent by sendReconnectBroadCast when an IOSIX reconnect wait ends and
   * the link is still down; this class does not reconnect IOSIX itself on that path.
   */
  public static final String IOSIX_RECONNECT = "com.app.fleetlocate.services.eld.IOSIX_RECONNECT";
  public static final String CONNECTION_TAG = "";
  /**
   * Length of the window, measured from mConnectedTime, during which bus odometer readings only
   * record their source byte; readings after it select a protocol and are forwarded.
   */
  private static final long ODO_INITIAL_WAIT_TIME = 30 * 1000;
  /**
   * Broadcast once HMAC rejection has happened MAX_HMAC_RETRY_COUNT times and no further exchange
   * is allowed.
   */
  public static final String RESULT_FAILURE =
      "com.app.fleetlocate.services.eld.RESULT_FAILURE";
  /**
   * Broadcast by requestDigitalOdometer when no bus produced an odometer reading within the
   * window; sendDigitalOdometerRequest is the method that takes the value to program.
   */
  public static final String DIGITAL_ODOMETER_REQUEST =
      "com.app.fleetlocate.services.eld.DIGITAL_ODOMETER_REQUEST";
  public static final String ODOMETER_OFFSET_SUGGESTION = "com.app.fleetlocate.services.eld.ODOMETER_OFFSET_SUGGESTION";
  /**
   * Limit for the static sHMACRetryCount; enableHMACSecurity starts no new exchange once the count
   * reaches it.
   */
  public static final int MAX_HMAC_RETRY_COUNT = 3;
  private static final double MILES_TO_KM_CONSTANT = 1.609344;
  /**
   * Upper bound for raw J1939 distance counts; isInvalidOdometer drops any value at or above it
   * before scaling.
   */
  private static final long MAX_ODO_VALUE = 4211081216L;
  /**
   * Action and extras of the firmware-upgrade broadcasts sent from TrackerStateObserver:
   * KEY_PT_UPGRADE carries a PTFWUpdateStatus name and KEY_PT_UPGRADE_PROGRESS the progress
   * integer.
   */
  public static final String KEY_PT_UPGRADE = "com.app.fleetlocate.eldlib.application.KEY_PT_UPGRADE";
  public static final String KEY_PT_UPGRADE_PROGRESS = "com.app.fleetlocate.eldlib.application.KEY_PT_UPGRADE_PROGRESS";
  public static final String ACTION_PT_UPGRADE = "com.app.fleetlocate.eldlib.application.ACTION_PT_UPGRADE";

  private final Application mContext;

  private EldChannelType mChannelType;

  private EldController mController;
  /**
   * Volatile because handler, GATT, scheduler and TrackerService callbacks read it from different
   * threads.
   */
  private volatile EldData mCallback;
  private final String mBleDeviceAddress;

  /**
   * A single long-lived instance, so enableHMACSecurity can ask the queue whether this exact seed
   * request is already pending.
   */
  private final EldCommandRequestHMACSeed eldCommandRequestHMACSeed;
  private final Long mTruckId;
  /**
   * Unidentified records gathered so far; replaced with a fresh list when a positive count
   * arrives, when the GeometrisManager sync characteristic is found, and after each delivered
   * completion.
   */
  private ArrayList<EldBatchData> mBatchData;
  /**
   * Expected number of unidentified records; -1 until a count is received. It is the divisor of
   * the progress percentage and the target of the completion tests.
   */
  private int mRecordsCount = -1;

  /**
   * Told through onAuthenticate when the device accepts the HMAC hash.
   */
  private HMACAuthenticator hmacAuthenticator;

  /**
   * Pending wait created by GattReconnectTimer; an earlier wait is cancelled before a new one
   * replaces it.
   */
  private EldAppWaitThread mGeometrisReconnectThread;
  /**
   * Calls to GattReconnectTimer since the last GeometrisManager connection; the tamper dialog
   * fires when it reads 1 or 10, and above 10 retries stop.
   */
  private int mGeometrisRetryCount;

  /**
   * Receives the override-odometer read result; set by enableAtlas and used by
   * getOverrideOdometerFromPacificTrack.
   */
  private volatile PT30Data mOnPT30Data;

  /**
   * mHMACUnlocked is the device's verdict on the hash. mHMACSent keeps enableHMACSecurity from
   * queueing a second seed request while an exchange is pending; it is cleared on reconnect and on
   * a rejected hash so another attempt can start.
   */
  private boolean mHMACUnlocked;
  private boolean mHMACSent = false;

  /**
   * Turns true when HMAC unlocks; initJ1939Requests and initOBD2Requests queue their commands only
   * when it is set or the firmware is known to be below 60.
   */
  private boolean mFiltersEnabled = false;

  private LmuGattHelper mLmuGattHelper;

  /**
   * Tamper-check executor; startTamperCheckScheduler shuts down any previous one before creating
   * the next.
   */
  private ScheduledExecutorService mScheduler;
  /**
   * Runs the OBD2 polling group; created in setupObd2Handlers and shut down in disable.
   */
  private ScheduledExecutorService mObd2Scheduler;

  /**
   * Reliable command queue over mController; rebuilt by enable and enableOBD2 and set to null by
   * disable, so queue calls only work between those.
   */
  private volatile EldApplicationReliableQueue mQueue;

  /**
   * Set once the filter requests have been queued, so later status messages do not queue them
   * again.
   */
  private boolean mInitiateSimmaRequests = false;

  /**
   * Hardware and software versions from bytes 13 and 14 of the status payload. -1 means no status
   * has been parsed yet, and the init methods treat that as unknown rather than as old firmware.
   */
  private int mHardwareVersion = -1;
  private int mSoftwareVersion = -1;

  /**
   * J1939 filter and request commands for port 0x00. Each is a long-lived object so mCheckTamper
   * can remove and re-add the same instance, and the queue's send hook can recognise the VIN
   * filter by reference.
   */
  private final EldCommandSetFilterJ1939 mSpeedMessage = new EldCommandSetFilterJ1939(
      (byte) 0x00, Pgn.VehicleSpeed, null);
  private final EldCommandSetFilterJ1939 mEngineHoursFilterMessage = new EldCommandSetFilterJ1939(
      (byte) 0x00, Pgn.EngineHours, null);
  private final EldCommandSetFilterDistanceJ1939 mDistanceMessage = new EldCommandSetFilterDistanceJ1939(
      (byte) 0x00, null);
  private final EldCommandSetFilterJ1939 mEngineMessage = new EldCommandSetFilterJ1939(
      (byte) 0x00, Pgn.EngineSpeed, null);
  private final EldCommandSetFilterDistanceHighJ1939 mHighDistanceMessage = new EldCommandSetFilterDistanceHighJ1939(
      (byte) 0x00, null);
  private final EldCommandSetFilterVINJ1939 mVinFilterMessage = new EldCommandSetFilterVINJ1939(
      (byte) 0x00, null);
  private final EldCommandBroadcastVINRequestJ1939 mVinMessage = new EldCommandBroadcastVINRequestJ1939(
      (byte) 0x00, null);
  private EldCommand mEngineHoursRequestMessage = new EldCommandBroadcastEngineHoursRequestJ1939(
      (byte) 0x00, null, true);
  /**
   * The same set for port 0x01; initJ1939Requests and mCheckTamper handle both ports side by side.
   */
  private final EldCommandSetFilterJ1939 mSpeedMessagePort1 = new EldCommandSetFilterJ1939(
      (byte) 0x01, Pgn.VehicleSpeed, null);
  private final EldCommandSetFilterJ1939 mEngineHoursFilterMessagePort1 = new EldCommandSetFilterJ1939(
      (byte) 0x01, Pgn.EngineHours, null);
  private final EldCommandSetFilterDistanceJ1939 mDistanceMessagePort1 = new EldCommandSetFilterDistanceJ1939(
      (byte) 0x01, null);
  private final EldCommandSetFilterJ1939 mEngineMessagePort1 = new EldCommandSetFilterJ1939(
      (byte) 0x01, Pgn.EngineSpeed, null);
  private final EldCommandSetFilterDistanceHighJ1939 mHighDistanceMessagePort1 = new EldCommandSetFilterDistanceHighJ1939(
      (byte) 0x01, null);
  private final EldCommandSetFilterVINJ1939 mVinFilterMessagePort1 = new EldCommandSetFilterVINJ1939(
      (byte) 0x01, null);
  private final EldCommandBroadcastVINRequestJ1939 mVinMessagePort1 = new EldCommandBroadcastVINRequestJ1939(
      (byte) 0x01, null);
  private EldCommand mEngineHoursRequestMessagePort1 = new EldCommandBroadcastEngineHoursRequestJ1939(
      (byte) 0x01, null, true);
  /**
   * J1587 filter and broadcast requests; the VIN broadcast mVin1587Message is queued by the send
   * hook only after mVin1587FilterMessage has gone out.
   */
  private final EldCommandSetFilterVINJ1587 mVin1587FilterMessage = new EldCommandSetFilterVINJ1587(
      null);
  private final EldCommandBroadcastVINRequestJ1587 mVin1587Message = new EldCommandBroadcastVINRequestJ1587(
      null);
  private final EldCommandBroadcastRPMRequestJ1587 mRPM1587Message = new EldCommandBroadcastRPMRequestJ1587(
      null);
  private final EldCommandBroadcastEngineHoursRequestJ1587 mEngineHoursJ1587Message = new EldCommandBroadcastEngineHoursRequestJ1587(
      null);
  private final EldCommandBroadcastSpeedRequestJ1587 mSpeedJ1587Message = new EldCommandBroadcastSpeedRequestJ1587(
      null);
  private final EldCommandBroadcastDistanceRequestJ1587 mDistanceJ1587Message = new EldCommandBroadcastDistanceRequestJ1587(
      null);
  /**
   * Latest digital odometer request, kept so a new request can first take the old one out of the
   * queue.
   */
  EldSetDigitalOdometerRequest mDigitalOdometerRequest = null;
  private EldCommand mEldSetDigitalOdometerRequest;
  private final EldLoginCommandRequest mEldLoginCommandRequest = new EldLoginCommandRequest();
  private final EldLogoutCommandRequest mEldLogoutCommandRequest = new EldLogoutCommandRequest();
  /**
   * DELAY_TIME (60 s) is the default controller reconnect rate. LOW_DELAY (30 s) is the staleness
   * step: older than it is a warning, older than four steps (120 s) an error or tamper, and older
   * than CRITICAL_DELAY (15 min) also a failure.
   */
  private final static long DELAY_TIME = 60 * 1000;
  private final static long LOW_DELAY = 30 * 1000;
  private final static long CRITICAL_DELAY = 15 * 60 * 1000;
  /**
   * Maps a (service UUID, characteristic UUID) pair to the Handler that receives GeometrisManager
   * notifications; the descriptor callbacks add and remove entries.
   */
  private CharacteristicHandlersContainer mNotificationHandlers = new CharacteristicHandlersContainer();
  /**
   * GeometrisManager GATT client opened by enableGeoMetrics; disable disconnects and closes it
   * only while the state is Connected.
   */
  private BluetoothGatt mGattClient = null;
  /**
   * In AOBRD mode no unidentified-record count request is ever queued, so the batch process never
   * starts on the controller channel.
   */
  private boolean mIsAOBRD = false;
  /**
   * Unidentified-record commands: the count request, the batch request, and the discard sent after
   * each batch. They are fixed instances so mCheckTamper can re-queue the same object after a
   * timeout.
   */
  private EldCommand mRecordsCountRequest = new EldCommandRequestRecordCount();
  private EldCommand mEldBatchRequest = new EldCommandBatchRequest();
  private EldCommand mEldCommandDiscardRecord = new EldCommandRecordDiscard();

  /**
   * Reconnect rate given to each new EldController; setReconnectRate also pushes it to a live
   * controller.
   */
  private long mReconnectRate = DELAY_TIME;

  /**
   * Time of the last message from any transport; the tamper checks mark a Connected link Tampered
   * once it is older than 120 s.
   */
  private volatile long mLastMessageTime;
  /**
   * Per-parameter arrival times graded by processTimeAndMessage. 0 means never seen, and
   * initLastMessageTime replaces 0 with now so a fresh link starts as good instead of failed.
   */
  private long mLastEngineTime;
  private long mLastSpeedTime;
  private long mLastOdometerTime;
  private long mLastEngineHoursTime;
  private long mLastOdometer1587Time;
  /**
   * Written from transport callbacks and scheduler threads; the check-then-set transitions between
   * Connected and Tampered hold the EldApplication monitor.
   */
  private volatile ConnectionState mConnectionState;

  /**
   * Odometer protocol picked by setSimmaProtocol from the recorded sources; null until a choice is
   * made, and fixed to OBD2 by enableOBD2.
   */
  private SimmaProtocol mSelectedSimmaProtocol;
  /**
   * IDLE until sendDigitalOdometerRequest queues a request (REQUEST_SENT); 5 s after the datagram
   * goes out it becomes REQUEST_COMPLETED, the only state in which digital readings reach
   * onOdometer.
   */
  private DigitalOdometerStates mDigitalOdometerState = DigitalOdometerStates.IDLE;
  /**
   * Preferred source addresses in order, consulted by findSourceToUse before it falls back to the
   * last received source.
   */
  private static final ArrayList<Byte> PRIORITY_LIST = new ArrayList<>(Arrays.asList(
      (byte) 0x17, (byte) 0x31, (byte) 0x00, (byte) 0x32, (byte) 0x80, (byte) 0x8C));

  /**
   * Start of the odometer observation window; initJ1939Requests sets it when it was never set or
   * no protocol has been chosen yet.
   */
  private Long mConnectedTime = null;
  /**
   * Source byte of every odometer reading per bus, one entry per reading, so duplicates count; the
   * mUsing fields hold the source chosen for that bus. setSimmaProtocol's two-entry test for the
   * high bus therefore counts readings, not distinct sources.
   */
  private ArrayList<Byte> mReceived1708Sources = new ArrayList<>();
  private Byte mUsing1708Source = null;
  private ArrayList<Byte> mReceivedHighSources = new ArrayList<>();
  private Byte mUsingHighSource = null;
  private ArrayList<Byte> mReceivedLowSources = new ArrayList<>();
  private Byte mUsingLowSource = null;
  /**
   * Set when a digital odometer is programmed; from then on all three bus odometer handlers return
   * at once and the tamper check grades the odometer without re-queueing bus requests.
   */
  private boolean mIsUsingDigitalOdometer = false;
  /**
   * True from the first historic tracker event until the next unidentified completion, so
   * onUnIdentifiedSyncStarted is called once per run.
   */
  private boolean mUnidentifiedStarted = false;
  /**
   * Cleared on each successful tracker connect and set by any reply or error of the
   * override-odometer read, so telemetry events keep triggering that read until it answers.
   */
  private boolean mPT30OdoOffsetCheckDone = false;
  private double mPT30Odometer = 0;

  /**
   * Receiver for TrackerService state changes; registered in enableAtlas and removed by
   * unregisterTrackerObserver.
   */
  TrackerStateObserver mTrackerObserver = new TrackerStateObserver();

  private void delay(long milliesec) {
    try {
      // Blocks the calling thread; an interrupt ends the sleep early and the exception is only
      // printed.
      TimeUnit.MILLISECONDS.sleep(milliesec);

    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * @param mLastMessageTime the mLastMessageTime to set
   */
  public void setmLastMessageTime(long mLastMessageTime) {
    // These setters are what the OBD2 handler calls, so its readings refresh the timestamps the
    // tamper check grades.
    this.mLastMessageTime = mLastMessageTime;
  }

  /**
   * @param mLastEngineTime the mLastEngineTime to set
   */
  public void setmLastEngineTime(long mLastEngineTime) {
    this.mLastEngineTime = mLastEngineTime;
  }

  /**
   * @param mLastSpeedTime the mLastSpeedTime to set
   */
  public void setmLastSpeedTime(long mLastSpeedTime) {
    this.mLastSpeedTime = mLastSpeedTime;
  }

  /**
   * @param mLastOdometerTime the mLastOdometerTime to set
   */
  public void setmLastOdometerTime(long mLastOdometerTime) {
    this.mLastOdometerTime = mLastOdometerTime;
  }

  /**
   * @param mLastEngineHoursTime the mLastEngineHoursTime to set
   */
  public void setmLastEngineHoursTime(long mLastEngineHoursTime) {
    this.mLastEngineHoursTime = mLastEngineHoursTime;
  }

  public void syncUnIdentifiedDataIfAny() {
    // Delivers a partial batch only while a batch fetch is running, a positive count is known and
    // at least one record arrived; the true flag separates this from the false used when a run
    // completes.
    if (mRecordsCount > 0 && mBatchData.size() > 0 && uniIdentifiedCurrentState ==
        UnIdentifiedProcessStates.BATCH_PROCESSING) {
      mCallback.onUnIdentifiedLogCompleted(mBatchData,
          mBatchData.size(), true);
    } else
      return;
  }

  public void addLogoutCommandToQueue() {
    // Needs mQueue, so it only works between enable/enableOBD2 and disable.
    mQueue.addMessage(mEldLogoutCommandRequest);

  }

  public void enableLM3640(Application context, final String macAddress, String hType,
                           long mTimeInteval) {

    ConnectionLog.v("CONNECTION", "Enabling new threads, connection states: " + mConnectionState);
    // If connection state not disconnected, return
    if (mConnectionState != ConnectionState.Disconnected) {
      return;
    }

    mConnectionState = ConnectionState.Connecting;
    if (mCallback != null) {
      mCallback.notifyNewState(mConnectionState);
    }

    // GattServices is built once with the shared listener, so the hardware type it carries is the
    // one from the first call here.
    if (mGattServices == null) {
      mGattServices = new GattServices(mGattConnectionListener, hType);
    }
    // Opens the GATT connection; its events arrive in mGattConnectionListener tagged with that
    // hardware type.
    mBluetoothGatt = GattHelper.obtainGattServer(context, macAddress, mGattServices);

    // The helper is created once and reused across reconnects.
    if (mLmuGattHelper == null) {
      mLmuGattHelper = new LmuGattHelper(mCallback, this, mTimeInteval, mContext);
    }

    // Runs mGattDeviceTamperedCheck every DELAY (10) seconds, starting 10 s from now.
    mScheduler = Executors.newSingleThreadScheduledExecutor();
    mScheduler
        .scheduleWithFixedDelay(mGattDeviceTamperedCheck, DELAY, DELAY, TimeUnit.SECONDS);

    // Mirrors the handle into the static field returned by getBluetoothGatt.
    bluetoothGatt = mBluetoothGatt;

  }

  public static BluetoothGatt getBluetoothGatt() {
    // Static handle to the latest enableLM3640 connection; closeBluetoothGatt only drops the
    // reference and does not close the connection.
    return bluetoothGatt;
  }

  public static void closeBluetoothGatt() {
    bluetoothGatt = null;
  }

  private void resetHMACParams() {
    // Runs on every controller connect: both HMAC flags drop and pending commands are cleared, so
    // the next status message starts a new exchange.
    mHMACUnlocked = false;
    mHMACSent = false;
    mQueue.clear();
  }

  /**
   * Listener shared by the GattServices-based transports and IosixConnectivityManager; every
   * callback carries the hardware type string used to route the event to the matching helper.
   */
  private GattServiceListener mGattConnectionListener = new GattServiceListener() {

    @Override
    public void onConnecting() {
      mConnectionState = ConnectionState.Connecting;
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);

      }
    }

    @Override
    public void onConnected() {
      // Holds the monitor so the state, timestamp and retry reset change together with respect to
      // the tamper check, which tests and sets state under the same lock.
      synchronized (EldApplication.this) {
        mLastMessageTime = System.currentTimeMillis();
        mConnectionState = ConnectionState.Connected;
        mRetryCount = 0;
        ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(true);
        if (mCallback != null) {
          mCallback.notifyNewState(mConnectionState);
        }
      }
    }

    @Override
    public void onDisconnect() {
      mConnectionState = ConnectionState.Disconnected;
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);
      }
    }

    @Override
    public void onRetry(BluetoothGatt bluetoothGatt, String hType) {
      // Each retry counts up, closes the failed handle and opens a new GATT connection to
      // mBleDeviceAddress; the tamper dialog is raised when the count after the increment is 1 or
      // 10, i.e. on the first and tenth retry.
      mRetryCount++;
      mConnectionState = ConnectionState.Connecting;
      bluetoothGatt.close();
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);
      }
      if (mGattServices != null) {
        mGattServices = new GattServices(mGattConnectionListener, hType);
      }
      mBluetoothGatt = GattHelper.obtainGattServer(mContext,
          mBleDeviceAddress, mGattServices);

      if (mCallback != null) {
        switch (mRetryCount) {
          case 1:
          case 10:
            mCallback.triggerTamperedDialog(mRetryCount);
            break;
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status, String hType) {
      Log.i(CONNECTION_TAG, "Hardware type --->" + hType);
      if (bluetoothGatt != null && bluetoothGatt.getDevice() != null)
        ConnectionLog.d(CONNECTION_TAG, "Connected to DeviceName : " + bluetoothGatt.getDevice().getName() +
            "  MAC: " + bluetoothGatt.getDevice().getAddress());
      // Service discovery also counts as a message, so the tamper check starts timing from here.
      mConnectionState = ConnectionState.Connected;
      mLastMessageTime = System.currentTimeMillis();
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);
      }

      // Dispatch by hardware type
      switch (hType.hashCode()) {
        case -35196643:
          if (hType.equals("")) {
            mLmuGattHelper.onLmuDiscovered(bluetoothGatt);
          }
          break;
        case 69852636:
          if (hType.equals("IOSIX")) {
            mIosixServiceManager.retrieveServices(bluetoothGatt);
            ConnectionLog.d("IOSIX_TAG", "onServicesDiscovered");
          }
          break;
        case 84510761:
          if (hType.equals("")) {
            mXirgoGattServiceManager.onServicesDiscovered(bluetoothGatt, status);
          }
          break;
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status, String hType) {
      Log.i(CONNECTION_TAG, "onCharacteristicRead()");
      // Reads for the LMU hardware type are also passed to the Xirgo manager when one exists.
      switch (hType.hashCode()) {
        case -35196643:
          if (hType.equals("")) {
            mLmuGattHelper.onCharacteristicRead(gatt, characteristic, status);
            if (mXirgoGattServiceManager != null) {
              mXirgoGattServiceManager.onCharacteristicRead(gatt, characteristic, status);
            }
          }
          break;
        case 84510761:
          if (hType.equals("")) {
            mXirgoGattServiceManager.onCharacteristicRead(gatt, characteristic, status);
          }
          break;
      }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status, String hType) {
      switch (hType.hashCode()) {
        case -35196643:
          if (hType.equals("")) {
            //Data is written to LM3640 Tx
            Log.v("CALAMP", "onCharacteristicWrite()" + BtSmartUuid.getCharacteristicName(characteristic.getUuid().toString()) + characteristic.getUuid());

            if (characteristic.getUuid() == BtSmartUuid.CALAMP_SPP_TX_DATA_UUID.getUuid()) {
              Log.v("CALAMP", "characterstic write completed. Process next item");
            }
            mLmuGattHelper.onCharacteristicWrite(gatt, characteristic, status);
          }
          break;
        case 84510761:
          if (hType.equals("")) {
            mXirgoGattServiceManager.onCharacteristicWrite(gatt, characteristic, status);
          }
          break;
      }


    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic, String hType) {
      // Inbound data: LMU notifications go to the helper, IOSIX values are parsed as ASCII by the
      // service manager, Xirgo notifications go to its manager.
      switch (hType.hashCode()) {
        case -35196643:
          if (hType.equals("")) {
            mLmuGattHelper.onLmuCharacteristicChanged(gatt, characteristic);
          }
          break;
        case 69852636:
          if (hType.equals("IOSIX")) {
            mIosixServiceManager.processASCIIData(characteristic.getValue());
          }
          break;
        case 84510761:
          if (hType.equals("")) {
            mXirgoGattServiceManager.onCharacteristicChanged(gatt, characteristic);
          }
          break;
      }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status, String hType) {
      Log.i(CONNECTION_TAG, "onDescriptorRead()");
      switch (hType.hashCode()) {
        case -35196643:
          if (hType.equals("")) {
            mLmuGattHelper.onDescriptorRead(gatt, descriptor, status);
          }
          break;
        case 84510761:
          if (hType.equals("")) {
            mXirgoGattServiceManager.onDescriptorRead(gatt, descriptor, status);
          }
          break;
      }


    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status, String hType) {
      Log.v(CONNECTION_TAG, "onDescriptorWrite()" +
          BtSmartUuid.getCharacteristicName(descriptor.getCharacteristic().getUuid().toString()) + descriptor.getCharacteristic().getUuid());
      switch (hType.hashCode()) {
        case -35196643:
          if (hType.equals("")) {
            mLmuGattHelper.onDescriptorWrite(gatt, descriptor, status);
            // After the LMU descriptor write, the two bytes 0xFF 0xFF are written through
            // GattHelper.writeTxCredits to the credit characteristic the helper located.
            byte[] credit = new byte[2];
            credit[0] = (byte) 0xFF;
            credit[1] = (byte) 0xFF;
            GattHelper.writeTxCredits(credit,
                mLmuGattHelper.getmTxCreditCharacteristic(), gatt);
          }
          break;
        case 84510761:
          if (hType.equals("")) {
            mXirgoGattServiceManager.onDescriptorWrite(gatt, descriptor, status);
          }
          break;
      }


    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status, String hType) {
      Log.v("CALAMP", "onReliableWriteCompleted()");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status, String hType) {
      Log.v("CALAMP", "onReadRemoteRssi() - " + rssi + " - " + BHelper.getSignalStrength(rssi));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status, String hType) {
      // MTU changes are passed only to the Xirgo manager.
      if (hType.hashCode() == 84510761 && hType.equals("")) {
        mXirgoGattServiceManager.onMtuChanged(gatt, mtu, status);
      }

    }

    @Override
    public void onRawData(String hType, byte[] requestData) {
    }
  };

  /**
   * Periodic check for the GATT-based and tracker transports: with no message for over 120 s a
   * Connected link becomes Tampered; while still Connected it grades each parameter's age but
   * never re-queues a command.
   */
  private Runnable mGattDeviceTamperedCheck = new Runnable() {

    @Override
    public void run() {
      // Example: last message 150 s ago gives 150000 > 120000, so Connected turns Tampered and the
      // grading below is skipped on this run.
      if (System.currentTimeMillis() - mLastMessageTime > LOW_DELAY * 4) {
        synchronized (EldApplication.this) {
          if (mConnectionState == ConnectionState.Connected) {
            mConnectionState = ConnectionState.Tampered;
            if (mCallback != null) {
              mCallback.notifyNewState(mConnectionState);
            }
          }
        }
      }
      if (mConnectionState == ConnectionState.Connected) {

        // Stamps never-seen parameters with now so they start as good instead of failing at once.
        initLastMessageTime();

        processTimeAndMessage(mLastOdometerTime,
            ParamType.ODOMETER);
        processTimeAndMessage(mLastEngineTime, ParamType.ENGINE);
        processTimeAndMessage(mLastSpeedTime, ParamType.SPEED);
        processTimeAndMessage(mLastEngineHoursTime,
            ParamType.ENGINE_HOURS);

      }
    }
  };

  RequestHandler mAtlasEventHandler = new RequestHandler() {

    @Override
    public void onRecv(Context context, BaseRequest request) {

      // Any tracker event proves the link is up, so the state is set to Connected and reported on
      // every event.
      mConnectionState = ConnectionState.Connected;
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);

      }

      // Parses the request into the telemetry fields in mTm: geolocation, date and time, OBD2 tag,
      // odometer, speed, rpm, engine hours and the live flag.
      TelemetryEventHandler eventHandler = new TelemetryEventHandler(request);

      // Stored so AtlasDataInfo.getEventDetails, logged below, describes this event.
      AtlasDataInfo.getInstance().mLastEvent = eventHandler.mTm;
      if (mCallback != null) {
        mCallback.onPacificTrackOBD2Tag(eventHandler.mTm.mObd2);

        // The first event carrying OBD2 data after a connect asks the tracker for its override
        // odometer; later events repeat the request until its reply sets mPT30OdoOffsetCheckDone.
        if(!mPT30OdoOffsetCheckDone && eventHandler.mTm.mObd2 != null) {
          getOverrideOdometerFromPacificTrack();
        }
      }
      switch (eventHandler.mTm.mEvent) {
        // Engine-on triggers a device-info request with a 2 s timeout; deviceInfoHandler forwards
        // the VIN from the reply.
        case EV_ENGINE_ON: {
          //Engine ON-->So update VIN
          GetDeviceInfo deviceInfo = new GetDeviceInfo();
          int TS_TIMEOUT = 2000;
          TrackerService.getInstance().sendRequest(deviceInfo, deviceInfoHandler, TS_TIMEOUT);
          break;
        }
        default:
          break;
      }


      GeolocParam g = eventHandler.mTm.mGeoloc;
      DateTimeParam d = eventHandler.mTm.mDateTime;


      // The details string is assembled only for the log lines below.
      String e = "";
      StringBuilder eventDetails = new StringBuilder();
      String serial = "";
      DeviceInfo deviceInfo = TrackerService.getInstance().getDeviceInfo();
      if (deviceInfo != null){
        serial = deviceInfo.SN;
      }

      eventDetails.append(e).append(serial).append("&lat=").append(g.latitude.toString()).append("&lon=").append(g.longitude.toString()).append("").append(g.satCount).append("&speed=")
          .append(g.speed).append("&head=").append(g.heading).append("&date=").append(d.date).append("&time=").append(d.time);


      Log.d("ATLAS", "EVENT:" + eventHandler.mTm.mEvent.toString() + ":" + eventHandler.mTm.mSeq);
      Log.d("ATLAS", "EVENT Details: " + eventDetails.toString());
      Log.d("ATLAS", "EVENT Details parsed: " + AtlasDataInfo.getInstance().getEventDetails());

      // Acknowledges the event by echoing its sequence number and date back through sendStatus.
      AckEvent ack = new AckEvent(0, request.getValue(BaseRequest.Key.SEQ), request.getValue(BaseRequest.Key.DATE));
      TrackerService.getInstance().sendStatus(ack);
      //Reset last message time
      long lastMessageTime = System.currentTimeMillis();
      // Every event refreshes the message, speed, odometer and engine-hours times, historic ones
      // included, so the tamper check sees those parameters as current whenever events flow;
      // engine time is not touched here.
      mLastMessageTime = lastMessageTime;
      mLastSpeedTime = lastMessageTime;
      mLastOdometerTime = lastMessageTime;
      mLastEngineHoursTime = lastMessageTime;
      //Check if odometer value is historic or real time

      if (eventHandler.mTm.mIsLive) {
        // Live events drive the current readings; the others are historic and go to the
        // unidentified batch.
        processAtlasRealtimeLog(eventHandler, g);
        ConnectionLog.d("ATLAS", "EngineData( RPM: " + eventHandler.mTm.mRpm + " Speed: " + eventHandler.mTm.mVelocity + " Odometer: " + eventHandler.mTm.mOdometer + " Engine Hours: " + eventHandler.mTm.mEngineHours + " )");
        if (eventHandler.mTm.mRpm.intValue() > 0) {
          ConnectionLog.d("ATLAS", "Engine On");
        } else {
          ConnectionLog.d("ATLAS", "Engine Off\n\n");
        }
      } else {
        processHistoricData(eventHandler, g);
        ConnectionLog.d("ATLAS", "" + eventHandler.mTm.mRpm + " Speed: " + eventHandler.mTm.mVelocity + " Odometer: " + eventHandler.mTm.mOdometer + " Engine Hours: " + eventHandler.mTm.mEngineHours + " )");

      }
      // Live events increment mAtlasRecordCount and historic ones reset it, so six live events in
      // a row end the unidentified run: the batch is delivered, then the list, counter and started
      // flag are reset.
      if (mAtlasRecordCount > 5) {
        //assumed all the unidentified logs synced
        if (mCallback != null) {
          mCallback.onUnIdentifiedLogCompleted(mBatchData,
              Long.valueOf(mRecordsCount).intValue(), false);
          mBatchData = new ArrayList<>();
          mAtlasRecordCount = 0;
          mUnidentifiedStarted = false;
          ConnectionLog.d("ATLAS", "UnIdentified Log Completed");
        }
      }

    }
  };

  StatusHandler deviceInfoHandler = new StatusHandler() {
    @Override
    public void onRecv(Context context, BaseStatus baseStatus) {
      String vin = baseStatus.getValue(BaseStatus.Key.VIN);

      // A null or empty VIN is ignored; only a non-empty one reaches onVIN.
      if (!TextUtils.isEmpty(vin)) {
        mCallback.onVIN(vin);

        Log.d("ATLAS", "" + vin);
        String fn = baseStatus.getValue(BaseStatus.Key.FN);
        Log.d("ATLAS", "" + fn);


      }
    }

    @Override
    public void onError(Context context) {
      Log.e("ATLAS", "Timeout: Failed to update VIN after Engine ON! ");
    }
  };

  public synchronized void enableAtlas(Context context, Service service, PT30Data onPT30Data) {
    ConnectionLog.d("ATLAS", "Enabling ATLAS");
    // Needs a device address and does nothing while already Connected; unlike the other enable
    // methods it proceeds from Connecting or Tampered as well.
    if (mBleDeviceAddress == null) {
      return;
    }
    if (mConnectionState == ConnectionState.Connected) {
      return;
    }

    mConnectionState = ConnectionState.Connecting;
    if (mCallback != null) {
      mCallback.notifyNewState(mConnectionState);
    }
    mOnPT30Data = onPT30Data;

    // TrackerService is a singleton, initialised once with the first service passed in.
    if (!TrackerService.getInstance().isInitialized()) {
      TrackerService.getInstance().initialize(service);
    }
    mTrackerObserver.register(context);
    TrackerService.getInstance().setReqHandler(BaseRequest.Type.EVENT, mAtlasEventHandler);

    // Connects only a tracker that is not already connected; the override check flag resets only
    // when connect returns without an exception.
    if (!TrackerService.getInstance().isConnected()) {
      try {
        TrackerService.getInstance().connect(mBleDeviceAddress);
        mPT30OdoOffsetCheckDone = false;
      } catch (TrackerAlreadyConnectedException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Tracker Alert").setMessage("Forget " + e.mBluetoothDevice.getName() + " ?")
            .setCancelable(false)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                TrackerService.getInstance().close();
                try {
                  AtlasDataInfo.getInstance().mLastEvent = null;
                  TrackerService.getInstance().connect(mBleDeviceAddress);
                } catch (TrackerAlreadyConnectedException ex) {
                  Log.e("ATLAS", "Error - " + ex.getMessage());
                  TrackerService.getInstance().close();
                } catch (TrackerNotFoundException ex) {
                  Log.e("ATLAS", "Error - " + ex.getMessage());
                  TrackerService.getInstance().close();
                }
              }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
              }
            });
        builder.show();
      } catch (TrackerNotFoundException e) {
        Toast.makeText(context, mBleDeviceAddress + " not found!", Toast.LENGTH_LONG).show();
      }
    }

    // Starts the GATT-style tamper check, which grades ages but never re-queues commands.
    startTamperCheckScheduler(mGattDeviceTamperedCheck);
  }

  private void processHistoricData(TelemetryEventHandler eventHandler, GeolocParam g) {
    Log.i("ATLAS", "Processing UD Logs");
    // Resets the live-event streak counted in processAtlasRealtimeLog, so completion needs six
    // live events after the last historic one.
    mAtlasRecordCount = 0;

    // Only the first historic event of a run announces the sync start.
    if (!mUnidentifiedStarted) {
      mUnidentifiedStarted = true;
      mCallback.onUnIdentifiedSyncStarted();
    }
    String date = parseDateFromAtlas(eventHandler.mTm.mDateTime.toString());
    String time = parseTimeFromAtlas(eventHandler.mTm.mDateTime.toString());
    // Numeric fields are truncated with intValue before storing.
    EldBatchData batchData = new EldBatchData(g.latitude.doubleValue(), g.longitude.doubleValue(), date, time,
        eventHandler.mTm.mOdometer.intValue(), eventHandler.mTm.mRpm.intValue(),
        eventHandler.mTm.mEngineHours.intValue(), eventHandler.mTm.mVelocity.intValue());

    mCallback.newBatchFound(batchData);
    // Created lazily because this path can run before any count handler has built the list.
    if (mBatchData == null) {
      mBatchData = new ArrayList<>();
    }
    mBatchData.add(batchData);

  }

  private static String parseDateFromAtlas(String atlasTime) {

    // Reformats a tracker timestamp from year-month-day plus time into month-day-year; null
    // returns null. Both formats use the default time zone, so the calendar date is not shifted.
    if (atlasTime == null) {
      return null;
    }

    SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat output = new SimpleDateFormat("MM-dd-yyyy");

    Date initialDate = null;

    try {

      initialDate = input.parse(atlasTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return output.format(initialDate);


  }

  private static String parseTimeFromAtlas(String atlasTime) {

    // Parses the same tracker timestamp pattern as parseDateFromAtlas; null returns null.
    if (atlasTime == null) {
      return null;
    }

    SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat output = new SimpleDateFormat("");

    Date initialDate = null;

    try {

      initialDate = input.parse(atlasTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return output.format(initialDate);
  }

  private void processAtlasRealtimeLog(TelemetryEventHandler eventHandler, GeolocParam g) {
    // Device info is read on every live event so the serial is reported with each reading.
    DeviceInfo mDevice = TrackerService.getInstance().getDeviceInfo();
    if (mCallback != null) {
      // Values go to the callback as doubles with no unit conversion, unlike the bus handlers.
      mCallback.onOdometer(eventHandler.mTm.mOdometer.doubleValue());
      mCallback.onVelocity(eventHandler.mTm.mVelocity.doubleValue());
      mCallback.onEngineHours(eventHandler.mTm.mEngineHours.doubleValue());
      mCallback.onLocation(g.latitude.doubleValue(), g.longitude.doubleValue());
      if (mDevice != null) {
        mCallback.onSerialKey(mDevice.SN);
        ConnectionLog.d("ATLAS", "\nProduct: " + mDevice.product
            + "\nFirmware: " + mDevice.mvi.toString() + "" + mDevice.bvi.toString());
      }

      // Engine state comes from rpm alone: any positive rpm counts as on.
      if (eventHandler.mTm.mRpm.intValue() > 0) {
        //Engine on
        mCallback.onEngine(true);
      } else {
        //Engine off
        mCallback.onEngine(false);
      }
      // Counts consecutive live events for the completion test in mAtlasEventHandler.
      mAtlasRecordCount++;

      mPT30Odometer = eventHandler.mTm.mOdometer.doubleValue();

    }
  }

  public void unregisterTrackerObserver(Service mService) {
    // Counterpart of mTrackerObserver.register in enableAtlas.
    mService.unregisterReceiver(mTrackerObserver);
  }

  //over ride odometer


  public static void setOverrideOdometerToPacificTrack(Double odometer, final PT30OdometerWriteSuccessListener pt30_onWrite) {

    // Divides by 0.62137119 (about 1/1.609344) and truncates: 100.0 becomes 160.93 and is sent as
    // "160"; a null odometer sends "0".
    final String overrideOdo = "" + Double.valueOf(odometer != null ? odometer / 0.62137119 : 0.0).intValue();

    // Writes system variable OO with a 2 s timeout; success logs the serial and passes a message
    // to pt30_onWrite, while an error is only logged.
    SetSystemVar svg = new SetSystemVar();
    svg.setVar("OO", overrideOdo);
    int TS_TIMEOUT = 2000;


    TrackerService.getInstance().sendRequest(svg, new StatusHandler() {

      @Override
      public void onRecv(Context context, BaseStatus baseStatus) {
        Log.d("ATLAS", baseStatus.toString());
        ConnectionLog.d("ATLAS", "Override odometer is set to " + overrideOdo + " on hardware: " + TrackerService.getInstance().getDeviceInfo().SN);
        pt30_onWrite.onWriteSuccess("Override odometer is set to " + overrideOdo + " on hardware: " + TrackerService.getInstance().getDeviceInfo().SN);
      }

      @Override
      public void onError(Context context) {
        ConnectionLog.d("ATLAS", "setOverrideOdometerToPacificTrack PT30_onError");
      }

    }, TS_TIMEOUT);

  }

  public void getOverrideOdometerFromPacificTrack() {
    // Reads system variable OO with a 2 s timeout. Every outcome sets mPT30OdoOffsetCheckDone; a
    // reply with the expected key reports its string parsed as a double with true, and anything
    // else, including an error, reports 0.0 with false.
    GetSystemVar gsvg = new GetSystemVar("OO");
    int TS_TIMEOUT = 2000;

    TrackerService.getInstance().sendRequest(gsvg, new StatusHandler() {
      @Override
      public void onRecv(Context context, BaseStatus baseStatus) {
        Log.d("ATLAS", baseStatus.toString());
        Log.d("ATLAS", "getOverrideOdometerFromPacificTrack PT30_onReceive");
        if(baseStatus != null  && baseStatus.getKV() != null && baseStatus.getKV().containsKey("")) {
          mPT30OdoOffsetCheckDone = true;
          mOnPT30Data.onReadOverrideOdo(Double.valueOf((String) baseStatus.getKV().get("")), true);
        } else {
          mPT30OdoOffsetCheckDone = true;
          mOnPT30Data.onReadOverrideOdo(0.0, false);
        }
      }

      @Override
      public void onError(Context context) {

        ConnectionLog.d("ATLAS", "getOverrideOdometerFromPacificTrack PT30_onError");
        mPT30OdoOffsetCheckDone = true;
        mOnPT30Data.onReadOverrideOdo(0.0, false);
      }
    }, TS_TIMEOUT);

  }


  private void clearReceivedSourceValues() {
    // Empties the three source lists so a restarted observation window starts from nothing.
    if (!mReceived1708Sources.isEmpty()) {
      mReceived1708Sources.clear();
    }
    if (!mReceivedHighSources.isEmpty()) {
      mReceivedHighSources.clear();
    }
    if (!mReceivedLowSources.isEmpty()) {
      mReceivedLowSources.clear();
    }
  }

  private void startDigitalOdometerCheckThread() {
    // Waits ODO_INITIAL_WAIT_TIME plus a 2 s margin (32 s), then asks for a digital odometer only
    // if the link is still Connected, no protocol was chosen and no bus produced a single reading.
    // The elapsed-time test covers a window restarted during the wait: a restart 20 s in leaves
    // only 12 s elapsed, so no request goes out.
    new EldAppWaitThread(new WaitCompleteListener() {
      @Override
      public void onWaitComplete() {
        if (System.currentTimeMillis() - mConnectedTime >= ODO_INITIAL_WAIT_TIME + 2000 && //buffer time
            mConnectionState == ConnectionState.Connected && mSelectedSimmaProtocol == null &&
            mReceivedHighSources.isEmpty() && mReceivedLowSources.isEmpty() && mReceived1708Sources.isEmpty()) {
          requestDigitalOdometer();
        }
      }
    }, (int) ODO_INITIAL_WAIT_TIME + 2000).start(); //buffer time
  }

  private boolean enableNotification(boolean isEnable, BluetoothGattCharacteristic characteristic) {
    // Enables or disables notifications in two steps, the local GATT subscription and then a write
    // of the client configuration descriptor; any failed step or missing descriptor returns false,
    // and true only means the descriptor write was started.
    if (mGattClient == null) {
      throw new NullPointerException("GATT client not initialised.");
    }
    if (!mGattClient.setCharacteristicNotification(characteristic, isEnable)) {
      return false;
    }
    BluetoothGattDescriptor clientConfig =
        characteristic.getDescriptor(GeometrisManager.CharacteristicUuids.CCC.value);
    if (clientConfig == null) {
      return false;
    }

    if (isEnable) {
      clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    } else {
      clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }
    return mGattClient.writeDescriptor(clientConfig);
  }

  private void initLastMessageTime() {

    // Replaces each zero timestamp with now and leaves real ones untouched; mUnIdentifiedStartTime
    // is included, so an unset sync start becomes the time of the first check.
    if (mLastEngineTime == 0) {
      mLastEngineTime = System.currentTimeMillis();
    }

    if (mLastSpeedTime == 0) {
      mLastSpeedTime = System.currentTimeMillis();
    }

    if (mLastOdometerTime == 0) {
      mLastOdometerTime = System.currentTimeMillis();
    }

    if (mLastEngineHoursTime == 0) {
      mLastEngineHoursTime = System.currentTimeMillis();
    }

    if (mUnIdentifiedStartTime == 0) {
      mUnIdentifiedStartTime = System.currentTimeMillis();
    }
    if (mLastOdometer1587Time == 0) {
      mLastOdometer1587Time = System.currentTimeMillis();
    }
  }

  private void processTimeAndMessage(long mLastTime, EldCommand message, ParamType paramType) {
    // Grades how long ago a parameter was seen and, past 120 s, removes and re-adds its request so
    // it is sent again. Examples for now minus last: 10 s gives onGood, 45 s onWarning, 200 s
    // onError plus a re-queue, 16 min all of that plus onFailure.
    if ((System.currentTimeMillis() - mLastTime) > LOW_DELAY * 4) {

      if (mCallback != null) {
        mCallback.onError(paramType);
      }
      // device not responding.
      mQueue.removeMessage(message);
      mQueue.addMessage(message);
      if (System.currentTimeMillis() - mLastTime > CRITICAL_DELAY) {
        if (mCallback != null) {
          ConnectionLog.d("ALERT", "reached critical delay");
          ConnectionLog.d("ALERT", "param :" + paramType.toString());
          ConnectionLog.d("ALERT", "currentTime :" + System.currentTimeMillis());
          ConnectionLog.d("ALERT", "lastTime :" + mLastTime);
          mCallback.onFailure(paramType);
        }

      }
    } else if ((System.currentTimeMillis() - mLastTime) > LOW_DELAY) {
      if (mCallback != null) {
        mCallback.onWarning(paramType);
      }
    } else {
      if (mCallback != null) {
        mCallback.onGood(paramType);
      }
    }
  }

  private void processTimeAndMessageForObd(long mLastTime, ParamType paramType) {
    // The same grading with no re-queue, used for an OBD2 or digital odometer, which has no bus
    // filter to resend.
    if ((System.currentTimeMillis() - mLastTime) > LOW_DELAY * 4) {

      if (mCallback != null) {
        mCallback.onError(paramType);
      }
      // device not responding.
      if (System.currentTimeMillis() - mLastTime > CRITICAL_DELAY) {
        if (mCallback != null) {
          ConnectionLog.d("ALERT", "reached critical delay");
          ConnectionLog.d("ALERT", "param :" + paramType.toString());
          ConnectionLog.d("ALERT", "currentTime :" + System.currentTimeMillis());
          ConnectionLog.d("ALERT", "lastTime :" + mLastTime);
          mCallback.onFailure(paramType);
        }

      }
    } else if ((System.currentTimeMillis() - mLastTime) > LOW_DELAY) {
      if (mCallback != null) {
        mCallback.onWarning(paramType);
      }
    } else {
      if (mCallback != null) {
        mCallback.onGood(paramType);
      }
    }
  }

  public void setLogger(EldLogger logger) {
    // Stored for controllers created later; an existing controller keeps the logger it was given.
    mLogger = logger;
  }

  private volatile EldLogger mLogger;

  public synchronized void enable() {
    ConnectionLog.v(CONNECTION_TAG, "Enabling new threads, connection states: " + mConnectionState);

    // If connection state not disconnected, return
    if (mConnectionState != ConnectionState.Disconnected) {
      return;
    }

    mConnectionState = ConnectionState.Connecting;
    if (mCallback != null) {
      mCallback.notifyNewState(mConnectionState);
    }

    // Builds the channel for mChannelType and wraps it in a new EldController; status changes go
    // to mStatusCallback, which resends the queue on connect.
    EldChannel channel = EldChannelCreator.createChannel(mChannelType,
        mContext, mBleDeviceAddress);
    channel.setStatusCallback(mStatusCallback);
    mController = new EldController(channel);
    mController.setReconnectRate(mReconnectRate);
    mController.setLogger(mLogger);
    mController.open();

    setupHandlers();
    setUpJ1587Handlers();
    setUpHMACHandlers();

    // The send hook chains VIN requests: once a VIN filter has gone out, the matching VIN
    // broadcast request is queued after it.
    mQueue = new EldApplicationReliableQueue(mController, new EldApplicationReliableQueue.MessagesProcessing() {

      @Override
      public void onMessageSend(EldCommand message) {
        if (message == mVinFilterMessage) {
          Log.d(CONNECTION_TAG, "add vin 1939 filter");
          mQueue.addMessage(mVinMessage);
        }
        if (message == mVin1587FilterMessage) {
          Log.d(CONNECTION_TAG, "add vin 1587 filter");
          mQueue.addMessage(mVin1587Message);
        }
      }
    });
    // The firmware version is still -1 here, so this queues commands only if mFiltersEnabled is
    // already true; otherwise the status handler does it once the version is known and HMAC allows
    // it.
    initJ1939Requests();

  }

  private void startTamperCheckScheduler(Runnable task) {
    // Replaces any running tamper scheduler with one that runs task every 10 s after an initial 10
    // s delay.
    shutdownTamperCheckScheduler();
    mScheduler = Executors.newSingleThreadScheduledExecutor();
    mScheduler
        .scheduleWithFixedDelay(task, DELAY, DELAY, TimeUnit.SECONDS);
    Log.d("SCHEDULER", "new scheduler for tamper check");
  }

  private void shutdownTamperCheckScheduler() {
    // shutdown lets a run in progress finish; the field is nulled so the next start creates a
    // fresh executor.
    if (mScheduler != null && !mScheduler.isShutdown()) {
      mScheduler.shutdown();
      mScheduler = null;
      Log.d("SCHEDULER", "shut down scheduler for tamper check");
    }
  }

  private void setUpJ1587Handlers() {

    // Each J1587 handler refreshes the timestamp the tamper check grades and forwards its value.
    mController.addHandler(new EldHandlerVin(new EldHandlerVin.Callback() {

      @Override
      public void onVIN(byte[] data1, byte port) {
        Log.d(CONNECTION_TAG, "" + new String(data1));

        if (mCallback != null) {
          mCallback.onVIN(port, data1);
          ConnectionLog.writeJ1587Log("" + new String(data1));
        }

      }

    }));

    mController
        .addHandler(new EldHandlerRPMJ1587(new EldHandlerRPMJ1587.Callback() {

          @Override
          public void onEngine(boolean stat) {

            // The handler already turns rpm into an engine on/off flag.
            mLastEngineTime = System.currentTimeMillis();
            mCallback.onEngine(stat);
            ConnectionLog.writeJ1587Log("Engine On-->" + stat);

          }
        }));


    mController.addHandler(new EldHandlerEngineHoursJ1587(
        new EldHandlerEngineHoursJ1587.Callback() {

          @Override
          public void onEngineHours(double hours) {
            mLastEngineHoursTime = System.currentTimeMillis();
            mCallback.onEngineHours(hours);
            ConnectionLog.writeJ1587Log("Engine Hours-->" + hours);
          }
        }));

    mController.addHandler(new EldHandlerVelocityJ1587(
        new EldHandlerVelocityJ1587.Callback() {

          @Override
          public void onVelocity(double velocity) {
            mLastSpeedTime = System.currentTimeMillis();
            // The raw value is halved and converted from miles to km: 100 gives 50 × 1.609344 =
            // 80.4672.
            mCallback.onVelocity(velocity * 0.5 * MILES_TO_KM_CONSTANT);
            ConnectionLog.writeJ1587Log("Velocity-->" + velocity);

          }
        }));

    mController.addHandler(new EldHandlerDistanceJ1587(
        new EldHandlerDistanceJ1587.Callback() {
          @Override
          public void onDistance(double distance, byte source) {
            // Ignored completely once a digital odometer is in use.
            if(mIsUsingDigitalOdometer) {
              return;
            }
            mLastOdometer1587Time = System.currentTimeMillis();
            ConnectionLog.d("CONNECTION_ODO", "Odometer1708-->" + distance + " Source-->" + source);
            // Within the first 30 s after mConnectedTime, or before it is set, only the source is
            // recorded at the end of the method. After that the first reading picks a protocol if
            // none is chosen, and values are forwarded only when J1708 won and the source matches
            // the chosen one.
            if(mConnectedTime != null && System.currentTimeMillis() - mConnectedTime > ODO_INITIAL_WAIT_TIME) {
              if(mConnectedTime == null) {
                mConnectedTime = System.currentTimeMillis();
                mReceived1708Sources.add(source);
                return;
              } else {

                if (mSelectedSimmaProtocol == null) {
                  mReceived1708Sources.add(source);
                  setSimmaProtocol();
                }

                if(mSelectedSimmaProtocol != SimmaProtocol.J1708) {
                  ConnectionLog.d("CONNECTION_ODO", "not using this J1708 value, using protocol is" + mSelectedSimmaProtocol.toString());
                  return;
                }

                if(source != mUsing1708Source) {
                  ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low source:"+ source + " using source is" + mUsing1708Source.toString());
                  //not using this source
                  return;
                }

                if (mCallback != null) {
                  // Converted from miles to km; this path refreshes mLastOdometer1587Time at its
                  // top rather than mLastOdometerTime.
                  mCallback.onOdometer(distance * MILES_TO_KM_CONSTANT);//in kilometres
                } else {
                  ConnectionLog.writeJ1587Log("odometer : " + distance + "callback null");
                }

                return;
              }
            }

            ConnectionLog.d("CONNECTION_ODO", "odo wait time not exceeded - received at 1708");
            mReceived1708Sources.add(source);

          }

        }));

  }

  private void setupHandlers() {
    // Unidentified-record handlers are registered first, then the bus, catch-all, status and
    // digital odometer handlers.
    setupUDHandlers();
    mController.addHandler(new EldHandlerDistance(
        new EldHandlerDistance.Callback() {
          @Override
          public void onDistance(long dist, long trip, byte source) {
            if(mIsUsingDigitalOdometer){
              return;
            }

            ConnectionLog.d("CONNECTION_ODO", "onDistance-->" + dist + " Source-->" + source);
            // Raw counts at or above MAX_ODO_VALUE are dropped before any source is recorded.
            if(isInvalidOdometer(dist)) {
              ConnectionLog.d("CONNECTION_ODO", "Invalid odometer" + dist + " Source-->" + source);
              return;
            }
            // Same window logic as the J1587 handler for the low-resolution J1939 distance: record
            // the source during the first 30 s, then choose a protocol once and forward only
            // J1903_LOW readings from mUsingLowSource.
            if(mConnectedTime != null && System.currentTimeMillis() - mConnectedTime > ODO_INITIAL_WAIT_TIME) {

              if(mConnectedTime == null) {
                mConnectedTime = System.currentTimeMillis();
                mReceivedLowSources.add(source);
                return;
              } else {

                if (mSelectedSimmaProtocol == null) {
                  mReceivedLowSources.add(source);
                  setSimmaProtocol();
                }

                if(mSelectedSimmaProtocol != SimmaProtocol.J1903_LOW) {
                  ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low value, using protocol is" + mSelectedSimmaProtocol.toString());
                  return;
                }

                if(source != mUsingLowSource) {
                  ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low source:"+ source + " using source is" + mUsingLowSource.toString());
                  //not using this source
                  return;
                }

                // Only forwarded readings refresh the odometer timestamp, so readings from an
                // ignored bus or source cannot hide a stale chosen one.
                mLastOdometerTime = System.currentTimeMillis();
                if(mCallback != null) {
                  Log.d("DIST", "distance = " + dist + " : trip = " + trip);
                  // dist and trip are scaled by Resolution.DistancePerBitLow; onOdometerRaw
                  // receives both, with false marking the low-resolution source.
                  mCallback.onOdometer(dist * 1.0 * Resolution.DistancePerBitLow);
                  mCallback.onOdometerRaw(dist * 1.0 * Resolution.DistancePerBitLow, trip * 1.0 * Resolution.DistancePerBitLow,false);
                } else {
                    ConnectionLog.i("CONNECTION_ODO", "distance : " + dist + "callback null");
                  }

                return;

              }
            }

            ConnectionLog.d("CONNECTION_ODO", "odo wait time not exceeded - received at low");
            mReceivedLowSources.add(source);

          }

          @Override
          public void onDistanceHigh(long dist, long trip, byte source) {

            if(mIsUsingDigitalOdometer) {
              return;
            }

            ConnectionLog.d("CONNECTION_ODO", "onDistanceHigh" + dist + " Source-->" + source);
            if(isInvalidOdometer(dist)) {
              ConnectionLog.d("CONNECTION_ODO", "Invalid odometer" + dist + " Source-->" + source);
              return;
            }
            // The same sequence for the high-resolution distance; setSimmaProtocol chooses
            // J1903_HIGH only once at least two high readings have been recorded.
            if(mConnectedTime != null && System.currentTimeMillis() - mConnectedTime > ODO_INITIAL_WAIT_TIME) {
                if(mConnectedTime == null) {
                  mConnectedTime = System.currentTimeMillis();
                  mReceivedHighSources.add(source);
                  return;
                } else {

                  if(mSelectedSimmaProtocol == null) {
                    mReceivedHighSources.add(source);
                    setSimmaProtocol();
                  }

                  if(mSelectedSimmaProtocol != SimmaProtocol.J1903_HIGH) {
                    ConnectionLog.d("CONNECTION_ODO", "not using this J1939 high value, using protocol is" + mSelectedSimmaProtocol.toString());
                    return;
                  }

                  if(source != mUsingHighSource) {
                    ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low source:" + source + " using source is" + mUsingHighSource.toString());
                    //not using this source
                    return;
                  }

                  mLastOdometerTime = System.currentTimeMillis();
                  if(mCallback != null) {
                    Log.d("DIST", "distance high = " + dist + " : trip = " + trip);
                    // Scaled by Resolution.DistancePerBitHigh; true marks the high-resolution
                    // source for onOdometerRaw.
                    mCallback.onOdometer(dist* 1.0 * Resolution.DistancePerBitHigh);
                    mCallback.onOdometerRaw(dist* 1.0 * Resolution.DistancePerBitHigh, trip * 1.0 * Resolution.DistancePerBitHigh, true);
                  } else {
                      ConnectionLog.i("CONNECTION_ODO", "distance : " + dist + "callback null");
                    }
                  return;

                }
            }

            ConnectionLog.d("CONNECTION_ODO", "odo wait time not exceeded = received at high");
              mReceivedHighSources.add(source);

          }


        }));

    mController.addHandler(new EldHandlerVin1939(
        new EldHandlerVin1939.Callback() {
          @Override
          public void onVIN(byte port, byte[] data) {
            Log.d(CONNECTION_TAG, "" + new String(data));
            if (mCallback != null) {
              // Passes the port and raw VIN bytes through; decoding the text is left to the
              // callback.
              mCallback.onVIN(port, data);
            }
          }
        }));

    mController.addHandler(new EldHandlerReceiptTxJ1939(
        new EldHandlerReceiptTxJ1939.Callback() {

          @Override
          public void onReceiptTxJ1939(byte port, long pgn, byte priority,
                                       byte da, byte sa, byte[] data) {
            // Speed comes from bytes 1 and 2 combined by bytesToWord; the word 65535 is skipped
            // and any other is scaled by Resolution.VelocityPerBit. The timestamp is refreshed
            // even for skipped or short frames.
            if (pgn == Pgn.VehicleSpeed) {
              mLastSpeedTime = System.currentTimeMillis();
              if ( mCallback != null && data != null && data.length >= 3 ) {
                if (EldMessageUtils.bytesToWord(data[2], data[1]) != 65535 ) {
                  double speed = EldMessageUtils.bytesToWord(data[2], data[1]) * 1.0
                                 * Resolution.VelocityPerBit;
                  mCallback.onVelocity(speed);
                  ConnectionLog.d("Speed J1939:", "" + speed);
                }
              }

            }

            // Engine on means byte 3 or byte 4 is non-zero; both zero means off.
            if (pgn == Pgn.EngineSpeed) {
              mLastEngineTime = System.currentTimeMillis();
              if ( mCallback != null && data != null && data.length >= 5 ) {
                mCallback.onEngine((data[3] | data[4]) != 0);
              }
            }
          }

        }));

    // Catch-all handler: every message refreshes mLastMessageTime and turns a Tampered link back
    // to Connected, under the same lock as the tamper check.
    mController.addHandler(new EldHandler() {
      @Override
      public void handleMessage(EldMessage message) {
        synchronized (EldApplication.this) {
          if (mConnectionState == ConnectionState.Tampered) {
            mConnectionState = ConnectionState.Connected;
            if (mCallback != null) {
              mCallback.notifyNewState(mConnectionState);
            }
          }
          mLastMessageTime = System.currentTimeMillis();
        }

      }

      @Override
      public boolean isMessageForHandler(EldMessage message) {
        return true;
      }
    });

    mController.addHandler(new EldHandlerEngineHours(
        new EldHandlerEngineHours.Callback() {
          @Override
          public void onEngineHours(double hours) {
            ConnectionLog.d(CONNECTION_TAG, "Engine Hours J1939 = " + hours);
            mLastEngineHoursTime = System.currentTimeMillis();

            if (mCallback != null) {
              mCallback.onEngineHours(hours);
            }
          }
        }));

    setupLocationHandler();

    mController.addHandler(new EldHandlerStatus() {
      @Override
      public void onStatus(byte[] DQ) {
        // Needs at least 15 bytes because the versions sit at indexes 13 and 14; shorter payloads
        // are ignored.
        if (DQ == null || DQ.length < 15) {
          return;
        }
        mHardwareVersion = DQ[13] & 0xFF;
        mSoftwareVersion = DQ[14]  & 0xFF;
        // The version is reported at once for firmware below 62, and for 62 and up only once HMAC
        // is unlocked; each status message passes here, so the first one after unlock reports it.
        if(mHMACUnlocked || mSoftwareVersion < 62) {
          mCallback.onSimmaVersion(DQ[13] & 0xFF, DQ[14]  & 0xFF);
        }
        // enableHMACSecurity itself skips firmware below 60 and exchanges already pending or done.
        enableHMACSecurity(DQ[14] & 0xFF );

        // Below firmware 62 the status path queues the requests, but the init methods still need
        // filters enabled or firmware below 60, so firmware 60 and 61 queue nothing until the
        // unlock.
        if (!mInitiateSimmaRequests && mSoftwareVersion < 62) {
          if(mSelectedSimmaProtocol == SimmaProtocol.OBD2) {
            initOBD2Requests();
          } else {
            initJ1939Requests();
          }
        }
      }
    });

    setUpDigitalOdometerHandler();
  }

  private void setUpDigitalOdometerHandler() {
    mController.addHandler(new EldHandlerDigitalOdometer() {

      @Override
      public void onDigitalOdometer(int digitalOdo) {

        // Digital readings always refresh the odometer timestamp but reach onOdometer only after
        // the set request has completed; the value is multiplied by 0.1 and converted from miles,
        // so 12345 becomes 1234.5 × 1.609344 ≈ 1986.74 km.
        mLastOdometerTime = System.currentTimeMillis();

        if(mDigitalOdometerState == DigitalOdometerStates.REQUEST_COMPLETED && mCallback != null) {
          mCallback.onOdometer(digitalOdo * 0.1 * MILES_TO_KM_CONSTANT); //KMS
        }

        ConnectionLog.d("DIGITAL_ODO", "Digital odometer received: "+ digitalOdo * 0.1);


      }

    });
  }

  private void setupLocationHandler() {
    mController.addHandler(new EldHandlerLocation() {

      @Override
      public void onLocation(double latitude, double longitude) {
        Log.d(CONNECTION_TAG, "Location = " + latitude + "," + longitude);
        if (mCallback != null) {
          mCallback.onLocation(latitude, longitude);
        }

      }
    });
  }

  private void setupUDHandlers() {
    mController.addHandler(new EldHandlerBatchRecord() {

      @Override
      public void onParsedRecord(double latitude, double longitude, String date, String time, int odometer, int engineSpeed, int engineHours, int roadSpeed) {
        Log.v("CONNECTION UD", "onParsedRecord: " + latitude + "," + longitude + "," + date + "," + time + "," + odometer + "," + engineSpeed + "," + engineHours + "," + roadSpeed);

        // Records that arrive after the run is complete are dropped.
        if (uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED) {
          /*UnidentifiedLog process completed*/
          return;
        }
        EldBatchData batchData = new EldBatchData(latitude, longitude, date, time, odometer, engineSpeed, engineHours, roadSpeed);
        mCallback.newBatchFound(batchData);
        // The list was created by onRecCount before the batch request was queued; the receive time
        // drives the stalled-batch re-request in mCheckTamper.
        mBatchData.add(batchData);
        mLastUnIdentifiedBatchRecievedTime = System.currentTimeMillis();
      }

      @Override
      public void onComplete() {

        Log.v(CONNECTION_TAG, "record Syncing: " + mBatchData.size() + "/" + mRecordsCount);
        // Once the run is complete, each batch end only queues a discard.
        if (uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED) {
          /*UnidentifiedLog process completed*/
          mQueue.addMessage(mEldCommandDiscardRecord);
          return;
        }

        // Integer percentage: 37 of 120 records gives 3700 / 120 = 30.
        int progress = mBatchData.size() * 100 / mRecordsCount;
        Log.v(CONNECTION_TAG, "progerss - Eld App: " + progress);
        mCallback.onProgress(progress);

        // A run that counts as complete is delivered here; the discard below is queued after every
        // batch either way.
        if (isUnidentifiedLogCompleted()) {
          //assumed all the unidentified logs synced
          uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED;
          Log.v(CONNECTION_TAG, "Complete unIdentified data syncing");
          processBatchData();
        }
        mQueue.addMessage(mEldCommandDiscardRecord);//after complete, discard all the records

      }

    });

    mController.addHandler(new EldHandlerRecCount() {
      @Override
      public void onRecCount(int count) {
        // Leaving REQ_COUNT stops mCheckTamper from re-queueing the count request; a zero or
        // negative count ends the process here.
        uniIdentifiedCurrentState = UnIdentifiedProcessStates.REQ_COUNT_SUCCESS;
        mQueue.removeMessage(mRecordsCountRequest);
        mRecordsCount = count;
        Log.v(CONNECTION_TAG, "Count: " + count);
        if (mRecordsCount <= 0) {
          //no unidentified logs received

          return;
        }
        //Initialise data
        mBatchData = new ArrayList<>();
        // Reference time for the timestamp test in isUnidentifiedLogCompleted.
        mUnIdentifiedStartTime = System.currentTimeMillis();

        mQueue.addMessage(mEldBatchRequest);
        mCallback.onUnIdentifiedSyncStarted();
        uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESSING;
      }
    });
  }

  private boolean isUnidentifiedLogCompleted() {
    EldBatchData mNewElbBatchData = null;
    // Complete when enough records arrived. Otherwise it walks back from the newest record to the
    // latest one with non-zero latitude and longitude, and counts the run complete if that
    // record's UTC date and time is after the sync start. A parse failure or no such record means
    // not complete.
    if (mBatchData.size() >= mRecordsCount) {
      ConnectionLog.d(CONNECTION_TAG, "completed unIdentified record sync");
      return true;
    } else {
      // find the latest record with a valid location
      for (int i = mBatchData.size() - 1; i > 0; i--) {
        EldBatchData candidate = mBatchData.get(i);
        if (candidate.getLatMin() != 0.0 && candidate.getLonMin() != 0.0) {
          mNewElbBatchData = candidate;
          break;
        }
      }
      if (mNewElbBatchData == null) {
        return false;
      }
      // Record dates are parsed as UTC in the MM-dd-yyyy HH:mm:ss layout the batch records carry.
      SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date date = null;
      try {
        date = format.parse(mNewElbBatchData.getDate() + " " + mNewElbBatchData.getTime());

        long receivedTime = date.getTime();
        if (receivedTime > mUnIdentifiedStartTime) {
          ConnectionLog.d(CONNECTION_TAG, "Time mismatch");
          return true;
        }
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  private void processBatchData() {

    // Hands over the whole batch with the expected count, then starts a fresh list, so this class
    // no longer adds to the delivered one.
    mCallback.onUnIdentifiedLogCompleted(mBatchData, mRecordsCount, false);
    mBatchData = new ArrayList<>();

  }

  public void disable() {

    ConnectionLog.v(CONNECTION_TAG, String.format("Disabling previous threads, connection states: %s", mConnectionState));

    // Tears down in order: schedulers, controller, GeometrisManager client, IOSIX link, then state
    // and queue, then the tracker. An exception is logged and skips the remaining steps.
    try{
      shutdownTamperCheckScheduler();
      if (mObd2Scheduler != null) {
        mObd2Scheduler.shutdown();
      }

      if (mController != null) {
        mController.close();
      }

      // The GeometrisManager client is disconnected and closed only while the state is Connected.
      if ((mGattClient != null) && (mConnectionState == ConnectionState.Connected)) {
        ConnectionLog.d(CONNECTION_TAG, "Disconnecting from geometris");
        mGattClient.disconnect();
        mGattClient.close();
      }

      if(mIosixConnectivityManager != null) {
        ConnectionLog.d("IOSIX_TAG", "Disconnecting from IOSIX_TAG");
        mIosixConnectivityManager.disconnect();
      }

      mConnectionState = ConnectionState.Disconnected;
      if(mCallback != null) {
        mCallback.notifyNewState(mConnectionState);
      }

      // Dropping the controller stops getParam and sendDigitalOdometerSetRequest, which both
      // null-check it.
      mController = null;

      if (mQueue != null) {
        mQueue.clear();
        mQueue = null;
      }

      if(TrackerService.getInstance().getDevice() != null){
        TrackerService.getInstance().disconnect();
        TrackerService.getInstance().close();
      }

    } catch (Exception ex) {
      ConnectionLog.d(CONNECTION_TAG, "Error while executing EldApplication disable()");
      ConnectionLog.d(CONNECTION_TAG, ex.getMessage());
    }

  }

  public EldApplication(Application context, String bleDeviceAddress,
                        EldData callback, EldChannelType channelType, boolean isAOBRD, Long truckId,
                        HMACAuthenticator authenticator) {
    // Starts Disconnected with no message time; the enable methods that guard on Disconnected rely
    // on this starting state.
    mConnectionState = ConnectionState.Disconnected;
    mLastMessageTime = 0;
    mContext = context;
    mBleDeviceAddress = bleDeviceAddress;
    mCallback = callback;
    mChannelType = channelType;
    mIsAOBRD = isAOBRD;
    mTruckId = truckId;
    // The GeometrisManager is built once here and reused across reconnects.
    mGManager = new GeometrisManager(mCallback, this, this);

    mHMACUnlocked = false;
    mUnidentifiedStarted = false;
    // A single seed request object, so queue membership can be tested before adding it.
    eldCommandRequestHMACSeed = new EldCommandRequestHMACSeed((byte) 0x6e, null);
    hmacAuthenticator = authenticator;
  }

  public void setReconnectRate(long reconnectRate) {
    mReconnectRate = reconnectRate;
    // If mController is already created and we want to
    // change reconnect rate
    if (mController != null) {
      mController.setReconnectRate(mReconnectRate);
    }
  }


  public synchronized void enableOBD2(double mLastOdometerValue, long mLastEngineHoursValue) {
    if (mConnectionState != ConnectionState.Disconnected)

    {
      return;
    }

    mConnectionState = ConnectionState.Connecting;
    if (mCallback != null)

    {
      mCallback.notifyNewState(mConnectionState);
    }

    EldChannel channel = EldChannelCreator.createChannel(mChannelType,
        mContext, mBleDeviceAddress);
    channel.setStatusCallback(mStatusCallback);
    mController = new EldController(channel);
    mController.setReconnectRate(mReconnectRate);
    mController.setLogger(mLogger);
    mController.open();

    // The last known odometer is the floor an OBD2 reading must reach before mIsDigitalOdometerSet
    // turns true. The engine-hours value is used as a start time in milliseconds, and reported
    // hours are the minutes since it divided by 60.
    this.mLastOdometerValue = mLastOdometerValue;
    this.mLastEngineHoursValue = mLastEngineHoursValue;
    // mIsDigitalOdometerSet is static, so this reset affects every instance.
    mIsDigitalOdometerSet = false;

    setupObd2Handlers();
    setUpHMACHandlers();
    // The protocol is fixed to OBD2, so mCheckTamper grades the odometer without re-queueing bus
    // odometer requests.
    mSelectedSimmaProtocol = SimmaProtocol.OBD2;
    mQueue = new EldApplicationReliableQueue(mController, null);
    initOBD2Requests();

  }

  public synchronized void enableGeoMetrics(final String deviceAddress) {
    mDeviceToConnect = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
    if (mDeviceToConnect == null) {
      ConnectionLog.d(CONNECTION_TAG, "Device to connect is null");
      return;
    }
    // On API 18 and later it reports Connecting, opens a GATT client with autoConnect false and
    // mGattCallback, refreshes the device cache, hands the client to the manager and starts the
    // GATT tamper check. mConnectionState itself changes only in the callbacks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      ConnectionLog.d(CONNECTION_TAG, "Trying to connect");
      mCallback.notifyNewState(ConnectionState.Connecting);
      mGattClient = mDeviceToConnect.connectGatt(mContext, false, mGattCallback);
      GattHelper.refreshDeviceCache(mGattClient);
      mGManager.setGattClient(mGattClient);
      startTamperCheckScheduler(mGattDeviceTamperedCheck);
    }

  }


  private BluetoothDevice mDeviceToConnect = null;

  public void reConnectIosix(Application mContext, String bleDeviceAddress) {
    if (mIosixConnectivityManager != null) mIosixConnectivityManager.disconnect();
    enableIosix(mContext, bleDeviceAddress);
  }

  public void updateIosixFirmware(String firmwarePath) {
    // Firmware updates go only to a connected IOSIX device; the check reads the connectivity
    // manager's static state, not mConnectionState.
    if (IosixConnectivityManager.sConnectionState == ConnectionState.Connected) {
      if (mIosixConnectivityManager != null) {
        mIosixConnectivityManager.updateFirmware(firmwarePath);
      }
    }
  }

  public synchronized void enableIosix(Application mContext, String deviceAddress) {
    // Guarded by the connectivity manager's static state, which all instances share. The manager
    // is created once, and its reconnect hook calls GattReconnectTimer with "IOSIX", which ends in
    // the IOSIX_RECONNECT broadcast.
    if (IosixConnectivityManager.sConnectionState == ConnectionState.Connected) {
      return;
    }

    mConnectionState = ConnectionState.Connecting;
    if (mCallback != null) {
      mCallback.notifyNewState(mConnectionState);
    }

    ConnectionLog.d("IOSIX_TAG", "Enabling IOSIX_TAG");
    if (mIosixConnectivityManager == null) {
      mIosixConnectivityManager = new IosixConnectivityManager(mCallback, this, mBleDeviceAddress, mContext, mGattConnectionListener) {
        @Override
        public void reconnect() {
          GattReconnectTimer("IOSIX");
        }
      };
    }
    mIosixConnectivityManager.startConnection();

    startTamperCheckScheduler(mGattDeviceTamperedCheck);

  }

  private void setupObd2Handlers() {
    // OBD2 mode registers the reading handler, a catch-all freshness handler, the
    // unidentified-record and location handlers, and a status handler that queues OBD2 requests.
    mController.addHandler(getObd2Handler(mCallback));
    mController.addHandler(new EldHandler() {
      @Override
      public void handleMessage(EldMessage message) {
        synchronized (EldApplication.this) {
          if (mConnectionState == ConnectionState.Tampered) {
            mConnectionState = ConnectionState.Connected;
            if (mCallback != null) {
              mCallback.notifyNewState(mConnectionState);
            }
          }
          mLastMessageTime = System.currentTimeMillis();
        }
      }

      @Override
      public boolean isMessageForHandler(EldMessage message) {
        return true;
      }
    });
    setupUDHandlers();
    setupLocationHandler();
    mController.addHandler(new EldHandlerStatus() {
      @Override
      public void onStatus(byte[] DQ) {
        if (DQ == null || DQ.length < 15) {
          return;
        }
        mHardwareVersion = DQ[13] & 0xFF;
        mSoftwareVersion = DQ[14] & 0xFF;
        if (mHMACUnlocked || mSoftwareVersion < 62) {
          mCallback.onSimmaVersion(DQ[13] & 0xFF, DQ[14] & 0xFF);
        }
        enableHMACSecurity(DQ[14] & 0xFF);
        // Below firmware 62 the first status message queues the OBD2 requests, still subject to
        // initOBD2Requests' own firmware and HMAC gate.
        if (!mInitiateSimmaRequests && mSoftwareVersion < 62) initOBD2Requests();
      }
    });
    // Polls with getRequestsGroup: first run after 10 s, then 16 s after each run ends. A run
    // sleeps 12 s between its requests, so runs start about every 28 s.
    mObd2Scheduler = Executors.newSingleThreadScheduledExecutor();
    mObd2Scheduler
        .scheduleWithFixedDelay(getRequestsGroup(), REQUESTS_GROUP, 16000, TimeUnit.MILLISECONDS);
  }

  EldHandler getObd2Handler(final EldData msgQueue) {
    return new EldHandlerReceiptTxObd2(new EldHandlerReceiptTxObd2.Callback() {

      @Override
      public void onReceiptTxObd2(byte port, byte sa,
                                  byte format, byte sar, byte pid, byte[] data2) {

        // Branches on data2[0]: 0x0C is treated as engine speed, 0x0D as vehicle speed, 0x1F as
        // seconds of run time, 0x02 as VIN bytes and 0x2E as odometer. Each branch checks its own
        // length and refreshes its timestamp.
        if (data2 == null || data2.length == 0) {
          return;
        }

        if (data2[0] == 0x0C && data2.length >= 3) {

          // Computes (A × 256 + B) / 4 in integer arithmetic: bytes 0x1A and 0xF8 give 6904 / 4 =
          // 1726; any positive value means engine on.
          float speed = ((data2[1] & 0xFF) * 256 + (data2[2] & 0xFF)) / 4;

          msgQueue.onEngine((speed > 0) ? true : false);
          ConnectionLog.d("Engine Speed OBD2:",
              speed + "");

          setmLastEngineTime(System.currentTimeMillis());

        } else if (data2[0] == 0x0D && data2.length >= 2) {

          // Speed is the single unsigned byte, passed on without conversion.
          float speed2 = (float) (data2[1] & 0xFF);
          msgQueue.onVelocity(speed2);
          ConnectionLog.d("Speed OBD2:",
              "" + speed2);

          setmLastSpeedTime(System.currentTimeMillis());
        } else if (data2[0] == 0x1F && data2.length >= 3) {

          // Two bytes of seconds divided by 3600: 0x1C and 0x20 give 7200 s, i.e. 2.0 h.
          double hours_obd2 = (double) ((data2[1] & 0xFF) * 256 + (data2[2] & 0xFF)) / 3600;
          msgQueue.onEngineHours(hours_obd2);
          ConnectionLog.d("Engine Hours OBD2:",
              "" + hours_obd2);

          setmLastEngineHoursTime(System.currentTimeMillis());
        } else if (data2[0] == 0x02) {
          ConnectionLog.d(CONNECTION_TAG, "");
          // VIN text runs from index 2 up to, but not including, the last byte; format is passed
          // as the port argument of onVIN.
          if ((data2.length - 1) >= 2) {
            ConnectionLog.d(CONNECTION_TAG,
                "" + new String(Arrays.copyOfRange(data2, 2, data2.length - 1)));
            msgQueue.onVIN(format, Arrays.copyOfRange(data2, 2, data2.length - 1));
          } else {
            ConnectionLog.d(CONNECTION_TAG, "VIN:VIN Received:not enough data");
          }

        } else if (data2[0] == 0x2E && data2.length >= 5) {
          // Four big-endian bytes divided by 10: 0x00 0x01 0x86 0xA0 gives 100000 / 10 = 10000.0.
          double odometer = msbbufto24(data2, 1) / 10;

          // These engine hours are not read from the device: they are minutes since
          // mLastEngineHoursValue, so 90 elapsed minutes reports 1.5 h.
          double engineHours = (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - mLastEngineHoursValue));

          // A reading at or above the floor marks the odometer as set and raises the floor, which
          // switches the polling group from the set request to reading the odometer.
          if (odometer >= mLastOdometerValue) {
            mIsDigitalOdometerSet = true;
            mLastOdometerValue = odometer;
          }
          msgQueue.onOdometer(odometer);
          msgQueue.onEngineHours(engineHours / 60);
          setmLastOdometerTime(System.currentTimeMillis());
          setmLastEngineHoursTime(System.currentTimeMillis());

          ConnectionLog.d("ODOMETER_OBD2", String.valueOf(odometer));

          ConnectionLog.d("ENGINE_HOURS_OBD2", String.valueOf(engineHours / 60));
        }

      }
    });
  }

  public void disconnectBluetooth() {
    Log.v("LOGOUT", "mBluetoothGatt = " + mBluetoothGatt);
    // Closes the GattServices-based connection and forgets both handles and the listener, then
    // stops IOSIX with its retries; mDisableReconnection blocks any reconnect wait that finishes
    // later.
    if (mBluetoothGatt != null) {
      mBluetoothGatt.close();

      Log.v("LOGOUT", "disconnectBluetooth");
      mBluetoothGatt = null;
      bluetoothGatt = null;
      mGattConnectionListener = null;
    }


    if(mIosixConnectivityManager != null) {
      ConnectionLog.d("IOSIX_TAG", "Disconnecting from IOSIX_TAG");
      mIosixConnectivityManager.disconnectAndStopRetry();
    }

    mDisableReconnection = true;
  }

  private void unpairDevice(BluetoothDevice device) {
    // Calls BluetoothDevice.removeBond through reflection; any failure is only logged.
    try {
      Method m = device.getClass()
          .getMethod("removeBond", (Class[]) null);
      m.invoke(device, (Object[]) null);
    } catch (Exception e) {
      Log.e("", e.getMessage());
    }
  }

  public ConnectionState getConnectionState() {
    return mConnectionState;
  }

  Runnable getRequestsGroup() {
    return new Runnable() {
      @Override
      public void run() {
        // Requests are spaced REQUEST_DELAY (3 s) apart on the scheduler thread. Until
        // mIsDigitalOdometerSet is true the odometer slot sends the set request carrying
        // mLastOdometerValue; after that it reads 0x2E.
        getRPM();
        safeSleep(REQUEST_DELAY);
        getSpeed();
        safeSleep(REQUEST_DELAY);
        getEngineHours();
        safeSleep(REQUEST_DELAY);
        if(!mIsDigitalOdometerSet) {
          sendDigitalOdometerSetRequest();
          safeSleep(REQUEST_DELAY);
        } else {
          getOdometer();
          safeSleep(REQUEST_DELAY);
        }
        getVin();
      }
    };
  }

  void getRPM() {
    byte data[] = new byte[2];
    // Each getter builds a two-byte request, 0x01 followed by the code that getObd2Handler decodes
    // in data2[0].
    data[0] = 0x01;
    data[1] = 0x0C;

    getParam(data);

  }

  void getParam(byte[] data) {
    // Addressing fields are the same for every OBD2 request; only data varies. The result
    // callbacks are empty, so send outcomes are not tracked and missing replies show up only as
    // stale timestamps.
    byte port = 0x00;
    byte sa = 0x33;
    byte pri = (byte) 0xF1;
    byte pg = 0x06;
    byte da = (byte) 0xDB;

    if (mController != null) {
      mController.sendCommand(new EldCommandSendTxObd2(port, sa, pri, pg, da, data, new FutureCallback<Boolean>() {
        @Override
        public void onResult(Boolean result) {

        }

        @Override
        public void onError(Throwable error) {

        }
      }));
    }
  }

  void safeSleep(long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  void getEngineHours() {
    byte data[] = new byte[2];
    data[0] = 0x01;
    data[1] = 0x1F;

    getParam(data);

  }

  void getSpeed() {
    byte data[] = new byte[2];
    data[0] = 0x01;
    data[1] = 0x0D;

    getParam(data);

  }

  void getOdometer() {
    byte data[] = new byte[2];
    data[0] = 0x01;
    data[1] = 0x2E;

    getParam(data);

  }

  void getVin() {
    byte data[] = new byte[]{};

    getParam(data);

  }

  void sendDigitalOdometerSetRequest() {
    // Sends through the controller directly, not through the reliable queue, carrying the current
    // odometer floor.
    if (mController != null) {
      mController.sendCommand(new EldSetDigitalOdometerRequest(mLastOdometerValue) {
            @Override
            public void onDatagramSend() {

            }
          }
      );

    }
  }

  private EldStatusListener mStatusCallback = new EldStatusListener() {

    @Override
    public void onConnect() {
      synchronized (EldApplication.this) {
        // Only a transition into Connected does anything: it stamps never-seen times, reports,
        // clears HMAC state and pending commands, resends the queue and resets retries; repeated
        // connect events are ignored.
        if (mConnectionState != ConnectionState.Connected) {
          initLastMessageTime();
          mConnectionState = ConnectionState.Connected;
          if (mCallback != null) {
            mCallback.notifyNewState(mConnectionState);
          }

          // resetting HMAC parameters
          resetHMACParams();
          mQueue.send();
          mRetryCount = 0;
        }
      }
    }


    @Override
    public void onWaiting() {
      // Waiting for the channel counts as Tampered; the tamper dialog fires on the first and tenth
      // consecutive wait, since onConnect resets the count.
      mConnectionState = ConnectionState.Tampered;
      mRetryCount++;
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);
        switch (mRetryCount) {
          case 1:
          case 10:
            mCallback.triggerTamperedDialog(mRetryCount);

            break;
        }
      }
    }

    @Override
    public void onFound(boolean b) {
      if (mCallback != null) {
        mCallback.notifyFoundState(b);
      }

    }
  };


  private void disconnect() {
    // Closes the GeometrisManager client without calling disconnect; used by the disconnect
    // callbacks before a reconnect wait starts.
    if (mGattClient != null) {
      mGattClient.close();
    }
  }

  @Override
  public void onReceivedData() {
    // GeometrisManager data keeps the link fresh for the tamper check.
    mLastMessageTime = System.currentTimeMillis();
  }

  @Override
  public void onReceivedUDCount(int count) {
    // The expected count comes from GeometrisManager; the start time is set only if no run has set
    // it yet.
    mRecordsCount = count;
    if (mUnIdentifiedStartTime == 0) {
      mUnIdentifiedStartTime = System.currentTimeMillis();
    }
    ConnectionLog.d(CONNECTION_TAG, "UD Counts---> " + mRecordsCount);
  }

  @Override
  public void onSyncStarted() {
    // An empty list means this is the first batch of the run, so the start is announced once;
    // mBatchData was created when the sync characteristic was found.
    if (mBatchData.size() == 0) {
      //first batch synced
      mCallback.onUnIdentifiedSyncStarted();
    }

    uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESSING;

  }

  @Override
  public void onSyncCompleted(int requestedSize) {
    ConnectionLog.d(CONNECTION_TAG, "Batch Data Size-->"
        + mBatchData.size() + ":UD Record count-->" + mRecordsCount);

    // Complete when enough records arrived or the request size is 0; then progress 100 is
    // reported, the manager's count flag is cleared and the batch is delivered.
    if (isUDLogCompleted(requestedSize)) {
      mCallback.onProgress(100);
      ConnectionLog.d(CONNECTION_TAG, "Completed UD log sync");
      uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED;
      if (mGeometrisManager != null) {
        mGeometrisManager.isUDCountAvailiable = false;
      }
      processBatchData();
    }

  }

  @Override
  public void onRecordParsed(EldBatchData udRecord) {
    Log.v("CONNECTION UD", "onParsedRecord: " + udRecord.getLatMin() + "," + udRecord.getLonMin() + "," + udRecord.getDate() + "," + udRecord.getTime() + "," + udRecord.getOdometer() + "," + udRecord.getEnginSpeed() + "," + udRecord.getEngineHours() + "," + udRecord.getRoadSpeed());

    if (uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED) {
      /*UnidentifiedLog process completed*/
      return;
    }
    // Records that repeat the event id, time and date of one already held are skipped.
    if (isDuplicateData(udRecord)) return;

    mCallback.newBatchFound(udRecord);
    mBatchData.add(udRecord);
    mLastUnIdentifiedBatchRecievedTime = System.currentTimeMillis();


  }

  private boolean isDuplicateData(EldBatchData udRecord) {
    // Linear scan of the current batch, so each new record costs time proportional to the batch
    // size.
    for (EldBatchData data : mBatchData) {
      if (data.getEventId() == udRecord.getEventId() && data.getTime().equals(udRecord.getTime()) &&
          data.getDate().equals(udRecord.getDate()))
        return true;
    }
    return false;
  }

  private boolean isUDLogCompleted(int requestedSize) {
    // A requestedSize of 0 ends the run even when fewer than mRecordsCount records arrived.
    return mBatchData.size() >= mRecordsCount || requestedSize == 0;
  }

  public byte[] hexStringToByteArray(String s) {
    // Two hex digits per byte: "1aff" gives {0x1A, (byte) 0xFF}. The length must be even, since an
    // odd length makes charAt(i + 1) throw on the last digit.
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
          + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  public String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      sb.append(String.format("", bytes[i] & 0xff));
    }
    return sb.toString();
  }

  public LmuGattHelper getLmuGattHelperInstance() {
    // Returns the helper created by enableLM3640, or null before that.
    if (mLmuGattHelper != null) {
      return mLmuGattHelper;
    }

    return null;
  }

  private void processTimeAndMessage(long mLastTime, ParamType paramType) {
    // Grading without re-queue, used by the GATT and tracker tamper check, with the same
    // thresholds: over 30 s warning, over 120 s error, over 15 min error plus failure.
    if ((System.currentTimeMillis() - mLastTime) > LOW_DELAY * 4) {

      if (mCallback != null) {
        mCallback.onError(paramType);
      }
      if (System.currentTimeMillis() - mLastTime > CRITICAL_DELAY) {
        if (mCallback != null) {
          ConnectionLog.d("ALERT", "reached critical delay");
          ConnectionLog.d("ALERT", "param :" + paramType.toString());
          ConnectionLog.d("ALERT", "currentTime :" + System.currentTimeMillis());
          ConnectionLog.d("ALERT", "lastTime :" + mLastTime);
          mCallback.onFailure(paramType);
        }
      }
    } else if ((System.currentTimeMillis() - mLastTime) > LOW_DELAY) {
      if (mCallback != null) {
        mCallback.onWarning(paramType);
      }
    } else {
      if (mCallback != null) {
        mCallback.onGood(paramType);
      }
    }
  }

  // Reads four bytes big-endian into an int
  private double msbbufto24(byte[] a, int index) {
    // Example: 0x00 0x01 0x86 0xA0 builds 0x018600 and ORs in 0xA0, giving 100000; index + 3 must
    // lie inside the array.
    int high = (((a[index] & 0xFF) << 8 | (a[index + 1] & 0xFF)) << 8 | (a[index + 2] & 0xFF)) << 8;
    return (a[index + 3] & 0xFF) | high;
  }

  /**
   * mGManager is built in the constructor; mGeometrisManager points at the same object only after
   * the first connection-state callback, so its null checks skip work before then.
   */
  private final GeometrisManager mGManager;
  private GeometrisManager mGeometrisManager;
  private IosixServiceManager mIosixServiceManager;
  private XirgoGattServiceManager mXirgoGattServiceManager;
  private IosixConnectivityManager mIosixConnectivityManager = null;
  private BluetoothGatt mBluetoothGatt;
  /**
   * Static so getBluetoothGatt works without an instance; disconnectBluetooth and
   * closeBluetoothGatt clear it.
   */
  private static BluetoothGatt bluetoothGatt;

  /**
   * REQ_COUNT until a count arrives, then REQ_COUNT_SUCCESS, BATCH_PROCESSING while records
   * arrive, and BATCH_PROCESS_COMPLETED once delivered, after which records are ignored.
   */
  private UnIdentifiedProcessStates uniIdentifiedCurrentState = UnIdentifiedProcessStates.REQ_COUNT;
  /**
   * Time of the last unidentified record; mCheckTamper re-requests the batch when it is over 30 s
   * old.
   */
  public long mLastUnIdentifiedBatchRecievedTime = 0;
  private long mUnIdentifiedStartTime;
  private GattServices mGattServices;

  private static String mLmuInboundIp;

  /**
   * Retry counter shared by the GattServices listener and the controller status callback; reset on
   * each successful connect.
   */
  private int mRetryCount;

  private double mLastOdometerValue;
  private long mLastEngineHoursValue;

  /**
   * Static, so its value is shared by every instance.
   */
  private static boolean mIsDigitalOdometerSet = false;
  /**
   * Run of consecutive live tracker events; reset by historic events, by completions and by
   * tracker connect.
   */
  private int mAtlasRecordCount;

  private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
      // Points mGeometrisManager at the constructed manager on the first state change, which
      // enables its null-guarded uses.
      mGeometrisManager = mGManager;
      // On connect it waits 700 ms on the callback thread before service discovery and resets the
      // retry count; mConnectionState becomes Connected only in onServicesDiscovered.
      if (newState == BluetoothProfile.STATE_CONNECTED && mGattClient != null) {
        ConnectionLog.d(CONNECTION_TAG, "Connected with Geometris");
        mCallback.notifyNewState(ConnectionState.Connected);

        mLastMessageTime = System.currentTimeMillis();
        delay(700);
        mGattClient.discoverServices();
        //Set for new connection
        mGeometrisRetryCount = 0;

      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        GattHelper.refreshDeviceCache(mGattClient);

        if (gatt != null)
          ConnectionLog.d(CONNECTION_TAG, "Disconnected from BT DeviceName : " + gatt.getDevice().getName() +
              "  MAC: " + gatt.getDevice().getAddress());

        ConnectionLog.d(CONNECTION_TAG, "Disconnected from Geometris");

        // The callback is told Tampered while the internal state becomes Disconnected, so the
        // reconnect wait sees a non-Connected state and acts.
        mCallback.notifyNewState(ConnectionState.Tampered);
        mConnectionState = ConnectionState.Disconnected;

        if (mGeometrisManager != null) {
          mGeometrisManager.isUDCountAvailiable = false;
        }

        disconnect();
        GattReconnectTimer("Geometris");
      } else if (newState == 133) {
        mCallback.notifyNewState(ConnectionState.Tampered);
        mConnectionState = ConnectionState.Disconnected;

        if (mGeometrisManager != null) {
          mGeometrisManager.isUDCountAvailiable = false;
        }

        ConnectionLog.d(CONNECTION_TAG, "Geometris Stat:" + status);

        disconnect();
        GattReconnectTimer("Geometris");
      } else {
        ConnectionLog.d(CONNECTION_TAG, "Geometris Stat:" + status);
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      ConnectionLog.d(CONNECTION_TAG, "Geometris service discovered");

      if (gatt != null && gatt.getDevice() != null) {
        ConnectionLog.d(CONNECTION_TAG, "Connected to DeviceName : " + gatt.getDevice().getName() +
            "  MAC: " + gatt.getDevice().getAddress());
      }

      GeometrisManager mGManager = EldApplication.this.mGManager;
      mGManager.initGeometricsData();
      mConnectionState = ConnectionState.Connected;
      // If the manager finds OBD_WQ_DATA_POINT, an unidentified sync starts with a fresh list and
      // a write of 0x01 0x02 to it; otherwise notifications on OBD_MEASUREMENT are requested with
      // 0x01. Both go through mGManager's request queue with mGeometrisDataHandler as the
      // receiver.
      if (mGManager.isCharacterisiticExists(
          GeometrisManager.CharacteristicUuids.OBD_SERVICE.getUuid(),
          GeometrisManager.CharacteristicUuids.OBD_WQ_DATA_POINT
              .getUuid())) {
        ConnectionLog.d(CONNECTION_TAG, "UD Logs service found.");
        mBatchData = new ArrayList<>();
        mGManager.writeCharacteristicValue(
            3,
            GeometrisManager.CharacteristicUuids.OBD_SERVICE.getUuid(),
            GeometrisManager.CharacteristicUuids.OBD_WQ_DATA_POINT.getUuid(),
            new byte[]{0x01, 0x02}, mGManager.mGeometrisDataHandler);
      } else {
        // Subscribe to new notifications from Data Logger (sensors
        // measurements)
        ConnectionLog.d(CONNECTION_TAG, "Requesting regular driving events");

        mGManager.requestCharacteristicNotification(
            2,
            GeometrisManager.CharacteristicUuids.OBD_SERVICE.getUuid(),
            GeometrisManager.CharacteristicUuids.OBD_MEASUREMENT.getUuid(),
            mGManager.mGeometrisDataHandler, new byte[]{0x01});
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
      GeometrisManager mGManager = EldApplication.this.mGManager;
      GeometrisRequest req = mGManager.getCurrentRequest();

      // Each GATT result is matched to mGManager's current request; a mismatched type returns
      // before processQueue, so the queue does not advance on that event.
      if (req.type != GeometrisRequest.RequestType.READ_CHARACTERISTIC) {
        // unexpected event
        return;
      }
      if (req.notifyHandler != null) {
        Message msg;

        // Success posts the value, service UUID and request id to the request's handler; a failed
        // status goes through sendMessage instead. processQueue then starts the next request.
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Bundle b = new Bundle();
          msg = Message.obtain(req.notifyHandler, 3);
          b.putByteArray("float_value",
              characteristic.getValue());
          b.putParcelable("SERVUUID",
              new ParcelUuid(characteristic.getService().getUuid()));
          b.putInt("CLIENTREQUESTID", req.requestId);
          msg.setData(b);
          msg.sendToTarget();
        } else {
          mGManager.sendMessage(req.notifyHandler, req.requestId, 5);
        }
      }
      mGManager.processQueue();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
      GeometrisManager mGManager = EldApplication.this.mGManager;
      GeometrisRequest req = mGManager.getCurrentRequest();

      if (req.type != GeometrisRequest.RequestType.WRITE_CHARACTERISTIC) {
        // unexpected event
        return;
      }

      if (req.notifyHandler != null) {
        Message msg;
        // Same pattern for writes, adding the characteristic UUID to the bundle.
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Bundle b = new Bundle();
          msg = Message.obtain(req.notifyHandler, 11);
          b.putByteArray("CVALUE",
              characteristic.getValue());
          b.putParcelable("SERVUUID",
              new ParcelUuid(characteristic.getService().getUuid()));
          b.putParcelable("CHARUUID",
              new ParcelUuid(characteristic.getUuid()));
          b.putInt("CLIENTREQUESTID", req.requestId);
          msg.setData(b);
          msg.sendToTarget();
        } else {
          mGManager.sendMessage(req.notifyHandler, req.requestId, 5);
        }
      }
      mGManager.processQueue();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
      Log.i(CONNECTION_TAG, "Characteristics changed");
      // Notifications are routed by (service, characteristic) to the handler stored when the
      // subscription was set up; pairs without a handler are dropped.
      Handler h = mNotificationHandlers.getHandler(characteristic.getService()
              .getUuid(),
          characteristic.getUuid());
      if (h != null) {
        Bundle b = new Bundle();
        Message msg = Message.obtain(h, 3);
        b.putByteArray("CVALUE",
            characteristic.getValue());
        b.putParcelable("SERVUUID",
            new ParcelUuid(characteristic.getService().getUuid()));
        b.putParcelable("CHARUUID",
            new ParcelUuid(characteristic.getUuid()));
        msg.setData(b);
        msg.sendToTarget();
      }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
      BluetoothGattCharacteristic c = descriptor.getCharacteristic();
      GeometrisManager mGManager = EldApplication.this.mGManager;
      GeometrisRequest req = mGManager.getCurrentRequest();
      if (req.type == GeometrisRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
        // Notification registration is executed as a sequence of read and write
        // operations
        if ((req.value[0] != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0])
            && (status != BluetoothGatt.GATT_SUCCESS)) {
          // notify failures only for "register" operations
          mGManager.sendMessage(req.notifyHandler, req.requestId, 5);
          mNotificationHandlers.removeHandler(c.getService().getUuid(),
              c.getUuid());
        }

        // The handler map changes only for the pending characteristic: a first byte equal to
        // DISABLE_NOTIFICATION_VALUE[0] unsubscribes, anything else subscribes.
        BluetoothGattCharacteristic pending = mGManager
            .getPendingCharacteristic();
        if ((c.getService().getUuid().compareTo(pending.getService().getUuid()) == 0)
            && (c.getUuid().compareTo(pending.getUuid()) == 0)) {
          if (req.value[0] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0]) {
            mNotificationHandlers.removeHandler(
                c.getService().getUuid(), c.getUuid());
          } else {
            mNotificationHandlers.addHandler(
                c.getService().getUuid(), c.getUuid(),
                req.notifyHandler);
          }

          boolean subscribe = req.value[0] != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0];
          // enableNotification writes the client configuration descriptor; that write completes in
          // onDescriptorWrite, which advances the queue, so this branch does not call
          // processQueue.
          if (!enableNotification(subscribe, c)) {
            mGManager.sendMessage(req.notifyHandler, req.requestId, 5);
            if (req.value[0] != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0]) {
              // if you've set client config for notifications error occurred,
              // remove handler from the notification registry
              mNotificationHandlers.removeHandler(c.getService()
                  .getUuid(), c.getUuid());
            }
          }
        }
      } else if (req.type == GeometrisRequest.RequestType.READ_DESCRIPTOR) {
        Message msg;
        // Plain descriptor reads post the value with all three UUIDs and advance the queue.
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Bundle b = new Bundle();
          msg = Message.obtain(req.notifyHandler, 10);
          b.putByteArray("CVALUE",
              c.getValue());
          b.putParcelable("SERVUUID",
              new ParcelUuid(c.getService().getUuid()));
          b.putParcelable("CHARUUID",
              new ParcelUuid(c.getUuid()));
          b.putParcelable("DESCUUID",
              new ParcelUuid(descriptor.getUuid()));
          b.putInt("CLIENTREQUESTID", req.requestId);
          msg.setData(b);
          msg.sendToTarget();
        } else {
          mGManager.sendMessage(req.notifyHandler, req.requestId, 5);
        }
        mGManager.processQueue();
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
      BluetoothGattCharacteristic c = descriptor.getCharacteristic();
      GeometrisManager mGManager = EldApplication.this.mGManager;
      GeometrisRequest req = mGManager.getCurrentRequest();

      // A failed configuration write reports failure and removes the handler; in every case the
      // queue moves on afterwards.
      if (req.type == GeometrisRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          mGManager.sendMessage(req.notifyHandler, req.requestId, 5);
          mNotificationHandlers.removeHandler(c.getService().getUuid(),
              c.getUuid());
        }
      } else if (req.type == GeometrisRequest.RequestType.WRITE_DESCRIPTOR) {
        // Not used
      }
      mGManager.processQueue();
    }
  };


  private void GattReconnectTimer(final String hType) {

    if (mBleDeviceAddress != null)
      ConnectionLog.d(CONNECTION_TAG, "Wait thread started for MAC: " + mBleDeviceAddress);

    // Gives up after more than 10 attempts or when Bluetooth is absent or off. The dialog check
    // runs before the increment, so the second call (count 1) and the eleventh (count 10) raise
    // it, and the twelfth returns here.
    if (mGeometrisRetryCount > 10 || BluetoothAdapter.getDefaultAdapter() == null ||
        !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      return;
    }

    if (mCallback != null) {
      // calback to notify that retry has started
      switch (mGeometrisRetryCount) {
        case 1:
        case 10:
          mCallback.triggerTamperedDialog(mGeometrisRetryCount);

          break;
      }
    }
    // Increment the retry count.
    mGeometrisRetryCount++;
    // Cancel old thread.
    if (mGeometrisReconnectThread != null) {
      mGeometrisReconnectThread.cancel();
    }
    ConnectionLog.d(CONNECTION_TAG, "Wait Thread Started");
    // Create new thread with timer.
    mGeometrisReconnectThread = new EldAppWaitThread(new WaitCompleteListener() {

      @Override
      public void onWaitComplete() {
        // once thread ends, retry is attempted unless reconnection was disabled

        ConnectionLog.d(CONNECTION_TAG, "Wait Thread completed" + mConnectionState.name());
        // The "Geometris" type recovers through a full disable and enableGeoMetrics, while "IOSIX"
        // only broadcasts IOSIX_RECONNECT; nothing happens if the link came back or
        // disconnectBluetooth turned reconnection off.
        if ((mConnectionState != ConnectionState.Connected) &&
            (mDisableReconnection == false)) {
          switch (hType) {
            case "Geometris":
              disable();
              enableGeoMetrics(mBleDeviceAddress);
              break;

            case "IOSIX":
              sendReconnectBroadCast();
              break;
          }
        }
      }
    });
    mGeometrisReconnectThread.start();
  }

  public static String getmLmuInboundIp() {
    return mLmuInboundIp;
  }

  public static void setmLmuInboundIp(String lmuInboundIp) {
    mLmuInboundIp = lmuInboundIp;
  }

  private void sendReconnectBroadCast() {
    ConnectionLog.d("IOSIX_TAG", "sending reconnect broadcast");
    Intent intent = new Intent(IOSIX_RECONNECT);
    mContext.sendBroadcast(intent);
  }

  private void setSimmaProtocol() {
    // Preference order: the high-resolution bus once it has two or more readings, then the
    // low-resolution bus with any reading, then J1708; with none qualifying the protocol stays
    // null. Example: one high and three low readings choose J1903_LOW.
    if (!mReceivedHighSources.isEmpty() && mReceivedHighSources.size() >= 2) {
      mSelectedSimmaProtocol = SimmaProtocol.J1903_HIGH;
      mUsingHighSource = findSourceToUse(mReceivedHighSources);
    } else if (!mReceivedLowSources.isEmpty()) {
      mSelectedSimmaProtocol = SimmaProtocol.J1903_LOW;
      mUsingLowSource = findSourceToUse(mReceivedLowSources);
    } else if (!mReceived1708Sources.isEmpty()) {
      mSelectedSimmaProtocol = SimmaProtocol.J1708;
      mUsing1708Source = findSourceToUse(mReceived1708Sources);
    }
  }

  private void requestDigitalOdometer() {
    Intent intent = new Intent(DIGITAL_ODOMETER_REQUEST);
    mContext.sendBroadcast(intent);
  }

  public void sendDigitalOdometerRequest(Double odometer) {
    // Accepted only while Connected and while no bus odometer has been seen or chosen. It switches
    // the bus odometer handlers off, replaces any queued earlier request and sets the state to
    // REQUEST_SENT.
    if (mConnectionState != ConnectionState.Connected) {
      return;
    }
    if (mSelectedSimmaProtocol == null && mReceivedHighSources.isEmpty() && mReceivedLowSources.isEmpty()
        && mReceived1708Sources.isEmpty()) {
      mIsUsingDigitalOdometer = true;
      if (mDigitalOdometerRequest != null && mQueue.isExist(mDigitalOdometerRequest)) {
        mQueue.removeMessage(mDigitalOdometerRequest);
      }
      mDigitalOdometerState = DigitalOdometerStates.REQUEST_SENT;
      // Once the datagram is sent, removeFromQueueAfter5Sec drops it from the queue 5 s later and
      // marks the request completed.
      mDigitalOdometerRequest = new EldSetDigitalOdometerRequest(odometer) {
        @Override
        public void onDatagramSend() {
          removeFromQueueAfter5Sec(this);
        }
      };
      mQueue.addMessage(mDigitalOdometerRequest);
    }
  }

  // Prefer the first source from PRIORITY_LIST, else the last received one
  private Byte findSourceToUse(ArrayList<Byte> sources) {
    // Example: received [0x05, 0x00, 0x31] returns 0x31, the earliest PRIORITY_LIST entry present,
    // and [0x05, 0x07] returns 0x07. The list must not be empty, which setSimmaProtocol ensures.
    Byte lastSource = sources.get(sources.size() - 1);
    for (Byte source : PRIORITY_LIST) {
      if (sources.contains(source)) {
        return source;
      }
    }
    return lastSource;
  }

  private Runnable mCheckTamper = new Runnable() {

    @Override
    public void run() {
      // Tamper check for the controller channel: besides grading ages it re-queues stale requests,
      // retries the record count and restarts stalled batches, then sends the queue if it is idle.
      if (System.currentTimeMillis() - mLastMessageTime > LOW_DELAY * 4) {
        synchronized (EldApplication.this) {
          if (mConnectionState == ConnectionState.Connected) {
            mConnectionState = ConnectionState.Tampered;
            if (mCallback != null) {
              mCallback.notifyNewState(mConnectionState);
            }
          }
        }
      }
      if (mConnectionState == ConnectionState.Connected) {
        // Until a count arrives, the count request is re-queued on every run (every 10 s), except
        // in AOBRD mode.
        if(uniIdentifiedCurrentState == UnIdentifiedProcessStates.REQ_COUNT && !mIsAOBRD) {
          //assuming that unidentified record count is not received
          mQueue.removeMessage(mRecordsCountRequest);
          mQueue.addMessage(mRecordsCountRequest);
        }

        // A batch with no new record for over 30 s is requested again.
        if (uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESSING
            && (System.currentTimeMillis() - mLastUnIdentifiedBatchRecievedTime) > LOW_DELAY) {
          //send request again to identify timeouts
          mQueue.removeMessage(mEldBatchRequest);
          mQueue.addMessage(mEldBatchRequest);
        }

        initLastMessageTime();
        //simmaProtocolSelection
        if((mSelectedSimmaProtocol == null || mSelectedSimmaProtocol == SimmaProtocol.J1903_HIGH ||
            mSelectedSimmaProtocol == SimmaProtocol.J1903_LOW) && !mIsUsingDigitalOdometer) {
          // Bus odometer requests are re-queued only while no protocol is chosen or a J1939 one
          // is, and no digital odometer is in use; both ports and both resolutions are covered.
          processTimeAndMessage(mLastOdometerTime,
              mHighDistanceMessage, ParamType.ODOMETER);
          processTimeAndMessage(mLastOdometerTime,
              mDistanceMessage, ParamType.ODOMETER);

          processTimeAndMessage(mLastOdometerTime,
              mHighDistanceMessagePort1, ParamType.ODOMETER);
          processTimeAndMessage(mLastOdometerTime,
              mDistanceMessagePort1, ParamType.ODOMETER);
        }



        // An OBD2 or digital odometer is graded only, since there is no bus request to resend.
        if((mSelectedSimmaProtocol != null && mSelectedSimmaProtocol == SimmaProtocol.OBD2) || mIsUsingDigitalOdometer) {
          processTimeAndMessageForObd(mLastOdometerTime, ParamType.ODOMETER);
        }
        // Engine, speed and engine hours are graded against both J1939 ports and J1587; a stale
        // value re-queues every request for it.
        processTimeAndMessage(mLastEngineTime, mEngineMessage, ParamType.ENGINE);
        processTimeAndMessage(mLastSpeedTime, mSpeedMessage, ParamType.SPEED);
        processTimeAndMessage(mLastEngineHoursTime,
            mEngineHoursFilterMessage, ParamType.ENGINE_HOURS);

        processTimeAndMessage(mLastEngineTime, mEngineMessagePort1,
            ParamType.ENGINE);
        processTimeAndMessage(mLastSpeedTime, mSpeedMessagePort1,
            ParamType.SPEED);
        processTimeAndMessage(mLastEngineHoursTime,
            mEngineHoursFilterMessagePort1, ParamType.ENGINE_HOURS);

        //odometer from 1587
        //simmaProtocolSelection
        if((mSelectedSimmaProtocol == null || mSelectedSimmaProtocol == SimmaProtocol.J1708) && !mIsUsingDigitalOdometer) {
          processTimeAndMessage(mLastOdometer1587Time,
            mDistanceJ1587Message, ParamType.ODOMETER);
        }
        processTimeAndMessage(mLastEngineTime, mRPM1587Message,
            ParamType.ENGINE);
        processTimeAndMessage(mLastSpeedTime, mSpeedJ1587Message,
            ParamType.SPEED);
        processTimeAndMessage(mLastEngineHoursTime,
            mEngineHoursJ1587Message, ParamType.ENGINE_HOURS);
        mQueue.sendIfIdle();
      }
    }
  };

  public synchronized void enableHMACSecurity(final int firmwareVersion) {
    // Firmware below 60 has no HMAC step, and once MAX_HMAC_RETRY_COUNT rejections are reached no
    // new exchange starts; i counts calls for the log.
    if (firmwareVersion < 60) return;
    if (sHMACRetryCount >= MAX_HMAC_RETRY_COUNT) return;
    EldApplication.i++;
    if (!mHMACSent && !mHMACUnlocked) {
      Log.i(CONNECTION_TAG, "requesting HMAC: " + EldApplication.i);
      ConnectionLog.d(CONNECTION_TAG, "Initiating HMAC Authentication");
      Log.d("HMAC_CHECK", "adding request in queue");
      mHMACSent = true;
      //check if hmac seed request exist or not in queue

      if (mQueue != null && !mQueue.isExist(eldCommandRequestHMACSeed)) {
        // The queue is hard-cleared so the seed request goes out alone and at once; filter
        // commands are queued only after the unlock.
        mQueue.hardClear();
        mQueue.addMessage(eldCommandRequestHMACSeed);
        mQueue.send();
      }
    }
  }

  /**
   * This method initializes J1939 Filter Requests and adds them to queue.
   * mInitiateSimmaRequests is used here because the firmware version will be set only after message
   * is received by the device after connection.
   * mFilterEnabled: Enables filters if hmac authentication has been done
   */
  public void initJ1939Requests() {
    // Example: firmware 58 is known and below 60, so requests go out without HMAC; firmware 61
    // waits for mFiltersEnabled, and -1 (no status yet) waits as well.
    if (mFiltersEnabled || (mSoftwareVersion < 60 && mSoftwareVersion != -1)) {

      ConnectionLog.i(CONNECTION_TAG, "Initiating J1939 Filter Requests");
      // The odometer window restarts only if it never started or no protocol was chosen, so a
      // re-init after selection keeps the chosen source; the digital check wait starts only while
      // no protocol is chosen and no digital request has completed.
      if(mConnectedTime == null || mSelectedSimmaProtocol == null) {
        mConnectedTime = System.currentTimeMillis();
        clearReceivedSourceValues();
        if(mSelectedSimmaProtocol == null && mDigitalOdometerState != DigitalOdometerStates.REQUEST_COMPLETED) {
          startDigitalOdometerCheckThread();
        }
      }

      // The controller tamper check replaces any earlier scheduler.
      startTamperCheckScheduler(mCheckTamper);

      // Queue order: login, record count (not in AOBRD), port 0x00 filters and requests, port 0x01
      // filters and requests, then the J1587 filter and broadcasts.
      mQueue.addMessage(mEldLoginCommandRequest);

      if (!mIsAOBRD) {
        //ud logs for J1939
        mQueue.addMessage(mRecordsCountRequest);
      }

      mQueue.addMessage(mSpeedMessage);
      mQueue.addMessage(mEngineMessage);
      mQueue.addMessage(mDistanceMessage);

      mQueue.addMessage(mHighDistanceMessage);

      mQueue.addMessage(mVinFilterMessage);
      mQueue.addMessage(mEngineHoursRequestMessage);


      ConnectionLog.d("DIGITAL_ODO", "request added in queue");

      mQueue.addMessage(mSpeedMessagePort1);

      mQueue.addMessage(mEngineMessagePort1);

      mQueue.addMessage(mDistanceMessagePort1);
      mQueue.addMessage(mHighDistanceMessagePort1);

      mQueue.addMessage(mVinFilterMessagePort1);

      mQueue.addMessage(mEngineHoursRequestMessagePort1);


      mQueue.addMessage(mVin1587FilterMessage);
      mQueue.addMessage(mEngineHoursFilterMessage);
      mQueue.addMessage(mRPM1587Message);

      mQueue.addMessage(mEngineHoursJ1587Message);
      mQueue.addMessage(mSpeedJ1587Message);
      mQueue.addMessage(mDistanceJ1587Message);

      mInitiateSimmaRequests = true;
    }
  }

  private void removeFromQueueAfter5Sec(final EldSetDigitalOdometerRequest eldSetDigitalOdometerRequest) {

    // The wait runs on its own thread; after 5000 the request leaves the queue and the state
    // becomes REQUEST_COMPLETED, which lets digital odometer readings through.
    new EldAppWaitThread(new WaitCompleteListener() {
      @Override
      public void onWaitComplete() {
        ConnectionLog.d("DIGITAL_ODO", "removing msg from queue");
        mQueue.removeMessage(eldSetDigitalOdometerRequest);
        mDigitalOdometerState = DigitalOdometerStates.REQUEST_COMPLETED;
      }
    }, 5000).start();
  }

  /**
   * This method initializes OBD2 Filter Requests and adds them to queue.
   * mInitiateSimmaRequests is used here because the firmware version will be set only after message
   * is received by the device after connection.
   * mFilterEnabled: Enables filters if hmac authentication has been done
   */
  public void initOBD2Requests() {
    // Same firmware and HMAC gate as initJ1939Requests; sends the odometer set request directly,
    // then queues login and a VIN request.
    if (mFiltersEnabled || (mSoftwareVersion < 60 && mSoftwareVersion != -1)) {

      ConnectionLog.i(CONNECTION_TAG, "Initiating OBD2 Filter Requests");
      sendDigitalOdometerSetRequest();
      startTamperCheckScheduler(mCheckTamper);
      mQueue.addMessage(mEldLoginCommandRequest);
      mQueue.addMessage(new EldCommandObd2VinRequest());
      mInitiateSimmaRequests = true;
    }
  }

  private void setUpHMACHandlers() {

    //Handler to receive the HMAC Seed JSON response
    mController.addHandler(new EldHandlerHMACSeed(new EldHandlerHMACSeed.Callback() {
      @Override
      public void onReceivedHMACSeed(byte[] payload) {
        ConnectionLog.i(CONNECTION_TAG, "Received HMAC Seed");
        ConnectionLog.i(CONNECTION_TAG, "Hex of payload: " + EldMessageUtils.bytesToHex(payload));
        byte randomSeqByte[] = new byte[32];
        try {
          Mac mac = Mac.getInstance("HmacSHA256");
          byte[] key = new byte[]{};
          mac.init(new SecretKeySpec(key, "HmacSHA256"));

          // Bytes 1 to 32 of the payload form the 32-byte seed; a payload shorter than 33 bytes
          // makes arraycopy throw, which the generic catch logs.
          System.arraycopy(payload, 1, randomSeqByte, 0, 32);

          //calculate mac
          byte[] macResult = mac.doFinal(randomSeqByte);
          // The seed is hashed with HmacSHA256 and the 32-byte result goes back in a hash request.
          Log.i(CONNECTION_TAG, "Hex of Hash: " + EldMessageUtils.bytesToHex(macResult));

          EldHCommandMACHashRequest eldCommandMACHashRequest =
              new EldHCommandMACHashRequest((byte) 0x6f, null, macResult);

          if (mQueue != null && !mQueue.isExist(eldCommandMACHashRequest)) {
            // Hard-clears the queue so the hash request goes out alone and is sent at once.
            mQueue.hardClear();
            ConnectionLog.i(CONNECTION_TAG, "Sending Hash Message request");
            mQueue.addMessage(eldCommandMACHashRequest);
            mQueue.send();
          }
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
          ConnectionLog.i(CONNECTION_TAG, "Error in creating Hash key");
        } catch (Exception e) {
          ConnectionLog.i(CONNECTION_TAG, "Exception occurred" + e.getLocalizedMessage());
        }

      }
    }));

    //Handler to receive the HMAC Confirm JSON response
    mController.addHandler(new EldHandlerHashReceipt(new EldHandlerHashReceipt.Callback() {
      @Override
      public void isHMACEnabled(boolean hmacEnabled) {
        // Unlock enables filters and notifies the authenticator. A rejection clears mHMACSent so
        // the next status message starts another exchange, up to MAX_HMAC_RETRY_COUNT times, and
        // after that RESULT_FAILURE is broadcast.
        mHMACUnlocked = hmacEnabled;
        if (mHMACUnlocked) {
          mFiltersEnabled = true;
          hmacAuthenticator.onAuthenticate();
          ConnectionLog.i(CONNECTION_TAG, "HMAC Authentication completed");
        } else {
          if(sHMACRetryCount < MAX_HMAC_RETRY_COUNT) {
            sHMACRetryCount++;
            ConnectionLog.i(CONNECTION_TAG, "HMAC Retry Count: " + sHMACRetryCount);
            mQueue.hardClear();
            mHMACSent = false;
          } else {
            Intent intent = new Intent(EldApplication.RESULT_FAILURE);
            mContext.sendBroadcast(intent);
          }
          ConnectionLog.i(CONNECTION_TAG, "HMAC Authentication failure. HMAC not unlocked");
        }
      }
    }));
  }

  public synchronized void enableXirgo(Application context, String macAddress, String hType, long timeInterval) {
    ConnectionLog.v(CONNECTION_TAG, "Enabling new threads, connection states: " + mConnectionState);
    // Same flow as enableLM3640 with the Xirgo manager, but the scheduler goes through
    // startTamperCheckScheduler, which stops an older one.
    if (mConnectionState != ConnectionState.Disconnected) {
      return;
    }

    mConnectionState = ConnectionState.Connecting;
    if (mCallback != null) {
      mCallback.notifyNewState(mConnectionState);
    }

    if (mGattServices == null) {
      Log.d(CONNECTION_TAG, "mGattServices is null");
      mGattServices = new GattServices(mGattConnectionListener, hType);
    }
    mBluetoothGatt = GattHelper.obtainGattServer(context, macAddress, mGattServices);

    if (mXirgoGattServiceManager == null) {
      mXirgoGattServiceManager = new XirgoGattServiceManager(mCallback, this, timeInterval, mContext);
    }

    startTamperCheckScheduler(mGattDeviceTamperedCheck);
  }

  /**
   * Initial delay of the OBD2 polling group and the gap between its requests, in milliseconds.
   */
  private static final long REQUESTS_GROUP = 10000;
  private static final long REQUEST_DELAY = 3000;

  /**
   * Tamper scheduler period, in seconds.
   */
  private static final long DELAY = 10;
  private static final long MAX_DELAY = 2 * 60 * 1000;//2min

  /**
   * Set by disconnectBluetooth; reconnect waits check it before reconnecting.
   */
  private boolean mDisableReconnection = false;

  /**
   * Static counters shared by all instances: i counts enableHMACSecurity calls for logging, and
   * sHMACRetryCount counts rejected hashes.
   */
  public static int i;
  public static int sHMACRetryCount;

  class TrackerStateObserver extends AbstractTrackerStateObserver {

    @Override
    public void onConnected() {
      Log.d("ATLAS", "Atlas: Connected");
      // A tracker connect also resets the live-event streak.
      mConnectionState = ConnectionState.Connected;
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);
      }
      mAtlasRecordCount = 0;
    }

    @Override
    public void onSynced() {
      // Once synced, the serial is reported and the EVENT system variable is set to true with no
      // reply handler and a 2 s timeout.
      DeviceInfo deviceInfo = TrackerService.getInstance().getDeviceInfo();
      if (deviceInfo != null) {
        mCallback.onSerialKey(deviceInfo.SN);
        ConnectionLog.d("ATLAS", "Atlas: Device synced: " + deviceInfo.SN);
      }
      SetSystemVar svg = new SetSystemVar();
      svg.setBoolean(SystemVar.EVENT, true);
      TrackerService.getInstance().sendRequest(svg, null, 2000);
    }

    @Override
    public void onDisconnected() {
      Log.d("ATLAS", "Atlas: onDisconnected!");
      mConnectionState = ConnectionState.Disconnected;
      if (mCallback != null) {
        mCallback.notifyNewState(mConnectionState);
      }
    }

    @Override
    public void onError(TSError error) {
      Log.d("ATLAS", "Atlas: Device State TSError =" + error.mCode);
    }

    @Override
    public void onFwUpgradeCompleted() {
      Log.d("ATLAS", "Atlas: Fw Upgrade Completed");
      if (mContext != null) {
        // Firmware upgrade states are rebroadcast as ACTION_PT_UPGRADE with a PTFWUpdateStatus
        // name; progress broadcasts also carry the progress value.
        Intent intent = new Intent(ACTION_PT_UPGRADE);
        intent.putExtra(KEY_PT_UPGRADE, AtlasDataInfo.PTFWUpdateStatus.COMPLETED.name());
        mContext.sendBroadcast(intent);
      }
    }

    @Override
    public void onFwUpgradeFailed(TSError error) {
      Log.d("ATLAS", "Atlas: Fw Upgrade Failed: " + error.mCause);
      if (mContext != null) {
        Intent intent = new Intent(ACTION_PT_UPGRADE);
        intent.putExtra(KEY_PT_UPGRADE, AtlasDataInfo.PTFWUpdateStatus.FAILED.name());
        mContext.sendBroadcast(intent);
      }
    }

    @Override
    public void onFwUpgradeProgress(Integer progress) {
      Log.d("ATLAS", "Atlas: Fw Upgrade Progress: " + progress);
      if (mContext != null) {
        Intent intent = new Intent(ACTION_PT_UPGRADE);
        intent.putExtra(KEY_PT_UPGRADE, AtlasDataInfo.PTFWUpdateStatus.UPDATING.name());
        intent.putExtra(KEY_PT_UPGRADE_PROGRESS, progress);
        mContext.sendBroadcast(intent);
      }
    }

    @Override
    public void onDiagsDump(String dump) {
      super.onDiagsDump(dump);
      Log.d("ATLAS", "Atlas: Diagnostics completed.");
    }

    @Override
    public void onDiagsDumpFailed(TSError error) {
      super.onDiagsDumpFailed(error);
      Log.d("ATLAS", "Atlas: Diagnostics error: " + error.mCause);
    }

    @Override
    public void onDiscovered() {
    }

    @Override
    public void onFwUptodate() {
    }
  }

  /**
   * Moves REQ_COUNT to REQ_COUNT_SUCCESS on a count, to BATCH_PROCESSING when a positive count
   * starts fetching or GeometrisManager starts a sync, and to BATCH_PROCESS_COMPLETED when the
   * batch is delivered.
   */
  private enum UnIdentifiedProcessStates {
    REQ_COUNT, REQ_COUNT_SUCCESS, BATCH_PROCESSING, BATCH_PROCESS_COMPLETED
  }

  private enum DigitalOdometerStates {
    IDLE, REQUEST_SENT, REQUEST_COMPLETED
  }

  private enum SimmaProtocol {
    J1708(""), J1903_HIGH("J1903_HIGH"), J1903_LOW(""), OBD2("");

    private final String name;

    SimmaProtocol(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return this.name;
    }

    public static SimmaProtocol getProtocol(String name) {
      // Maps the four protocol names to constants and returns null for any other string; a null
      // name throws NullPointerException from the string switch.
      switch (name) {
        case "J1708":
          return SimmaProtocol.J1708;
        case "J1903_HIGH":
          return SimmaProtocol.J1903_HIGH;
        case "J1903_LOW":
          return SimmaProtocol.J1903_LOW;
        case "OBD2":
          return SimmaProtocol.OBD2;
        default:
          return null;
      }
    }
  }

  private boolean isInvalidOdometer(long odometer) {
    // Used by both J1939 distance handlers before any source bookkeeping.
    return odometer >= MAX_ODO_VALUE;
  }

}
