/*
 * Lists the current user's DOT inspections and lets the driver create a new one or sign and send
 * the list. Creating stores an Inspection, pre-fills its odometer from the last ELD reading when
 * ELD or AOBRD is enabled, and opens the edit screen. Sign and send needs a stored signature;
 * without one it opens the signature dialog, whose broadcast runs the same handler again. With a
 * signature it resolves the last known location to an address and syncs mValues, while OnSync
 * reports progress and reloads the list. For flex users, work orders awaiting approval are fetched
 * when the fragment attaches.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.app.Activity;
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
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.network.WorkOrder;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.InspectionsAdapter;
import com.syrabex.gorillatracks.driverscreens.inspections.dialogs.ApproveWorkOrderDialog;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.SyncInspectionsTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.helpers.InspectionHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.sound.SoundServiceHelper;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InspectionsDOTFragment extends ContentFragment {

    private ListView mList;
    /**
     * Inspections shown in the list and handed to the sync task. They are reloaded on every start
     * and after every sync outcome.
     */
    private List<Inspection> mValues;

    private View.OnClickListener mOnCreateNewInspection = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar cal = RulesHolder.getInstance().getCalendar();
            // Stamped with the date of the rules calendar, its minute value from getMinutes, the
            // current user and that user's vehicle.
            Inspection inspection = new Inspection(InspectionType.DOT, DateFormatter.getFormattedDate(cal), Long.valueOf(RulesHolder.getMinutes(cal)), RulesHolder.getInstance().getCurrentUser(), RulesHolder.getInstance().getCurrentUser().getVehicle());
            try {
                // createIfNotExists returns the stored row, so the id passed to the edit screen is
                // the persisted one.
                inspection = DatabaseProvider.getInstance().getInspectionDao().createIfNotExists(inspection);
                //autoinserting data from truck to postprocessing odometr value
                EldData last = EldService.getLastData(getActivity());
                PreferencesHelper helper = new PreferencesHelper(getActivity());
                // Negative odometer readings are skipped. A reading of 12345.67 becomes "12345.7",
                // and in locales with a decimal comma the "12345,7" output is rewritten with a
                // dot.
                if ((helper.getUseEld() || helper.getIsAOBRD()) && last != null && last.getOdometer() >= 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("odometr", String.format("%.1f", last.getOdometer()).replace(",", "."));
                    InspectionPagesHelper.saveParams(params,inspection);
                }

                // Only reached when the insert succeeded; on a SQLException no screen opens.
                startFragmentWithStacking(InspectionsDOTEditFragment.create(inspection.getId()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener mOnSignAndSend = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            if (getActivity() == null) {
                return;
            }
            PreferencesHelper helper = new PreferencesHelper(getActivity());
            String signature = helper.getCurrentSignature();
            // A missing or empty signature opens the dialog instead of sending. Once signing
            // finishes, the mOnSignature receiver calls this handler again.
            if (signature == null || signature.length() <= 0) {
                new DialogSignature().show(getFragmentManager(), DialogSignature.class.getName());
            } else {

                showProgress(R.string.fragment_inspection_progress_sending);
                //Getting gps position
                LocationCallBack callBack = new LocationCallBack() {
                    @Override
                    public void onLastLocation(Location l) {
                        if (getActivity() == null) {
                            return;
                        }
                        String position;
                        // The last known location is turned into an address string, which is
                        // passed to the sync task with the list.
                        position = RulesHolder.getLocationFromAddress(PositionTrackerHelper.getGeoInfo(getActivity(), l));
                        addSubscription(SyncInspectionsTask.create(getActivity(), mValues, position),
                                new OnSync());
                    }
                };
                // Sending waits for the location callback, and the progress message stays visible
                // in the meantime.
                PositionTrackerHelper.getLastKnownLocation(getActivity(), callBack);
            }
        }
    };

    private BroadcastReceiver mOnSignature = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing a null view is acceptable because the handler never reads its argument.
            mOnSignAndSend.onClick(null);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (new PreferencesHelper(getActivity()).getIsFlexUser()) {
            showProgress();
            // The progress indicator is hidden in both onNext and onError of the approval
            // observer.
            addSubscription(NetworkProvider.getProvider().getWorkOrderService().getWorkOrdersForApprove(), getGotForApproveObserver());
        }

    }

    private ResourceObserver<? super WorkOrder[]> getGotForApproveObserver() {
        return new ResourceObserver<WorkOrder[]>() {
            @Override
            public void onNext(WorkOrder[] o) {
                hideProgress();
                if (o != null && o.length > 0 && getActivity() != null) {
                    // Only the first returned work order is offered for approval.
                    ApproveWorkOrderDialog.create(o[0]).show(getFragmentManager(), null);

                }
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lf = LayoutInflater.from(getActivity());

        View view = lf.inflate(R.layout.fragment_inspection_dot, container, false);
        View addNew = view.findViewById(R.id.btn_add_new);
        addNew.setOnClickListener(mOnCreateNewInspection);
        View signAndSend = view.findViewById(R.id.btn_sign_and_send);
        signAndSend.setOnClickListener(mOnSignAndSend);
        mList = (ListView) view.findViewById(R.id.list_inspections);
        // Starts with an empty adapter, which loadInspections replaces during onStart.
        mList.setAdapter(new InspectionsAdapter(getActivity(), new LinkedList<Inspection>(), this, true));
        return view;
    }

    @Override
    public void onStart() {
        KeyboardHelper.hideKeyboard(getActivity());
        if (getActivity() != null) {
            SoundServiceHelper.stop(getActivity());
            InspectionPagesHelper.init(getActivity());
        }
        // Reloads from the database on every start, which picks up inspections created or changed
        // on the edit screens.
        loadInspections();
        super.onStart();
        if (getActivity() != null) {
            // The receiver is registered here and unregistered in onStop, so the signature
            // broadcast is handled only while the fragment is started.
            DialogSignature.registerLIstener(getActivity(), mOnSignature);
        }
    }

    private void loadInspections() {
        try {
            // mValues is always replaced, but the adapter is rebuilt only once the list view
            // exists.
            mValues = InspectionHelper.getDotInspections(RulesHolder.getInstance().getCurrentUserId());
            if (getActivity() != null && mList != null) {
                mList.setAdapter(new InspectionsAdapter(getActivity(), mValues, this, true));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mOnSignature);
        }
    }

    @Override
    public int getMenuId() {
        return R.id.menu_inspections_dot;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_inspections_dot_title;
    }

    /**
     * Tracks sync progress. Both completion and error hide the progress indicator and reload the
     * list, so signed states show up.
     */
    private class OnSync extends ResourceObserver<Boolean> {
        int mDone = 0;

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

        @Override
        public void onNext(Boolean o) {
            // mDone counts emitted items, and the total is recounted each time as the unsigned
            // entries of mValues. For example, with three unsigned inspections the first item
            // shows progress with 1 and 3.
            mDone++;
            int count = 0;
            for (Inspection i : mValues) {
                if (!i.isSigned()) {
                    count++;
                }
            }
            showProgress(getString(R.string.fragment_inspection_progress_sending_part, mDone, count));
        }
    }
}
