/*
 * Lists stored inspections and lets the mechanic start a new one through the vehicle selection
 * screen, or sign and send every listed inspection. Sending needs a saved signature. Without one,
 * the signature dialog is shown, and its broadcast, received by mOnSignature, runs the send click
 * again. Sending fetches the last known location, turns it into a geo string, and runs
 * SyncInspectionsTask over mValues with an OnSync observer. That observer reports progress per
 * item and reloads the list when the task ends or fails. The receiver is registered in onStart and
 * unregistered in onStop, and inspections are reloaded on every start.
 */
package com.syrabex.gorillatracks.mechanicscreens.maintaince;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.InspectionsAdapter;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.SyncInspectionsTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.helpers.MaintenanceHelper;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class MaintainceFragment extends ContentFragment {
    private ListView mList;
    /**
     * These are the inspections shown in the list and also the ones handed to the sync task. The
     * field is null until the first loadInspections in onStart.
     */
    private List<Inspection> mValues;

    private View.OnClickListener mOnCreateNewInspection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startFragment(new MaintaiceSelectVehilceFragment());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_maintaince, container, false);

        v.findViewById(R.id.btn_add_new).setOnClickListener(mOnCreateNewInspection);
        v.findViewById(R.id.btn_sign_and_send).setOnClickListener(mOnSignAndSend);

        mList = (ListView) v.findViewById(R.id.list_inspections);
        // The list gets an empty adapter so it has one before onStart loads the real data.
        mList.setAdapter(new InspectionsAdapter(getActivity(), new LinkedList<>(), this, false));

        return v;
    }
    /**
     * Each load builds a new adapter instead of updating the old one. On SQLException, mValues
     * becomes an empty list so that sync and the progress count never see null, while the list
     * keeps its previous adapter.
     */
    private void loadInspections() {
        try {
            mValues = MaintenanceHelper.getInspections();
            // This runs from async sync callbacks too, when the fragment may already be detached
            // or its view gone.
            if (getActivity() != null && mList != null) {
                mList.setAdapter(new InspectionsAdapter(getActivity(), mValues, MaintainceFragment.this, false));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            mValues = new LinkedList<>();
        }
    }

    @Override
    public void onStart() {
        // The inspections load before super.onStart, so they are in place each time the screen
        // becomes visible.
        loadInspections();
        super.onStart();
        if (getActivity() != null) {
            DialogSignature.registerLIstener(getActivity(), mOnSignature);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            // This unregisters the receiver registered in onStart. The two calls must stay paired,
            // or broadcasts reach a stopped fragment.
            getActivity().unregisterReceiver(mOnSignature);
        }
    }

    private View.OnClickListener mOnSignAndSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (getActivity() == null) {
                return;
            }

            PreferencesHelper helper = new PreferencesHelper(getActivity());
            String sign = helper.getCurrentSignature();
            // A null or empty stored signature sends the user to the dialog instead of syncing.
            if (sign == null || sign.length() <= 0) {
                new DialogSignature().show(getFragmentManager(), DialogSignature.class.getName());

            } else {
                showProgress(R.string.fragment_inspection_progress_sending);

                PositionTrackerHelper.getLastKnownLocation(getActivity(), new LocationCallBack() {
                    @Override
                    public void onLastLocation(Location location) {
                        // The location arrives asynchronously, so the activity is checked again
                        // before it is used.
                        if (getActivity() == null) {
                            return;
                        }
                        String geoInfo = RulesHolder.getLocationFromAddress(PositionTrackerHelper.getGeoInfo(getActivity(), location));
                        addSubscription(SyncInspectionsTask.create(getActivity(), mValues, geoInfo), new OnSync());
                    }
                });

            }
        }
    };

    private class OnSync extends ResourceObserver<Boolean> {
        @Override
        public void onComplete() {
            hideProgress();
            loadInspections();
        }

        @Override
        public void onError(Throwable e) {
            hideProgress();
            handleError(e);
            loadInspections();
        }

        /**
         * A new OnSync is made for each send, so this count starts at 0 every time. For example,
         * with 5 inspections the second onNext formats the message with 2 and 5.
         */
        int mDone = 0;

        @Override
        public void onNext(Boolean b) {
            mDone++;
            showProgress(getString(R.string.fragment_inspection_progress_sending_part, mDone, mValues.size()));
        }
    }

    // Retries sign-and-send once the signature dialog reports a saved signature.
    private BroadcastReceiver mOnSignature = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The view argument is ignored by the send click, so passing null is enough to retry
            // the send.
            mOnSignAndSend.onClick(null);
        }
    };

    @Override
    public int getMenuId() {
        return R.id.menu_maintance;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_maintaince_title;
    }
}
