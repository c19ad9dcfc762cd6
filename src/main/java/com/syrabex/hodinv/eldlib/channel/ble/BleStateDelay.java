/*
 * Waits getReconnectRate milliseconds between scan attempts using an RTC_WAKEUP alarm, so the
 * device can sleep meanwhile. start() releases the wake lock, reports waiting, registers a
 * receiver for a private action and sets the alarm. When the broadcast arrives, the receiver
 * unregisters itself, takes the wake lock again and moves to scanning. mTriggered, guarded by the
 * state's monitor, lets only the receiver or close() act, never both.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BleStateDelay extends BleChannelState {

    /**
     * The alarm's PendingIntent and the receiver's filter both use this action, which ties them
     * together.
     */
    private static final String ACTION_WAKE_UP = "com.app.fleetlocate.eldlib.channel.ble.ACTION_WAKE_UP";
    private PendingIntent mAction;
    private AlarmManager mAlarmManager;
    private boolean mTriggered;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
            // Shares the monitor with close(), so a receipt and a close that race cannot both act.
            synchronized (BleStateDelay.this) {
                if(mTriggered) {
                    return;
                }
                mTriggered = true;
                // The wake lock is taken before posting so the device stays awake through the move
                // to scanning; after close() both calls are gated off.
                acquireWakeLock();
                postNewState(new BleStateScanning(mStepsHandler));
            }
        }
    };

    public BleStateDelay(BleStepsHandler handler) {
        super(handler);
    }

    @Override public void start() {
        super.start();
        releaseWakeLock();
        postWaiting();
        mAlarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this action and request
        // code 0.
        mAction = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_WAKE_UP), PendingIntent.FLAG_CANCEL_CURRENT);
        getContext().registerReceiver(mReceiver, new IntentFilter(ACTION_WAKE_UP));
        // From API 19, set() may be batched or deferred, so setExact keeps the wait close to the
        // reconnect rate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getReconnectRate(), mAction);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getReconnectRate(), mAction);
        }
    }

    /**
     * Cancels the alarm, then unregisters the receiver unless it already fired; the catch covers a
     * receiver that has already unregistered.
     */
    @Override public void close() {
        super.close();
        if(mAction != null && mAlarmManager != null) {
            mAlarmManager.cancel(mAction);
        }
        synchronized (this) {
            if(mAction != null && !mTriggered) {
                mTriggered = true;
                try {
                    getContext().unregisterReceiver(mReceiver);
                } catch (IllegalArgumentException e) {
                    // Already unregistered by the receiver itself.
                }
            }
        }
    }
}
