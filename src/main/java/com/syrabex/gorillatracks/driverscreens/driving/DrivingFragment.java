/*
 * Runs the main driving-status screen. It builds the four duty-status buttons, the three
 * break/cycle/on-duty tabs, the alert badges, the map and the ELD indicator, and keeps them in
 * step with RulesHolder and with each RulesFullResult passed to setResult. A status change goes
 * through askForNotesAndLocation, which may first ask for document confirmation. Then
 * showStateSwitchDialog fetches a geo address and opens EnterInfoForLogDialog, and the confirmed
 * values reach statSwitchValuesConfirmed, which writes the daily log, updates RulesHolder and
 * re-reads the driver state. mCurrentState is the state on screen and mNextState the target of a
 * pending switch; it is set before any dialog opens, so later callbacks can read it. When the
 * fragment is detached, dialog results go to DialogSwitchManager, and this fragment registers a
 * ValuesListener with that manager in onViewCreated.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.app.fleetlocate.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.jalviren.chat.Utilities.ChatManager;
import com.jalviren.chat.model.CurrentUser;
import com.jalviren.chat.observer.CallBack;
import com.jalviren.chat.observer.ChatClientListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DarkMode;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatrack.model.network.FmscaLastDateResponse;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.BaseLeftMenuActivity;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.chat.ChatHelper;
import com.syrabex.gorillatracks.chat.TabsListingFragment;
import com.syrabex.gorillatracks.docs.DocsLoadingFragment;
import com.syrabex.gorillatracks.driverscreens.codriver.ManageCoDriver;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogEditFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EnterInfoForLogDialog;
import com.syrabex.gorillatracks.driverscreens.driving.manager.DialogSwitchManager;
import com.syrabex.gorillatracks.driverscreens.driving.manager.ValuesListener;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GettingStateTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.SettingsFragment;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.eventbus.PendingLogsEvent;
import com.syrabex.gorillatracks.firebase.MessagingService;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.broadcast.LastSyncValueChangeListener;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.gorillatracks.utils.AlertsToast;
import com.syrabex.gorillatracks.utils.BluetoothHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.GorillaDateUtil;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;
import com.syrabex.gorillatracks.utils.models.EventMessage;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements ChatClientListener so that it can be passed as the listener when a chat client is
 * created. Both of its callbacks at the end of the class have empty bodies.
 */
public class DrivingFragment extends BaseDrivingFragment implements ChatClientListener {

    /**
     * Delay, in seconds, used by the diagnostic poll in onCreateView. The first run comes 10 s
     * after scheduling, and each later run starts 10 s after the previous one ends, because
     * scheduleWithFixedDelay counts from the end of a run.
     */
    private static final long                   DELAY                        = 10;
    /**
     * Static, so one value is shared by every instance and readable from other classes. mOnExpand
     * sets it to true and mOnCollapse sets it back to false.
     */
    public static        boolean                isMapExpanded                = false;
    /**
     * The most recent result handed to setResult. It stays null until the first result arrives,
     * which is why mOnHOS checks it before opening the HOS screen.
     */
    private              RulesFullResult        mLastResult;
    /**
     * Index of the selected tab, following the order of the tab views built in onCreateView: 0
     * break, 1 cycle, 2 on-duty. It is saved through DrivingFragmentHelper.setTabState and read
     * back by restoreTabState.
     */
    private              int                    mCurrentTab;
    private              TextView               mMainLeft;
    private              TextView               mTextLeft;
    private              TextView               mCollapsedLeft;
    private              TextView               mTabLeft;
    private              TextView               mTabHint;
    private              TextView               mAlertsTxt;
    private              TextView               mAlertsCollapsedTxt;
    private              View                   mCollapsedProgressBack;
    private              View                   mMainProgressBack;
    private              View                   mCollapsedProgressDone;
    private              View                   mCollapsedProgressRest;
    private              View                   mTabProgressDone;
    private              View                   mTabProgressRest;
    private              LinearLayout           mProgressLyt;
    private              LinearLayout           stateLinearLayout;
    private              FrameLayout            mOverlayLyt;
    /**
     * Holds the toast created by showPendingLogsWarning. It stays null until pending logs are
     * found, and a click on the overlay clears it.
     */
    AlertsToast                          mAlertsToastForPendingLogsWarning = null;
    /**
     * The dialog of the switch in progress. showStateSwitchDialog sets it. It is cleared after a
     * confirmed switch, on cancel, when show() fails, and by closeDialog, so a non-null value
     * means a dialog may still be on screen.
     */
    private volatile     EnterInfoForLogDialog  mDialog                   = null;
    /**
     * The duty status shown on screen. onCreateView starts it at Driving, and onResume and
     * updateState then align it with RulesHolder.
     */
    private volatile     DriverState            mCurrentState;
    /**
     * The status a pending switch moves to. askForNotesAndLocation and the DialogSwitchManager
     * listener write it before any dialog opens, and statSwitchValuesConfirmed compares it with
     * mCurrentState to decide whether the state actually changes.
     */
    private volatile     DriverState            mNextState                = null;
    /**
     * The four status buttons, in the same order as sStates, so index i of this array is the
     * button for sStates[i].
     */
    private volatile     View[]                 mStateViews;
    /**
     * Underline views for the three tabs, indexed like mCurrentTab and painted by
     * setSelectionFortabs.
     */
    private              View[]                 mTabSelectionViews;
    /**
     * Underline views for the four status buttons, indexed like sStates and painted by
     * setSelection.
     */
    private              View[]                 mStateSelectionViews;
    private              View                   mView;
    private              ImageView              mDiagnosticBtn;
    private              ImageView              expandView;
    private              ImageView              minimiseView;
    /**
     * Single-thread scheduler for the diagnostic poll. onCreateView replaces it and onDestroy
     * shuts it down.
     */
    private              ScheduledExecutorService mScheduler;
    private              Observer<? super FmscaLastDateResponse> mOnFmcsaLastDate     = new FmcsaLastDateObserver();
    private              boolean                mSwitchState              = true;
    private              int                    mChatUnreadCount;
    /**
     * Maps a status-button index to a DriverState: 0 Driving, 1 OnDuty, 2 OffDuty, 3
     * SleepingBerth. Both switcher callbacks and updateState rely on this order matching
     * mStateViews and mStateSelectionViews.
     */
    private static volatile DriverState[]
                                   sStates              = new DriverState[]
            {
                    DriverState.Driving,
                    DriverState.OnDuty,
                    DriverState.OffDuty,
                    DriverState.SleepingBerth,
            };

    /**
     * Picks the dashboard for the active cycle. A local-radius cycle type gets a
     * LocalRadiusDriving, and every other cycle gets a plain DrivingFragment.
     */
    public static ContentFragment getDashboard() {
        return RulesHolder.getInstance().getCycleType().isLocalRadius() ? new LocalRadiusDriving() : new DrivingFragment();
    }

