/*
 * Shows the current driver's DVIR inspections and documents from a recent date window, lets the
 * driver start a new pre-trip DVIR, and signs and sends the loaded inspections. On attach it
 * requests work orders awaiting approval and opens an approval dialog for the first one. Each
 * start reloads the list and registers a receiver through DialogSignature that reruns the
 * sign-and-send click. Starting an inspection first moves an off-duty or sleeper-berth driver to
 * on duty through a notes dialog, then fetches advanced DVIR sections, stores a new inspection row
 * and opens the edit screen. Syncing reports progress per part and reloads the list when it ends
 * or fails.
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
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.network.AdvancedDvirSections;
import com.syrabex.gorillatrack.model.network.WorkOrder;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EnterInfoForLogDialog;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.InspectionsAdapter;
import com.syrabex.gorillatracks.driverscreens.inspections.dialogs.ApproveWorkOrderDialog;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.SyncInspectionsTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.helpers.InspectionHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.DvirType;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class InspectionsDVIRFragment extends ContentFragment {

    /**
     * Day offset passed to RulesHolder.getDayLimiter to get the start date string used by both the
     * inspection and the document queries.
     */
    private final static int INSPECTIONS_DAYS_AGE_LIMITER = -2;

    /**
     * Inspections from the last load, kept without removing duplicates; sign-and-send syncs this
     * list, and its size is the total shown in the progress message.
     */
    private List<Inspection> mValues;

    /**
     * Set in onCreateView; loadInspections replaces its adapter only while it is non-null.
     */
    private ListView mList;

    /**
     * Only off-duty and sleeper-berth drivers see the notes dialog first; any other state starts
     * the inspection directly.
     */
    private View.OnClickListener mOnCreateNewInspection = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Disabled at once so a second tap cannot start a second inspection; it is enabled
            // again when the notes dialog is cancelled or cannot be shown, or when the view is rebuilt.
            v.setEnabled(false);
            final DriverState driverState = RulesHolder.getInstance().getCurrentState();
            if (driverState != DriverState.OffDuty && driverState != DriverState.SleepingBerth) {
                createAndStartInspection();
            } else {
                                // The dialog uses a DVIR-specific layout and message, and no
                                // driver state modifier.
                                EnterInfoForLogDialog dialog = EnterInfoForLogDialog
                        .createCustom(R.layout.dialog_enter_info_for_log_in_inspection,
                                DriverStateModifier.NONE,
                                getString(R.string.note_for_dvir_process_on_off_duty));
                dialog.setup(null, new EnterInfoForLogDialog.OnValues() {
                    @Override
                    public void OnValuesConfirmed(
                            final String onDutyNote,
                            final String offDutyNote,
                            final HashMap<DriverStateModifier, Boolean> modifiers,
                            final boolean eud,
                            final boolean yardMoves) {
                        // If the confirm callback arrives after the fragment is detached, nothing
                        // is prepared, logged or started.
                        if (getActivity() != null) {
                            String mobileTime = DateFormatter
                                    .getFormattedDate(RulesHolder.getInstance().getCalendar());
                            try {
                                // A failed daily-log write is only printed; the GPS, logging and
                                // inspection steps below still run.
                                InspectionHelper.prepareDailyLog(onDutyNote, offDutyNote,
                                        mobileTime, getActivity(), yardMoves);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            // Without a GPS device the no-GPS dialog is shown and tracking is not
                            // started, but the inspection is still created below.
                            if (GorillaUtil.hasGPSDevice(getActivity())) {
                                EventBus.getDefault().postSticky(
                                        new MessageEvent(12)
                                );
                                PositionTrackerHelper.startTracking(
                                        getActivity(),
                                        RulesHolder.getInstance().getCurrentUserId(),
                                        RulesHolder.getInstance().getCurrentUser().getVehicle().getId(),
                                        DriverState.OnDuty
                                );
                            } else {
                                GorillaUtil.showNoGpsDialog(getActivity());
                            }

                            // Both log lines record the switch to on duty; driverState is the
                            // state captured before the dialog opened.
                            ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() +
                                    ", method name: mOnCreateNewInspection Driver state : ondutyNotes : " +
                                    "Switching to on duty as part of DVIR inspection"
                            );

                            ConnectionLog.d(
                                    "CONNECTION",
                                    "Driver status change from " + driverState.getNetworkName()
                                            + " to " + DriverState.OnDuty.getNetworkName()
                            );
                            // Runs after the daily log and tracking are prepared, so the
                            // inspection follows the state switch.
                            createAndStartInspection();
                        }
                    }

                    @Override
                    public void OnCancel() {
                        v.setEnabled(true);
                    }
                });
                // Showing a dialog after the fragment state is saved throws IllegalStateException;
                // the button is re-enabled so the driver can tap again.
                try {
                    dialog.show(getFragmentManager(), InspectionsDVIRFragment.class.getName());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    v.setEnabled(true);
                }
            }
        }
    };

    /**
     * Needs a stored non-empty signature; without one it opens the signature dialog instead. With
     * one, it looks up the last known location, turns it into an address string and subscribes to
     * a sync of mValues, with OnSync tracking progress.
     */
    private View.OnClickListener mOnSignAndSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                String signature = new PreferencesHelper(getActivity()).getCurrentSignature();
                if (signature != null && signature.length() > 0) {
                    showProgress(R.string.fragment_inspection_progress_sending);
                    // Progress is shown before the location lookup, so it covers both the wait for
                    // a location and the whole sync.
                    PositionTrackerHelper.getLastKnownLocation(getActivity(), new LocationCallBack() {
                        @Override
                        public void onLastLocation(Location location) {
                            String locationString =
                                    RulesHolder.getLocationFromAddress(PositionTrackerHelper.getGeoInfo(getActivity(), location));
                            addSubscription(SyncInspectionsTask.create(getActivity(), mValues, locationString), new OnSync());
                        }
                    });
                } else {
                    new DialogSignature().show(getFragmentManager(), DialogSignature.class.getName());
                }
            }
        }
    };

    private BroadcastReceiver mOnSignature = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes a null view; the sign-and-send listener never reads its view argument, so
            // this is a plain rerun of the click.
            mOnSignAndSend.onClick(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_inspection_dvir, container, false);

        result.findViewById(R.id.btn_add_new).setOnClickListener(mOnCreateNewInspection);
        result.findViewById(R.id.btn_sign_and_send).setOnClickListener(mOnSignAndSend);

        mList = ((ListView) result.findViewById(R.id.list_inspections));

        // An empty adapter keeps the list usable until onStart loads the data.
        mList.setAdapter(new InspectionsAdapter(getActivity(), new LinkedList(), this, true));

        // Re-enables this screen's menu item and the add button, which the add listener disables
        // on tap.
        getActivity().findViewById(R.id.menu_inspections_dvir).setEnabled(true);
        result.findViewById(R.id.btn_add_new).setEnabled(true);
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Progress stays visible until the work-order request returns data or an error; onComplete
        // does nothing.
        showProgress();
        addSubscription(
                NetworkProvider
                        .getProvider()
                        .getWorkOrderService()
                        .getWorkOrdersForApprove(),
                getGotForApproveObserver()
        );
    }

    /**
     * Only the first pending work order gets an approval dialog; a null or empty array, or a
     * detached fragment, shows nothing.
     */
    private ResourceObserver<? super WorkOrder[]> getGotForApproveObserver() {
        return new ResourceObserver<WorkOrder[]>() {
            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onNext(WorkOrder[] workOrders) {
                hideProgress();
                if (workOrders != null
                        && workOrders.length > 0
                        && getActivity() != null) {
                    ApproveWorkOrderDialog
                            .create(workOrders[0])
                            .show(getFragmentManager(), null);
                }
            }

            @Override
            public void onComplete() {

            }
        };
    }

    @Override
    public void onStart() {
        KeyboardHelper.hideKeyboard(getActivity());
        // Reloads on every start, so the list reflects changes made while the fragment was
        // stopped.
        loadInspections();
        InspectionPagesHelper.init(getActivity());
        super.onStart();
        if (getActivity() != null) {
            // Registered here and unregistered in onStop, so the receiver is active only while the
            // fragment is started.
            DialogSignature.registerLIstener(getActivity(), mOnSignature);
        }
    }

    /**
     * Both queries use the same date limit and current user id. Inspections pass through a
     * HashSet, so the adapter gets each equal inspection once, in the set's order, while mValues
     * keeps every row; for rows A, A, B the list shows two entries but mValues holds three.
     */
    private void loadInspections() {
        try {
            String dayBefor = RulesHolder
                    .getInstance()
                    .getDayLimiter(INSPECTIONS_DAYS_AGE_LIMITER);
            mValues = InspectionHelper.getDvirFromSpecificDate(dayBefor,
                    RulesHolder.getInstance().getCurrentUserId());

            List<Inspection> list = new ArrayList<>();
            HashSet<Inspection> set = new HashSet<>();
            set.addAll(mValues);
            for (Inspection current : set) {
                list.add(current);
            }
            List<Document> documents =
                    InspectionHelper.getDocumentsFromSpecificDate(dayBefor, RulesHolder.getInstance().getCurrentUserId());

            if (getActivity() != null && mList != null) {
                mList.setAdapter(new InspectionsAdapter(getActivity(),
                        list,
                        documents,
                        this,
                        true));
            }
        } catch (SQLException e) {
            // If the inspection query fails, mValues and the adapter keep their old values; if
            // only the document query fails, mValues is already updated but the adapter is not.
            e.printStackTrace();
        }
    }

    /**
     * The edit screen opens either way; on failure the sections already stored in RulesHolder are
     * left unchanged.
     */
    private void createAndStartInspection() {
        NetworkProvider.getProvider().getInspectionService().fetchAdvancedDvirSections(
                new ApiCallback<AdvancedDvirSections>() {
                    @Override
                    public void onSuccess(AdvancedDvirSections result) {
                        RulesHolder.getInstance().setAdvancedDvirSections(result);
                        navigateToInspectionEditFragment();
                    }

                    @Override
                    public void onFailure(ApiError message) {
                        navigateToInspectionEditFragment();
                    }
                }
        );
    }

    /**
     * Builds a pre-trip DVIR for the current user and vehicle, stamped with the current calendar's
     * formatted date and minutes.
     */
    private void navigateToInspectionEditFragment() {
        final Calendar calendar = RulesHolder.getInstance().getCalendar();
        Inspection inspection = new Inspection(
                InspectionType.DVIR,
                DateFormatter.getFormattedDate(calendar),
                RulesHolder.getMinutes(calendar),
                RulesHolder.getInstance().getCurrentUser(),
                RulesHolder.getInstance().getCurrentUser().getVehicle()
        );
        inspection.setDvirType(DvirType.PRE_TRIP.name());
        try {
            // The edit fragment is opened with the id of the row that createIfNotExists returns.
            Inspection newIns = DatabaseProvider.getInstance().getInspectionDao().createIfNotExists(inspection);

            EldData data = EldService.getLastData(getContext());
            PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());

            // The odometer is filled in only when ELD or AOBRD is enabled and the last ELD reading
            // exists with a non-negative odometer. It is saved under the key odometr with one
            // decimal, so 12345.67 is stored as 12345.7.
            if ((preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD())
                    && data != null && data.getOdometer() >= 0) {
                Map<String, String> params = new HashMap<>(1);
                params.put("odometr", String.format(Locale.US, "%.1f", data.getOdometer()).replace(",", "."));
                InspectionPagesHelper.saveParams(params, newIns);
            }

            startFragmentWithStacking(InspectionsEditFragment.create(newIns.getId(), true));
        } catch (SQLException e) {
            // On a database error the trace is printed and no edit screen opens.
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null)
            getActivity().unregisterReceiver(mOnSignature);
    }

    @Override
    public int getMenuId() {
        return R.id.menu_inspections_dvir;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_inspections_dvir_title;
    }

    /**
     * Each onNext counts one synced part and shows it against mValues.size(), for example part 2
     * of 5. Completion and error both hide progress and reload the list; an error also goes to
     * handleError.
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
        public void onNext(Boolean aBoolean) {
            showProgress(getString(R.string.fragment_inspection_progress_sending_part, ++mDone, mValues.size()));
        }
    }
}
