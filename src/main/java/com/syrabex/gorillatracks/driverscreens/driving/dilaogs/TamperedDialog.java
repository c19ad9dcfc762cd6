/*
 * A non-cancelable BaseEldDialog that closes itself as soon as an ELD status broadcast reports
 * CONNECTED. The status receiver is registered in onStart and unregistered in onStop, so it only
 * listens while the dialog is started.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.eld.EldService;

public class TamperedDialog extends BaseEldDialog {

    /**
     * Statuses other than CONNECTED are ignored. Dismissal errors are caught and printed so the
     * broadcast callback does not throw.
     */
    private BroadcastReceiver mOnStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(EldStatus.CONNECTED == EldService.getStatus(intent)){
                try {
                    Log.v("CONNECTION", "DISMISSED CALLED");
                    dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; each start registers the receiver again.
        EldService.registerReceiverForEldStatus(getActivity(), mOnStatus);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mOnStatus);
    }

    @Override
    protected View createLayout() {
        // Inflates the layout id held by the base class without a parent view.
        return LayoutInflater.from(getActivity()).inflate(mLayoutId, null, false);
    }


}