    /**
     * Width in pixels taken from the system display metrics rather than from an activity context.
     * onCreateView uses it for the state row's minimum width and for halving the left controls in
     * landscape.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Converts the default display's pixel height to dp by dividing by the activity's density. For
     * example, 1920 px at density 3.0 gives 640 dp.
     */
    public static float getScreenHeightInDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        return dpHeight;
    }

    /**
     * Queries the daily-log table for pending logs through DrivingFragmentHelper. When any are
     * found, it shows a warning whose click opens the daily logs list, and it reveals the overlay.
     * onResume calls it, so the check repeats on every resume.
     */
    private void showPendingLogsWarning() {
        QueryBuilder<DailyLog, Long> queryBuilder = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder();
        try {
            List<DailyLog> pendingLogs = DrivingFragmentHelper.getPendingDailyLogs(queryBuilder);
            // With no pending logs nothing is shown, and an overlay or toast left from an earlier
            // call is not touched here.
            if (pendingLogs.size() > 0) {
                mAlertsToastForPendingLogsWarning = new AlertsToast(getActivity(),
                        (ViewGroup) getActivity().findViewById(R.id.lyt_alerts));
                mAlertsToastForPendingLogsWarning.displayPendingLogWarning(new AlertsToast.OnClickPendingLogWarningListener() {
                    @Override
                    public void onClickPendingLogWarning() {
                        startFragment(DailyLogsFragment.getDailyLogsFragment());
                    }
                });
                // The overlay is what the user taps to dismiss the warning. Its click handler in
                // onCreateView clears the toast and hides the overlay again.
                mOverlayLyt.setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            // A failed query only prints the stack trace, so the screen carries on with no
            // warning.
            e.printStackTrace();
        }

    }

    /**
     * Binds every view, starts the diagnostic poll, sets up both button switchers, fits the tabs
     * to the stored vehicle and cycle types, and adds the map or asks for location permission. It
     * also sets up the ELD panel and the keep-screen-on flag, initializes the malfunction and
     * connection logs, and loads chat users.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_driving, container, false);

        // mAlertsToast is attached to the activity's lyt_alerts container, not to this fragment's
        // view, so the lookup depends on the host layout having that id.
        mAlertsToast = new AlertsToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.lyt_alerts));
        expandView = (ImageView) mView.findViewById(R.id.btn_expand);
        minimiseView = (ImageView) mView.findViewById(R.id.btn_collapse);
        mView.findViewById(R.id.btn_expand).setOnClickListener(mOnExpand);
        mView.findViewById(R.id.btn_collapse).setOnClickListener(mOnCollapse);
        mDiagnosticBtn = (ImageView) mView.findViewById(R.id.btn_diagnostics);
        // Shuts down a scheduler left from an earlier onCreateView on the same instance. Without
        // this, re-creating the view would leave two polls running.
        if (mScheduler != null && !mScheduler.isShutdown())
            mScheduler.shutdown();
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        // The task runs on the scheduler thread, so it posts mDiaganosticMonitor to the UI thread.
        // When the fragment has no activity, the tick is skipped.
        mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(mDiaganosticMonitor);
            }
        }, DELAY, DELAY, TimeUnit.SECONDS);

        //setting up expand icon images for supported languages.
        if (Locale.getDefault().toString().equalsIgnoreCase("es_ES") ||
                Locale.getDefault().toString().equalsIgnoreCase("es_US") ||
                Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
            expandView.setImageResource(R.drawable.expand_es);
            minimiseView.setImageResource(R.drawable.minimized_es);

        } else {
            expandView.setImageResource(R.drawable.expand);
            minimiseView.setImageResource(R.drawable.minimized);

        }
        // Marks the Driving button and the on-duty tab as selected before restoreTabState and the
        // switchers apply the real selection.
        mView.findViewById(R.id.btn_state_driving).setSelected(true);
        mView.findViewById(R.id.btn_tab_onduty).setSelected(true);
        mMainLeft = (TextView) mView.findViewById(R.id.txt_left_main);
        mTextLeft = (TextView) mView.findViewById(R.id.txt_left);
        mCollapsedLeft = (TextView) mView.findViewById(R.id.txt_left_collapsed);

        mTabLeft = (TextView) mView.findViewById(R.id.txt_tab_left);
        mTabHint = (TextView) mView.findViewById(R.id.txt_tab_hint);
        mView.findViewById(R.id.btn_tab_hos).setOnClickListener(mOnHOS);
        mCollapsedProgressDone = mView.findViewById(R.id.progress_collapsed_done);
        mCollapsedProgressRest = mView.findViewById(R.id.progress_collapsed_rest);
        mTabProgressDone = mView.findViewById(R.id.progress_tab_done);
        mTabProgressRest = mView.findViewById(R.id.progress_tab_rest);
        mAlertsTxt = (TextView) mView.findViewById(R.id.txt_alerts_main);
        mAlertsCollapsedTxt = (TextView) mView.findViewById(R.id.txt_alerts_collapsed);
        mView.findViewById(R.id.btn_alerts_main).setOnClickListener(mOnAlerts);
        mView.findViewById(R.id.btn_alerts_collapsed).setOnClickListener(mOnAlerts);
        mView.findViewById(R.id.btn_docs).setOnClickListener(mOnDocs);
        mView.findViewById(R.id.btn_whereami).setOnClickListener(mOnMyPos);
        mProgressLyt = (LinearLayout) mView.findViewById(R.id.lyt_progress);

        mOverlayLyt = (FrameLayout) mView.findViewById(R.id.lyt_overlay);
        mOverlayLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAlertsToastForPendingLogsWarning != null){
                    mAlertsToastForPendingLogsWarning.clear();
                }
                mOverlayLyt.setVisibility(View.GONE);
            }
        });

        mStateViews = new View[]{
                mView.findViewById(R.id.btn_state_driving),
                mView.findViewById(R.id.btn_state_on_duty),
                mView.findViewById(R.id.btn_state_off_duty),
                mView.findViewById(R.id.btn_state_sleepting),
        };

        mStateSelectionViews = new View[]{
                mView.findViewById(R.id.btn_state_driving_selector),
                mView.findViewById(R.id.btn_state_on_duty_selector),
                mView.findViewById(R.id.btn_state_off_duty_selector),
                mView.findViewById(R.id.btn_state_sleepting_selector),
        };

        mTabSelectionViews = new View[]{
                mView.findViewById(R.id.btn_tab_break_selector),
                mView.findViewById(R.id.btn_tab_cycle_selector),
                mView.findViewById(R.id.btn_tab_on_duty_selector)
        };

        stateLinearLayout = (LinearLayout) mView.findViewById(R.id.state_linear_layout);
        // Stretches the state row to at least the full screen width in pixels.
        stateLinearLayout.setMinimumWidth(getScreenWidth());

        // Starting value only. onResume compares it with RulesHolder and calls updateState when
        // the two differ.
        mCurrentState = DriverState.Driving;

        // The status switcher starts at index 0 (Driving). newState and position are indexes into
        // sStates.
        TextViewSwitcher.create(mStateViews, 0, new TextViewSwitcher.OnSelected() {
            @Override
            public void onItemSelected(int newState) {
                //This option is selected if we are in non vehicle mode and driving or sleep
                if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE &&
                        (sStates[newState] == DriverState.Driving || sStates[newState] == DriverState.SleepingBerth)) {
                    // In NON_VEHICLE mode, Driving and SleepingBerth are refused. An info alert
                    // explains why, and both the button and its underline go back to the index
                    // DriverState.getTabByIndex gives for mCurrentState.
                    int messageToDisplay;
                    if (sStates[newState] == DriverState.Driving)
                        messageToDisplay = R.string.non_vehicle_driving_switch_warning;
                    else
                        messageToDisplay = R.string.non_vehicle_sleeping_switch_warning;
                    DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(messageToDisplay));
                    //Goto previous selection
                    TextViewSwitcher.setSelected(mStateViews, DriverState.getTabByIndex(mCurrentState));
                    setSelection(mStateSelectionViews, DriverState.getTabByIndex(mCurrentState));
                } else {
                    // A normal tap on a different status asks for document confirmation
                    // (confirmDocs true), is not a same-state click, and is not a break.
                    askForNotesAndLocation(sStates[newState], true, false, false);
                }
            }

            @Override
            public void onSameItem(int position) {
                // Tapping the status already selected opens the note flow as a same-state click.
                // Document confirmation is asked only when that status is Driving.
                askForNotesAndLocation(sStates[position], sStates[position] == DriverState.Driving, true, false);
            }
        });

        // Tab views in index order 0 break, 1 cycle, 2 on-duty, matching mTabSelectionViews and
        // mCurrentTab.
        final View[] views = new View[]{
                mView.findViewById(R.id.btn_tab_break),
                mView.findViewById(R.id.btn_tab_cycle),
                mView.findViewById(R.id.btn_tab_onduty),
        };

        // Restores the saved tab before the visibility rules below, so that those rules can move a
        // saved tab that is about to be hidden.
        restoreTabState();

        // Passenger vehicles and Canadian cycles have no break tab.
        PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());
        // When the break tab is hidden, a saved tab 0 moves to tab 1. For example, with a Canadian
        // cycle and saved tab 0, mCurrentTab becomes 1. If the Mexico block below also runs, that
        // 1 then becomes 2, because the break tab is gone.
        if (preferencesHelper.getLastVehicleType() == VehicleType.Passenger ||
                preferencesHelper.getLastCycleType() == CycleRule.CANADA_70_7_SOUTH ||
                preferencesHelper.getLastCycleType() == CycleRule.CANADA_120_14_SOUTH ||
                preferencesHelper.getLastCycleType() == CycleRule.CANADA_70_7_NORTH ||
                preferencesHelper.getLastCycleType() == CycleRule.CANADA_120_14_NORTH) {
            mView.findViewById(R.id.btn_tab_break).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_tab_break_selector).setVisibility(View.GONE);
            mCurrentTab = mCurrentTab == 0 ? 1 : mCurrentTab;
        }

        // The Mexico cycle has no cycle tab.
        if (preferencesHelper.getLastCycleType() == CycleRule.MEXICO) {
            mView.findViewById(R.id.btn_tab_cycle).setVisibility(View.GONE);
            LinearLayout tabLayout = (LinearLayout) mView.findViewById(R.id.lyt_tabs);
            tabLayout.setWeightSum(3f);
            mView.findViewById(R.id.btn_tab_cycle_selector).setVisibility(View.GONE);
            // With the cycle tab hidden, a saved tab 1 moves to tab 0 (break), or to tab 2
            // (on-duty) when the break tab is hidden too.
            mCurrentTab = mCurrentTab == 1 ?
                    (mView.findViewById(R.id.btn_tab_break).getVisibility() == View.GONE ? 2 : 0) : mCurrentTab;
        }

        // Paints the underline for the final mCurrentTab, since the switcher below only selects
        // the tab view itself.
        setSelectionFortabs(mTabSelectionViews, mCurrentTab);
        TextViewSwitcher.create(views, mCurrentTab, new TextViewSwitcher.OnSelected() {
            @Override
            public void onItemSelected(int newState) {
                // Saves the chosen tab so that restoreTabState can bring it back the next time the
                // view is created. The save is skipped when the fragment is detached.
                if (getActivity() != null)
                    DrivingFragmentHelper.setTabState(getActivity(), newState);
                setSelectionFortabs(mTabSelectionViews, newState);
                mCurrentTab = newState;
                // Redraws the tab's progress, time left and hint from mLastResult for the newly
                // chosen tab.
                DrivingFragmentHelper.updateTab(getActivity(), mCurrentTab, mCurrentState, mLastResult, mTabProgressDone, mTabProgressRest, mTabLeft, mTabHint, mView);
            }

            @Override
            public void onSameItem(int position) {

            }
        });

        // The map fragment is added only when fine location is already granted, and getMapAsync is
        // handed this fragment as the map-ready callback. Otherwise checkLocationPermissions asks
        // for the permission and adds the map once it is granted.
        if (TedPermission.isGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            final SupportMapFragment supportMap = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.lyt_map, supportMap).commit();
            supportMap.getMapAsync(this);
        } else {
            checkLocationPermissions();
        }

        mEldOff = (LinearLayout) mView.findViewById(R.id.img_eld_off);
        mEldConnected = (LinearLayout) mView.findViewById(R.id.img_eld_connected);
        mEldPairing = (LinearLayout) mView.findViewById(R.id.img_eld_paired);

        PreferencesHelper perf = new PreferencesHelper(getActivity());
        // The ELD panel is shown when the driver uses an ELD, is in AOBRD mode, or is in
        // NON_VEHICLE state, and it starts from the last status EldService stored. In any other
        // case the panel keeps its layout visibility.
        if (perf.getUseEld() || perf.getIsAOBRD() || RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
            mView.findViewById(R.id.lyt_eld).setVisibility(View.VISIBLE);
            updateEldStatus(EldService.getLastStatus(getActivity()));
        }

        mView.findViewById(R.id.btn_time_left).setOnClickListener(mOnGraph);
        mCollapsedProgressBack = mView.findViewById(R.id.lyt_collapsed_progress);

        // Keeps the screen on at start-up while the stored state is Driving, OnDuty with the YM
        // flag, or OffDuty with the PC flag. These are the same cases statSwitchValuesConfirmed
        // uses, apart from its plugged-in OnDuty case.
        DriverState currentState = RulesHolder.getInstance().getCurrentState();
        if (currentState != null &&
                (currentState == DriverState.Driving ||
                        (RulesHolder.getInstance().getCurrentState() == DriverState.OnDuty && RulesHolder.getInstance().getYM()) ||
                        (RulesHolder.getInstance().getCurrentState() == DriverState.OffDuty && RulesHolder.getInstance().getPC()))) {

            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(params);

        }

        // Gives the malfunction log the build labels, the hardware device key and two device
        // identifiers. When the active protocol is the one compared here, the ESN fills both
        // identifier arguments. Otherwise the ELD device address and the RulesHolder serial key
        // are used. ConnectionLog below gets identical arguments.
        MalfunctionLog.setAppVersion(
                "2.8.0",
                "release",
                Vehicle.getHardwareDeviceKey(getContext()),
                preferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ?
                        preferencesHelper.getESN() : EldService.getDeviceAddress(getContext()),
                preferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ? preferencesHelper.getESN() :
                        RulesHolder.getInstance().getSerialKey());
        // initialize connection logs
        ConnectionLog.setAppVersion(
                "2.8.0",
                "release",
                Vehicle.getHardwareDeviceKey(getContext()),
                preferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ?
                        preferencesHelper.getESN() : EldService.getDeviceAddress(getContext()),
                preferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ? preferencesHelper.getESN() :
                        RulesHolder.getInstance().getSerialKey());

        //Resize the left controls to half the screen width in landscape
        LinearLayout dummy_left_lyt = (LinearLayout) mView.findViewById(R.id.controls_left);
        // The controls_left view exists only in some layouts, hence the null check. In landscape
        // its width is set to half the screen width; for example, a 2400 px wide screen gives 1200
        // px.
        if (dummy_left_lyt != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int screen_width_half = getScreenWidth() / 2;
            dummy_left_lyt.getLayoutParams().width = screen_width_half;
        }

        ((FrameLayout) mView.findViewById(R.id.lyt_eld)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click does nothing while the ELD is connected or connecting.
                if (EldService.getLastStatus(getActivity()) == EldStatus.CONNECTED ||
                        EldService.getLastStatus(getActivity()) == EldStatus.CONNECTING) {
                    return;
                }
                // A stored device address means a device is already paired. Without one, the click
                // opens the settings screen to set one up.
                if (EldService.getDeviceAddress(getActivity()) != null) {
                    // With Bluetooth off, the user is asked to turn it on first, and no reconnect
                    // is tried on this click.
                    if (!BluetoothHelper.isBluetoothEnabled(getActivity())) {
                        requestBluetooth();
                    } else {
                        // Posts an UPDATE_ELD_STATUS event, then disables and re-enables the ELD
                        // service to start a new connection attempt, and schedules the 30-second
                        // failure check.
                        EventBus.getDefault().post(new EventMessage("UPDATE_ELD_STATUS"));
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            EldService.setEldEnabled(getActivity(), false);
                            EldService.setEldEnabled(getActivity(), true);
                            showFailedToConnectPopup();
                        }
                    }
                } else {
                    startFragment(new SettingsFragment());
                }
            }
        });

        /*
        Chat enables chat fragment with the current user.
         */
        ChatHelper.getChatUsersList(getActivity());
        // Registers the logged-in driver with the chat manager.
        setCurrentUser();
        getActivity().findViewById(R.id.menu_driving).setEnabled(true);
        return mView;
    }

    /**
     * Waits 30 000 ms (30 * 1000) and then checks the ELD status again. A warning offering the
     * settings screen appears only if the ELD is still neither connected nor connecting and the
     * fragment is still added.
     */
    private void showFailedToConnectPopup() {
        // The no-argument Handler uses the calling thread's looper. It is created from a click
        // handler, so the delayed check runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (EldService.getLastStatus(getActivity()) == EldStatus.CONNECTED ||
                        EldService.getLastStatus(getActivity()) == EldStatus.CONNECTING ||
                        !isAdded()) {
                    return;
                }
                // OK just closes the alert, because its runnable is empty. The second button opens
                // SettingsFragment.
                DialogHelper.showAlert(
                        getActivity(),
                        "Warning",
                        "Failed to connect",
                        "OK",
                        "GO TO SETTINGS",
                        new Runnable() {
                            @Override
                            public void run() {

                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                startFragment(new SettingsFragment());
                            }
                        });
            }
        }, 30 * 1000);
    }

    /**
     * A null default adapter means the device has no Bluetooth, so an error alert is shown instead
     * of the system enable request. The request is started with request code 12.
     */
    private void requestBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            DialogHelper.showAlert(getActivity(), getString(R.string.eld_error), getString(R.string.eld_no_adapter));
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 12);
        }
    }

    /**
     * Opens today's daily log in the editor, stacked so that back returns here. Nothing happens
     * when there is no current log or the lookup throws.
     */
    private View.OnClickListener                mOnGraph                     = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                DailyLog currentDailyLog = DrivingFragmentHelper.getCurrentDailyLog();
                if (currentDailyLog != null)
                    startFragmentWithStacking(DailyLogEditFragment.create(currentDailyLog.getId()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Expanding the map hides the big clock, the tabs, the tab hint, the tab progress and time
     * left, and shows the collapsed progress and time-left views instead. In landscape it also
     * hides dummy_left and makes the left controls half transparent (alpha 128 of 255).
     */
    private View.OnClickListener mOnExpand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mView.findViewById(R.id.btn_expand).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_collapse).setVisibility(View.VISIBLE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mView.findViewById(R.id.dummy_left).setVisibility(View.GONE);
                mView.findViewById(R.id.controls_left).setBackgroundColor(Color.argb(128, 100, 100, 100));
            }
            mView.findViewById(R.id.lyt_big_left_wrapper).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_tabs).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_tab_hint).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_tab_progress).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_tab_left).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_collapsed_progress).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_collapsed_left).setVisibility(View.VISIBLE);
            isMapExpanded = true;
        }
    };
    /**
     * Exact reverse of mOnExpand. In landscape the left controls return to an opaque background
     * (alpha 255).
     */
    private View.OnClickListener mOnCollapse = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mView.findViewById(R.id.btn_expand).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_collapse).setVisibility(View.GONE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mView.findViewById(R.id.dummy_left).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.controls_left).setBackgroundColor(Color.argb(255, 100, 100, 100));
            }
            mView.findViewById(R.id.lyt_big_left_wrapper).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_tabs).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.txt_tab_hint).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_tab_progress).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_tab_left).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_collapsed_progress).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_collapsed_left).setVisibility(View.GONE);
            isMapExpanded = false;
        }
    };
    /**
     * The HOS screen needs a result, so taps before the first setResult are ignored.
     */
    private View.OnClickListener mOnHOS     = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLastResult != null) {
                startFragment(HOSFragment.create(mLastResult));
            }
        }
    };

    /**
     * Opens the tabbed listing at tab index 0.
     */
    private View.OnClickListener mOnAlerts = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startFragment(TabsListingFragment.createInstance(0));
        }
    };


    private View.OnClickListener mOnDocs = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startFragment(new DocsLoadingFragment());
        }
    };

    private void startBreak() {
        addSubscription(
                GetGeoInfoTask.createTask(getActivity()),
                new ResourceObserver<GetGeoInfoTask.GeoAddress>() {
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        hideProgress();
                    }

                    @Override
                    public void onNext(GetGeoInfoTask.GeoAddress address) {
                        mNextState = DriverState.OffDuty;
                        HashMap<DriverStateModifier, Boolean> values = new HashMap<>();
                        values.put(DriverStateModifier.DRIVING_PERSONAL_USE, false);
                        values.put(DriverStateModifier.DRIVING_YARD_MOVES, false);
                        values.put(DriverStateModifier.OIL_FIELD_EXEMPTION, false);
                        values.put(DriverStateModifier.ADVERSE_DRIVING_CONDITION, false);
                        values.put(DriverStateModifier.NON_DOT_TRIP, false);
                        statSwitchValuesConfirmed(getLocationFromAddress(address.value), "30-min break", values, false, false);
                        hideProgress();
                        mSwitchState = true;
                    }

                    @Override
                    public void onComplete() {
                    }
                }
        );
    }

    /**
     * Returns address
     *
     * @param address the address
     * @return string location in the format:
     * <p>
     * If locality and AdminArea is present in format : Locality, AdminArea
     * Else if AdminArea is present : AdminArea
     * Else if locality is present : Locality
     * Else : ""
     */

    private String getLocationFromAddress(Address address) {
        String location = "";
        if (address == null) {
            return location;
        }
        if (address.getAdminArea() != null) {
            if (address.getLocality() != null) {
                location = address.getLocality() + ", " + address.getAdminArea();
            } else
                location = address.getAdminArea();
        } else if (address.getLocality() != null)
            location = address.getLocality();

        return location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Updates the unread chat message count, creating the chat client if needed.
     */
    private void updateMessageCount() {

        if(ChatManager.getInstance().getChatClient() != null) {
            mChatUnreadCount = ChatManager.getInstance().getTotalUnreadCount()[0].intValue();
        }
        else {
            final String tokenIdentity = ChatManager.getInstance().retrieveAccessToken();
            ChatManager.getInstance().createChatClient(tokenIdentity, new CallBack() {
                @Override
                public void onUserFetchCompleted() {
                    ChatManager.getInstance().getUserList();
                }
            }, DrivingFragment.this);
        }
    }

    /**
     * Restores the last selected tab from preferences if it is a valid tab index.
     */
    private void restoreTabState() {
        // Reads the saved tab with -1 as the default, so "nothing saved" is told apart from a real
        // tab.
        int tabState = DrivingFragmentHelper.getTabState(getActivity(), -1);
        // Only 0, 1 or 2 is accepted. For example, -1 or 5 leaves mCurrentTab at its current
        // value, which is 0 for a fresh field.
        if (tabState >= 0 && tabState <= 2) {
            mCurrentTab = tabState;
        }
    }

    private void checkDTCM(PreferencesHelper prefs) {
        if (prefs.getIsAOBRD()) {
            return;
        }
        if (prefs.getLogsFailedDate() >= 0) {
            DrivingFragmentHelper.checkDataTransferMalfunction(getActivity(),
                    GorillaDateUtil.timstampToDate(getActivity(), prefs.getLogsFailedDate()));
        } else {
            DrivingFragmentHelper.clearDataTransferMalfuncitonIfExists(getActivity());
        }
    }

    /**
     * Registers with DialogSwitchManager each time the view is created, so that requests relayed
     * while the fragment was detached can reach it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseLeftMenuActivity) getActivity()).setUpViewsForFlexUser();
        registerDialogSwitchListener();
    }

    /**
     * setTheme runs on every start, so a dark-mode change made elsewhere is applied when the user
     * comes back to this screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        setTheme();
    }

    /**
     * Called with each new rules result. It updates the alerts toast, stores the result, redraws
     * the top and collapsed areas and the current tab, refreshes the expiration alerts allowed for
     * the cycle, sets the alert badge, and passes violations to the activity's login-flow dialogs.
     */
    @Override
    protected void setResult(RulesFullResult result) {
        // IBEACON_VALIDATION_FAIL is removed from the map returned by getAlerts before the toast
        // and the badge count read the alerts.
        Map<ViolationType, AlertSeverity> temp = result.getAlerts();
        if (temp != null && !temp.isEmpty()) {
            temp.remove(ViolationType.IBEACON_VALIDATION_FAIL);
        }
        mAlertsToast.update(result.getAlerts(), result.getViolations());


        mLastResult = result;

        // Both redraws use mCurrentState, so a status change made but not yet reflected in
        // mCurrentState shows the old state's clocks.
        DrivingFragmentHelper.updateUpperAndCollapsed(getActivity(), mView, mCurrentState, mLastResult);
        DrivingFragmentHelper.updateTab(getActivity(), mCurrentTab, mCurrentState, mLastResult, mTabProgressDone, mTabProgressRest, mTabLeft, mTabHint, mView);

        // The driving expiration alert is handled for every cycle except MEXICO. The break
        // expiration alert is skipped for MEXICO and the four Canadian cycles, the same cycles
        // that hide a tab in onCreateView.
        PreferencesHelper cycle = new PreferencesHelper(getContext());
        if (cycle.getLastCycleType() != CycleRule.MEXICO) {
            DrivingFragmentHelper.setOrResetDrivingExpirationAlert(mCurrentState, getActivity(), mLastResult);
        }

        if (cycle.getLastCycleType() != CycleRule.CANADA_70_7_SOUTH &&
                cycle.getLastCycleType() != CycleRule.CANADA_120_14_SOUTH &&
                cycle.getLastCycleType() != CycleRule.CANADA_70_7_NORTH &&
                cycle.getLastCycleType() != CycleRule.CANADA_120_14_NORTH &&
                cycle.getLastCycleType() != CycleRule.MEXICO) {
            DrivingFragmentHelper.setOrResetBreakExpirationAlert(mCurrentState, getActivity(), mCurrentTab, mLastResult);
        }


        // The badge counts alerts, violations and diagnostic events together. For example, 2
        // alerts, 1 violation and 0 events show "3", and a total of 0 hides both badges.
        int amount = result.getAlerts().size() + result.getViolations().size() + result.getmDiagnosticEvents().size();

        mAlertsTxt.setText(String.valueOf(amount));
        mAlertsCollapsedTxt.setText(String.valueOf(amount));

        mAlertsTxt.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
        mAlertsCollapsedTxt.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
        showLoginFlowDialogs(result.getViolations());

    }

    /**
     * Forwards violations to the host DriverActivity only while the fragment is added, since
     * getActivity() is needed for the cast.
     */
    private void showLoginFlowDialogs(EnumSet<ViolationType> violations) {
        if (isAdded()) {
            ((DriverActivity) getActivity()).showLoginFlowDialogs(violations);
        }
    }

    /**
     * Entry point for any status change. It is synchronized on the fragment, so two callers cannot
     * interleave the checks, the mNextState write and the dialog steps.
     */
    @Override
    synchronized protected void askForNotesAndLocation(DriverState nextState, boolean confirmDocs, boolean isSameStateClicked, boolean isBreakClicked) {
        PreferencesHelper prefferencesHelper = new PreferencesHelper(getContext());
        boolean isDrivingManually = prefferencesHelper.getIsManualDrivingSwitchEnabled();
        boolean isEldConnected = (EldService.getLastStatus(getActivity()) == EldStatus.CONNECTED);
        boolean isDriving = (nextState == DriverState.Driving) ? true : false;
        // show an error when the user switches to driving and the ELD connection state does not allow it
        if (confirmDocs && !isSameStateClicked && isDriving && (isEldConnected == isDrivingManually)) {
            // On refusal, closing the error puts the button and underline back on mCurrentState
            // and leaves mNextState unchanged.
            DialogHelper.showError(requireContext(),
                    getString(R.string.error),
                    getString(R.string.info_msg_driving_status_change_while_disconnected),
                    getString(R.string.btn_ok),
                    () -> {
                        TextViewSwitcher.setSelected(mStateViews, DriverState.getTabByIndex(mCurrentState));
                        setSelection(mStateSelectionViews, DriverState.getTabByIndex(mCurrentState));
                    });
            return;
        }

        // Save this for future access
        mNextState = nextState;

        // Any open dialog from an earlier switch is dismissed before a new flow starts, so only
        // one EnterInfoForLogDialog is live.
        closeDialog();
        // The switch goes ahead only while today's log is unsigned. With confirmDocs, the document
        // question comes first and the state dialog opens from its OK; otherwise the state dialog
        // opens at once.
        if (DrivingFragmentHelper.isLogForTodayNotSigned()) {
            if (confirmDocs) {
                askDocumentsUploadConfirmation(nextState, isSameStateClicked);
            } else {
                showStateSwitchDialog(isSameStateClicked, isBreakClicked);
            }
            // Shows the target status as selected while the dialog is open. Cancel or a failed
            // show puts it back through updateState.
            TextViewSwitcher.setSelected(mStateViews, DriverState.getTabByIndex(mNextState));
            setSelection(mStateSelectionViews, DriverState.getTabByIndex(mNextState));
        } else {
            // When today's log is signed, no dialog opens and the selection jumps to index 2,
            // which is OffDuty in sStates.
            TextViewSwitcher.setSelected(mStateViews, 2);
            setSelection(mStateSelectionViews, 2);
        }

    }

    /**
     * Paints the view at position orange and every other view transparent. A position of -1
     * matches no index, so every underline is cleared.
     */
    private void setSelection(View[] mMainProgressViews, int position) {
        Log.d("UpdateState", "Inside setSelection fn");
        Log.d("UpdateState", "CurrentTab = " + position);
        for (int i = 0; i < mMainProgressViews.length; i++) {
            mMainProgressViews[i].setBackgroundColor(ContextCompat.getColor(getActivity(), i == position ? R.color.main_orange : R.color.transparent));
        }
    }

    /**
     * Same painting as setSelection, used for the tab underlines.
     */
    private void setSelectionFortabs(View[] mMainProgressViews, int position) {
        for (int i = 0; i < mMainProgressViews.length; i++) {
            mMainProgressViews[i].setBackgroundColor(ContextCompat.getColor(getActivity(), i == position ? R.color.main_orange : R.color.transparent));
        }
    }

    /**
     * Asks for document confirmation and opens the state dialog from its OK. If the fragment was
     * detached by then, the request goes to DialogSwitchManager together with the stored
     * mNextState.
     */
    private void askDocumentsUploadConfirmation(DriverState nextState, boolean isSameStateClicked) {
        askForConfirm(nextState, new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    showStateSwitchDialog(isSameStateClicked, false);
                } else {
                    DialogSwitchManager.getmInstance().showStateSwitchDialog(isSameStateClicked, mNextState);
                }
            }
        });
    }

    @Override
    protected void askForConfirm(DriverState nextState, Runnable onOk) {
        super.askForConfirm(nextState, onOk);
    }

    /**
     * Shows progress while GetGeoInfoTask resolves the current address, then builds the dialog for
     * mNextState's modifiers with that address. If the task fails, progress is hidden and no
     * dialog opens.
     */
    private void showStateSwitchDialog(boolean isSameStateClicked, boolean isBreakClicked) {
        showProgress();
        addSubscription(
                GetGeoInfoTask.createTask(getActivity()),
                new ResourceObserver<GetGeoInfoTask.GeoAddress>() {
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        hideProgress();
                    }

                    @Override
                    public void onNext(GetGeoInfoTask.GeoAddress address) {
                        // The dialog's modifier options come from
                        // DriverStateModifier.getModifier(mNextState), so mNextState must already
                        // be set by the caller.
                        mDialog = EnterInfoForLogDialog.createBase(
                                DriverStateModifier.getModifier(mNextState), isSameStateClicked, isBreakClicked);
                        if (mDialog != null) {
                            setupStandardStateSwitchDialog(address.value);
                            try {
                                // show() throws IllegalStateException once the host has saved its
                                // state. The dialog is then not shown, and the progress and the
                                // state buttons are reset.
                                mDialog.show(getFragmentManager(), DrivingFragment.class.getName());
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                                mDialog = null;
                                hideProgress();
                                updateState(mCurrentState);
                            }
                        } else {
                            // A null dialog from createBase ends the flow with only the progress
                            // hidden. The status buttons keep whatever selection
                            // askForNotesAndLocation set.
                            hideProgress();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                }
        );
    }

    /**
     * Dismisses the switch dialog only while it is visible. mDialog itself is left as it is.
     */
    public void hideEnterInfoDialog() {
        if (mDialog != null && mDialog.isVisible())
            mDialog.dismiss();
    }

    /**
     * Connects the dialog's confirm and cancel to this fragment. On confirm, an attached fragment
     * applies the values directly, and a detached one hands them, with mNextState, to
     * DialogSwitchManager.
     */
    private void setupStandardStateSwitchDialog(Address address) {
        mDialog.setup(address, new EnterInfoForLogDialog.OnValues() {
            @Override
            public void OnValuesConfirmed(String address, String note, HashMap<DriverStateModifier, Boolean> values, boolean isSameState, boolean isManual) {
                if (isAdded()) {
                    statSwitchValuesConfirmed(address, note, values, isSameState, isManual);
                } else {
                    DialogSwitchManager.getmInstance().onValuesConfirmed(address, note, values, isSameState, isManual, mNextState);
                }
            }

            @Override
            public void OnCancel() {
                // Cancel is handled only while attached. It drops the dialog and reselects
                // mCurrentState, since askForNotesAndLocation had already highlighted the target.
                if (isAdded()) {
                    mDialog = null;
                    updateState(mCurrentState);
                }
            }
        });
    }

    /**
     * Applies a confirmed switch. It stores the modifier flags in RulesHolder, sets or clears
     * keep-screen-on, updates the daily log, and when the status really changes, handles
     * driving-related events and diagnostics and moves mCurrentState to mNextState. It ends by
     * re-reading the driver state through GettingStateTask.
     */
    public void statSwitchValuesConfirmed(String address, String note, HashMap<DriverStateModifier, Boolean> values, boolean isSameStateClicked, boolean isManual) {
        //create dummy coordinates when leaving the driving status
        if (mCurrentState == DriverState.Driving && mNextState != DriverState.Driving) {
            CoordinatesHelper.saveDummyLocationOnStateChange(getContext(), mCurrentState);
            CoordinatesHelper.saveDummyLocationOnStateChange(getContext(), mNextState);
        }

        DailyLog dailyLog;
        try {
            // Every flag is read straight from values, so callers are expected to supply each of
            // these six keys.
            RulesHolder.getInstance().setYM(values.get(DriverStateModifier.DRIVING_YARD_MOVES));
            RulesHolder.getInstance().setPC(values.get(DriverStateModifier.DRIVING_PERSONAL_USE));
            RulesHolder.getInstance().setOW(values.get(DriverStateModifier.OIL_FIELD_EXEMPTION));
            RulesHolder.getInstance().setADC(values.get(DriverStateModifier.ADVERSE_DRIVING_CONDITION));
            RulesHolder.getInstance().setIsNonDotTrip(values.get(DriverStateModifier.NON_DOT_TRIP));
            RulesHolder.getInstance().setAGExemption(values.get(DriverStateModifier.AG_EXEMPTION));

            // Keep-screen-on is set for Driving, OnDuty with yard moves, OffDuty with personal
            // use, or OnDuty while the device is plugged in. isPluggedIn is kept current by
            // makeScreenOn. For any other target the flag is cleared.
            if (mNextState == DriverState.Driving ||
                    (mNextState == DriverState.OnDuty && values.get(DriverStateModifier.DRIVING_YARD_MOVES)) ||
                    (mNextState == DriverState.OffDuty && values.get(DriverStateModifier.DRIVING_PERSONAL_USE)) ||
                    (mNextState == DriverState.OnDuty && RulesHolder.getInstance().isPluggedIn())) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getActivity().getWindow().setAttributes(params);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            //Handling for breaksalarm/drivingalarm
            if (mNextState == DriverState.OffDuty || mNextState == DriverState.SleepingBerth) {
                // Going off duty or to the sleeper berth removes the general break and driving
                // alarms.
                RulesHolder.getInstance().removeGeneralAlert(ViolationType.BREAK_ALARM);
                RulesHolder.getInstance().removeGeneralAlert(ViolationType.DRIVING_ALARM);
            }
            dailyLog = DrivingFragmentHelper.getCurrentDailyLog();
            // The log is touched, and the state changes, only when today's log exists and has at
            // least one entry. Otherwise only the flags and the screen flag above take effect
            // before the state is re-read.
            if (dailyLog != null && dailyLog.getEntries() != null && dailyLog.getEntries().size() > 0) {
                // A same-state click where the state really is unchanged only adds the note to the
                // current entry.
                if (isSameStateClicked && (mCurrentState == mNextState)) {
                    //same state selected again: just add the note.
                    DrivingFragmentHelper.addNoteToCurrentDrivingState(address, note, dailyLog, isManual);
                } else {
                    //update the current log entry or create a new one
                    DrivingFragmentHelper.updateCurrentDailyLogEntryOrCreateNew(address, note, values, dailyLog, getActivity(), mCurrentState, isManual);
                    //Change state only if the new state is different from the old state
                    if (mCurrentState != mNextState) {
                        // Posts a MessageEvent of type 14 when leaving Driving, and type 13 below
                        // when entering it.
                        if(mCurrentState == DriverState.Driving) {
                            EventBus.getDefault().post(new MessageEvent(14));
                        }

                        // Entering Driving resets the driving expiration alert from mCurrentState,
                        // which still holds the previous status at this point.
                        if(mNextState == DriverState.Driving) {
                            DrivingFragmentHelper.setOrResetDrivingExpirationAlert(mCurrentState,
                                    getActivity(), mLastResult);
                            // log data diagnostic event if the driver is in driving without entering location
                            if ((address == null || "".equals(address)) &&
                                    !RulesHolder.getInstance().getDataDiagnosticEvents().containsKey(EldMalfunctionCode.
                                            MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC.getDataDiagnosticViolationType())) {
                                Log.i("DataDiagnostic","MRDDD since the driver is in driving without entering location");
                                // The containsKey check means the missing-data diagnostic is added
                                // and logged once per stretch of driving without an address, not
                                // on every switch.
                                RulesHolder.getInstance().addDataDiagnosticEvent(EldMalfunctionCode.
                                        MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC.getDataDiagnosticViolationType(), AlertSeverity.ORANGE);
                                DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.
                                        MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC, true, getActivity());
                            }
                            EventBus.getDefault().post(new MessageEvent(13));
                        } else {
                            // remove the missing data diagnostic event once the driver leaves driving
                            if (RulesHolder.getInstance().getDataDiagnosticEvents().containsKey(EldMalfunctionCode.
                                    MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC.getDataDiagnosticViolationType())) {
                                // Any switch to a non-driving state clears that diagnostic and
                                // logs its end.
                                RulesHolder.getInstance().removeDataDiagnosticEvent(EldMalfunctionCode.
                                        MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC.getDataDiagnosticViolationType());
                                DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.
                                        MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC, false, getActivity());
                            }
                        }
                        // mCurrentState and RulesHolder are updated last, after all the
                        // comparisons above have used the old state.
                        ConnectionLog.d("CONNECTION","Driver status change from " + mCurrentState.getNetworkName() + " to " + mNextState.getNetworkName());
                        mCurrentState = mNextState;
                        RulesHolder.getInstance().setCurrentState(mCurrentState);

                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The dialog reference is dropped whether or not the log update succeeded.
        mDialog = null;

        // Re-reads the driver state, and the base-class observer handles the result.
        addSubscription(
                GettingStateTask.createTask(),
                getDriverStateResourceObserver()
        );

    }

    /**
     * Uses dismissAllowingStateLoss so that dismissal also works after the host has saved its
     * state. If it still throws, mDialog is kept.
     */
    private void closeDialog() {
        if (mDialog != null) {
            try {
                mDialog.dismissAllowingStateLoss();
                mDialog = null;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Makes driverState the shown status and selects its button and underline. Its index is found
     * by a scan of sStates; a state not in that array leaves pos at -1, which clears every
     * underline.
     */
    @Override
    public void updateState(DriverState driverState) {
        Log.d("UpdateState", "------------------------------------------");
        Log.d("UpdateState", "Inside updateState fn");
        Log.d("UpdateState", "DriverState " + driverState.getNetworkName());

        mCurrentState = driverState;

        int pos = -1;

        for (int i = 0; i < sStates.length; i++) {
            if (sStates[i] == driverState) {
                pos = i;
            }
        }

        TextViewSwitcher.setSelected(mStateViews, pos);
        setSelection(mStateSelectionViews, pos);
        Log.v("CALAMP", "Recived Call in Driver Activity   UpdateState ::: Speed : " + driverState);
        Log.d("UpdateState", "End of updateState fn");
        Log.d("UpdateState", "------------------------------------------");
    }

    /**
     * Stops the diagnostic poll when the fragment is destroyed, so it no longer posts UI work for
     * this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScheduler != null && !mScheduler.isShutdown())
            mScheduler.shutdown();
    }

    /**
     * Runs on the UI thread every DELAY seconds. It shows the diagnostic button while RulesHolder
     * holds any data-diagnostic event and hides it when there are none. bringToFront keeps the
     * button above its sibling views.
     */
    private Runnable mDiaganosticMonitor = new Runnable() {
        @Override
        public void run() {
            int size = RulesHolder.getInstance().getDataDiagnosticEvents().size();
            if (size > 0) {
                mDiagnosticBtn.setVisibility(View.VISIBLE);
                mDiagnosticBtn.bringToFront();
            } else {
                mDiagnosticBtn.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Takes switch requests relayed through DialogSwitchManager. Each handler first copies the
     * relayed nextState into mNextState, then acts only while the fragment is added.
     */
    private void registerDialogSwitchListener() {
        DialogSwitchManager instance = DialogSwitchManager.getmInstance();
        instance.register(new ValuesListener() {
            @Override
            public void OnValuesConfirmed(String address, String note, HashMap<DriverStateModifier, Boolean> values, boolean isSameState, boolean isManual, DriverState nextState) {
                mNextState = nextState;
                if (isAdded()) {
                    statSwitchValuesConfirmed(address, note, values, isSameState, isManual);
                }
            }

            @Override
            public void showStateSwitchDialog(boolean isSameStateClicked, DriverState nextState) {
                mNextState = nextState;
                if (isAdded()) {
                    DrivingFragment.this.showStateSwitchDialog(isSameStateClicked, false);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private LastSyncValueChangeListener mLastSyncValueChangeListener = new LastSyncValueChangeListener() {
        @Override
        public void valueUpdated() {
            if (isAdded()) {

            }
        }
    };


    /**
     * Re-syncs the shown status with RulesHolder, refreshes trailer data, handles a pending
     * co-driver notification, re-checks pending logs, and refreshes the plugged-in state.
     */
    @Override
    public void onResume() {
        super.onResume();
        DriverState driverStateFromRules = RulesHolder.getInstance().getCurrentState();
        // The re-sync is skipped when mCurrentState is null, but it is set in onCreateView, so in
        // practice this runs on each resume after the view exists.
        if (mCurrentState != null) {
            if (mCurrentState != driverStateFromRules) {
                mCurrentState = driverStateFromRules;
                updateState(mCurrentState);
            }
        }
        RulesHolder.getInstance().updateTrailerNameAndIds();

        MessageEvent me = EventBus.getDefault().getStickyEvent(MessageEvent.class);
        PendingLogsEvent pendingLogsEvent = EventBus.getDefault().getStickyEvent(PendingLogsEvent.class);
        // A sticky MessageEvent of type 5 triggers the pending co-driver check once; removing the
        // sticky event keeps later resumes from repeating it.
        if (me != null && me.getType() == 5) {
            checkForPendingCodriverApprovals();
            EventBus.getDefault().removeStickyEvent(me);
            Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Removing codriver event");
        }
        showPendingLogsWarning();
        makeScreenOn();

    }

    /**
     * Reads the current battery state and stores in RulesHolder whether the device is on AC or USB
     * power. When attached, it also passes that to DriverActivity.setScreenOnFlag.
     */
    private void makeScreenOn() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without actually registering anything.
        Intent batteryStatus = getContext().registerReceiver(null, ifilter);
        if (batteryStatus != null && batteryStatus.getExtras() != null) {
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            // Only AC and USB count as plugged. A missing EXTRA_PLUGGED gives -1, and any other
            // plug type is also treated as unplugged.
            boolean isPlugged = acCharge || usbCharge;
            if (isPlugged)
                RulesHolder.getInstance().setIsPluggedIn(true);
            else
                RulesHolder.getInstance().setIsPluggedIn(false);
            if (isAdded()) {
                ((DriverActivity) getActivity()).setScreenOnFlag(isPlugged);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class FmcsaLastDateObserver implements Observer<FmscaLastDateResponse> {
        @Override
        public void onError(final Throwable e) {
            Log.e("Error", e.getMessage());
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(FmscaLastDateResponse fmscaLastDateResponse) {
            final PreferencesHelper helper = new PreferencesHelper(getActivity());
            if (fmscaLastDateResponse != null) {
                Log.d("DATE----->", fmscaLastDateResponse.getDay());
                Log.d("RESPONSE----->", fmscaLastDateResponse.getResponse());
                helper.setFmcsaLastSendDate(fmscaLastDateResponse.getDay());
            } else {
                Log.d("FMCSA----->", "NO DATA");
                helper.setFmcsaLastSendDate(DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()));
            }
            DrivingFragmentHelper.checkDataTransferMalfunction(getActivity(), helper.getFmcsaLastSendDate());
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Fetches pending co-driver approvals when online. Offline, it only shows a network error.
     */
    private void checkForPendingCodriverApprovals() {
        if (NetworkUtils.isOnline(getContext())) {
            showProgress();
            NetworkProvider provider = NetworkProvider.getProvider();
            provider.enqueueCall(provider.getCoDriverService().getPendingCoDriverApprovals(), new ApiCallback<ArrayList<ApprovedCoDriverDetails>>() {
                @Override
                public void onSuccess(final ArrayList<ApprovedCoDriverDetails> result) {
                    hideProgress();
                    // An empty or null list shows nothing. Otherwise an alert offers to open
                    // ManageCoDriver with the returned list.
                    if (result != null && result.size() > 0) {
                        DialogHelper.showAlert(getContext(), getString(R.string.pending_approval_heading), getString(R.string.codriver_pending_message), getString(R.string.btn_ok), getString(R.string.btn_cancel),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        startFragment(ManageCoDriver.newInstance(result));
                                    }
                                });
                    }
                }

                @Override
                public void onFailure(ApiError error) {
                    hideProgress();
                }
            });

        } else {
            DialogHelper.showAlert(getContext(), getString(R.string.error), getString(R.string.network_unavailabel_message));
        }
    }

    /**
     * Loads the current user from the database by RulesHolder's user id and registers "first last"
     * as the active chat user. No user, or a SQLException, leaves the chat manager's active user
     * as it was.
     */
    private void setCurrentUser(){
        User user = null;
        try {
            user = DatabaseProvider.getInstance().getUserDao().queryForId(RulesHolder.getInstance().getCurrentUserId());
            if(user != null) {
                String userName = user.getFirstName() + " " + user.getLastName();
                CurrentUser currentUser = new CurrentUser(userName, user.getId());
                ChatManager.getInstance().setActiveUser(currentUser);
                Log.i("Chat", "Current User: "+userName);
            }
        } catch (SQLException e) {
        }
    }

    @Override
    public void onClientCreationFailed() {

    }

    private class GetChatUsersListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            ChatHelper.getChatUsersList(getActivity());
            return null;
        }
    }

    /**
     * Asks for fine location through TedPermission and adds the map, as onCreateView does, once it
     * is granted. On denial, the denied message set below is shown and no map is added.
     */
    private void checkLocationPermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                final SupportMapFragment supportMap = new SupportMapFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.lyt_map, supportMap).commit();
                supportMap.getMapAsync(DrivingFragment.this);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .check();
    }

    @Override
    public void onSynchronisationCompleted() {

    }

    /**
     * Colors the activity's views for the stored dark-mode setting. The toolbar is white only for
     * NORMAL and dark otherwise. The rest of the screen goes dark only for NIGHT, and any other
     * value goes through setUpViewsForNormalMode.
     */
    private void setTheme() {
        PreferencesHelper prefencesHelper = new PreferencesHelper(getActivity());

        // The toolbar is looked up in the activity, so the null check lets this run under hosts
        // without lyt_toolbar.
        if (getActivity().findViewById(R.id.lyt_toolbar) != null) {
            if (DarkMode.NORMAL.equals(prefencesHelper.getDarkMode())) {
                getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.parseColor("#212121"));
                ((Toolbar) getActivity().findViewById(R.id.lyt_toolbar)).setTitleTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        // In NIGHT mode the backgrounds turn dark grey and the icons and texts turn white. The
        // views that are null-checked are the optional ones; the others are cast and recolored
        // directly.
        if (DarkMode.NIGHT.equals(prefencesHelper.getDarkMode())) {
            getActivity().findViewById(R.id.lyt_bg).setBackgroundColor(Color.parseColor("#212121"));
            getActivity().findViewById(R.id.lyt_driver_status).setBackgroundColor(Color.parseColor("#212121"));
            if (getActivity().findViewById(R.id.lyt_main_progress) != null) {
                getActivity().findViewById(R.id.lyt_main_progress).setBackgroundColor(Color.parseColor("#424242"));
            }
            if (getActivity().findViewById(R.id.lyt_tabs_parent) != null) {
                getActivity().findViewById(R.id.lyt_tabs_parent).setBackgroundColor(Color.parseColor("#424242"));
            }

            ((ImageView) getActivity().findViewById(R.id.img_alerts_main)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));
            ((ImageView) getActivity().findViewById(R.id.btn_docs)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));
            ((ImageView) getActivity().findViewById(R.id.btn_tab_hos)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));

            if (getActivity().findViewById(R.id.img_alerts_collapsed) != null) {
                ((ImageView) getActivity().findViewById(R.id.img_alerts_collapsed)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));
            }

            ((TextView) getActivity().findViewById(R.id.txt_left)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) getActivity().findViewById(R.id.txt_left_main)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) getActivity().findViewById(R.id.txt_tab_hint)).setTextColor(Color.parseColor("#FFFFFF"));
            if (getActivity().findViewById(R.id.textView5) != null) {
                ((TextView) getActivity().findViewById(R.id.textView5)).setTextColor(Color.parseColor("#FFFFFF"));
            }

            ((TextView) getActivity().findViewById(R.id.txt_tab_left)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) getActivity().findViewById(R.id.txt_left_collapsed_title)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) getActivity().findViewById(R.id.txt_left_collapsed)).setTextColor(Color.parseColor("#FFFFFF"));
            ((BaseLeftMenuActivity) getActivity()).setUpViewsForDarkMode();
        } else {
            ((BaseLeftMenuActivity) getActivity()).setUpViewsForNormalMode();

        }

    }
}
