// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: TrackerService, the link to
// one PT30 tracker. No Bluetooth device stands behind it. Code that plays the device (tests) names
// the trackers in range with addTracker, the firmware the maker offers with setLatestFirmware, and
// sends telemetry with deliverEvent (delivered once the app has switched SystemVar.EVENT on, as
// it does when the tracker is synced); the service answers connects, requests and upgrades from that
// state, reports the tracker's state to the registered AbstractTrackerStateObserver by broadcast
// and hands events to the app's EVENT RequestHandler, on the main looper.
package com.pt.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pt.sdk.request.GetDeviceInfo;
import com.pt.sdk.request.GetSystemVar;
import com.pt.sdk.request.SetSystemVar;
import com.pt.ws.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class TrackerService {
    private static final TrackerService sInstance = new TrackerService();
    private static final int UPGRADE_STEP_MS = 200;

    private static class Tracker {
        final DeviceInfo mInfo;
        final String mVin;
        final Map<String, String> mVars = new HashMap<>();

        Tracker(DeviceInfo info, String vin) {
            mInfo = info;
            mVin = vin;
        }
    }

    private final Map<String, Tracker> mInRange = new HashMap<>();
    private final Map<BaseRequest.Type, RequestHandler> mHandlers = new HashMap<>();
    private Context mContext;
    private BluetoothDevice mDevice;
    private Tracker mTracker;
    private boolean mConnected;
    private String mLatestFirmware;
    private Handler mUpgrade;

    public static TrackerService getInstance() {
        return sInstance;
    }

    /** Device side: a tracker with this Bluetooth address, device info and vehicle VIN is in range. */
    public synchronized void addTracker(String address, DeviceInfo info, String vin) {
        mInRange.put(address.toUpperCase(), new Tracker(info, vin));
    }

    /** Device side: the firmware version the maker's server offers. */
    public synchronized void setLatestFirmware(String version) {
        mLatestFirmware = version;
    }

    /** Device side: the connected tracker sends this event; false when it is not sent. */
    public synchronized boolean deliverEvent(TelemetryEvent event) {
        final RequestHandler handler = mHandlers.get(BaseRequest.Type.EVENT);
        if (!mConnected || handler == null || !"1".equals(mTracker.mVars.get(SystemVar.EVENT.name()))) {
            return false;
        }
        final BaseRequest request = new BaseRequest(BaseRequest.Type.EVENT);
        event.writeTo(request);
        final Context context = context();
        post(new Runnable() {
            @Override
            public void run() {
                handler.onRecv(context, request);
            }
        }, 0);
        return true;
    }

    public synchronized boolean isInitialized() {
        return mContext != null;
    }

    public synchronized void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void setReqHandler(BaseRequest.Type type, RequestHandler handler) {
        mHandlers.put(type, handler);
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void connect(String address) throws TrackerAlreadyConnectedException, TrackerNotFoundException {
        if (mDevice != null) {
            throw new TrackerAlreadyConnectedException(mDevice);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Tracker tracker = address == null ? null : mInRange.get(address.toUpperCase());
        if (adapter == null || tracker == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
            throw new TrackerNotFoundException(address);
        }
        mDevice = adapter.getRemoteDevice(address.toUpperCase());
        mTracker = tracker;
        mConnected = true;
        broadcast(AbstractTrackerStateObserver.State.DISCOVERED, null);
        broadcast(AbstractTrackerStateObserver.State.CONNECTED, null);
        broadcast(AbstractTrackerStateObserver.State.SYNCED, null);
    }

    public synchronized void disconnect() {
        if (mConnected) {
            mConnected = false;
            cancelUpgrade();
            broadcast(AbstractTrackerStateObserver.State.DISCONNECTED, null);
        }
    }

    /** Releases the tracker; connect may then be called again. */
    public synchronized void close() {
        disconnect();
        mDevice = null;
        mTracker = null;
    }

    public synchronized BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The connected tracker's info, null when none is connected. */
    public synchronized DeviceInfo getDeviceInfo() {
        return mConnected ? mTracker.mInfo : null;
    }

    /** The tracker answers on the main looper; with no tracker connected, onError after the timeout. */
    public synchronized void sendRequest(BaseRequest request, final StatusHandler handler, int timeoutMs) {
        final Context context = context();
        if (!mConnected) {
            if (handler != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onError(context);
                    }
                }, timeoutMs);
            }
            return;
        }
        final BaseStatus status = new BaseStatus();
        if (request instanceof GetDeviceInfo) {
            status.put(BaseStatus.Key.VIN.name(), mTracker.mVin);
        } else if (request instanceof GetSystemVar) {
            for (String name : request.mKV.keySet()) {
                if (mTracker.mVars.containsKey(name)) {
                    status.put(name, mTracker.mVars.get(name));
                }
            }
        } else if (request instanceof SetSystemVar) {
            mTracker.mVars.putAll(request.mKV);
            status.mKV.putAll(request.mKV);
        }
        if (handler != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onRecv(context, status);
                }
            }, 0);
        }
    }

    /** The stand-in tracker sends each event once and keeps no queue, so an ack releases nothing. */
    public synchronized void sendStatus(BaseStatus status) {
    }

    public synchronized boolean isUpgrading() {
        return mUpgrade != null;
    }

    public synchronized boolean isUpgradeAvailable() {
        if (!mConnected) {
            throw new IllegalStateException("No tracker connected");
        }
        return mLatestFirmware != null && !mLatestFirmware.equals(mTracker.mInfo.mvi);
    }

    /** Sends the offered firmware to the tracker, reporting progress, then completion. */
    public synchronized void upgrade() {
        if (!isUpgradeAvailable()) {
            broadcast(AbstractTrackerStateObserver.State.FW_UPTODATE, null);
            return;
        }
        mUpgrade = new Handler(Looper.getMainLooper());
        for (int percent = 25; percent <= 100; percent += 25) {
            final Intent progress = new Intent().putExtra(AbstractTrackerStateObserver.EXTRA_PROGRESS, percent);
            mUpgrade.postDelayed(new Runnable() {
                @Override
                public void run() {
                    broadcast(AbstractTrackerStateObserver.State.FW_PROGRESS, progress);
                }
            }, percent / 25 * UPGRADE_STEP_MS);
        }
        final Tracker tracker = mTracker;
        final String version = mLatestFirmware;
        mUpgrade.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (TrackerService.this) {
                    tracker.mInfo.mvi = version;
                    mUpgrade = null;
                }
                broadcast(AbstractTrackerStateObserver.State.FW_COMPLETED, null);
            }
        }, 5 * UPGRADE_STEP_MS);
    }

    public synchronized void cancelUpgrade() {
        if (mUpgrade != null) {
            mUpgrade.removeCallbacksAndMessages(null);
            mUpgrade = null;
            broadcast(AbstractTrackerStateObserver.State.FW_FAILED, new Intent()
                    .putExtra(AbstractTrackerStateObserver.EXTRA_CODE, 1)
                    .putExtra(AbstractTrackerStateObserver.EXTRA_CAUSE, "Upgrade cancelled"));
        }
    }

    /** The context of the latest Sdk.initialize, else the one given to initialize. */
    private Context context() {
        Context sdkContext = Sdk.getInstance().getContext();
        return sdkContext != null ? sdkContext : mContext;
    }

    private void broadcast(AbstractTrackerStateObserver.State state, Intent extras) {
        Context context = context();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(AbstractTrackerStateObserver.ACTION).setPackage(context.getPackageName())
                .putExtra(AbstractTrackerStateObserver.EXTRA_STATE, state.name());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }

    private static void post(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
