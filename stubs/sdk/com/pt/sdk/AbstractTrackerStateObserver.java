// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the receiver of the tracker's state broadcasts.
package com.pt.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class AbstractTrackerStateObserver extends BroadcastReceiver {
    static final String ACTION = "com.pt.sdk.TRACKER_STATE";
    static final String EXTRA_STATE = "state";
    static final String EXTRA_PROGRESS = "progress";
    static final String EXTRA_CODE = "code";
    static final String EXTRA_CAUSE = "cause";

    enum State { DISCOVERED, CONNECTED, SYNCED, DISCONNECTED, FW_PROGRESS, FW_COMPLETED, FW_FAILED, FW_UPTODATE }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (State.valueOf(intent.getStringExtra(EXTRA_STATE))) {
            case DISCOVERED:
                onDiscovered();
                break;
            case CONNECTED:
                onConnected();
                break;
            case SYNCED:
                onSynced();
                break;
            case DISCONNECTED:
                onDisconnected();
                break;
            case FW_PROGRESS:
                onFwUpgradeProgress(intent.getIntExtra(EXTRA_PROGRESS, 0));
                break;
            case FW_COMPLETED:
                onFwUpgradeCompleted();
                break;
            case FW_FAILED:
                onFwUpgradeFailed(new TSError(intent.getIntExtra(EXTRA_CODE, 0), intent.getStringExtra(EXTRA_CAUSE)));
                break;
            case FW_UPTODATE:
                onFwUptodate();
                break;
        }
    }

    public abstract void onConnected();

    public abstract void onSynced();

    public abstract void onDisconnected();

    public abstract void onError(TSError error);

    public abstract void onFwUpgradeCompleted();

    public abstract void onFwUpgradeFailed(TSError error);

    public abstract void onFwUpgradeProgress(Integer progress);

    public abstract void onDiscovered();

    public abstract void onFwUptodate();

    public void onDiagsDump(String dump) {
    }

    public void onDiagsDumpFailed(TSError error) {
    }
}
