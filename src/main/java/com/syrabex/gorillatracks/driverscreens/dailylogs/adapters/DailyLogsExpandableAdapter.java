/*
 * Backs an expandable list of daily logs, with one group per day: a header row, and a single
 * detail child that draws the day's duty-status chart and trip fields. addAll fills the day-to-log
 * map and the descending list of day keys, and every getter indexes into these. Header buttons
 * open the edit screens or start the send flow. The send flow fetches the current location, shows
 * an AOBRD miles dialog or the ELD location dialog, adds an annotation dialog for invalidated
 * logs, and ends in SignDailyLog, whose result stores the signed log, queues a document sync and
 * may drop the log from the list. Pending logs show approve and reject buttons, and approving
 * passes through the same location dialog before the ApproveRejectCallback is told.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.adapters;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.fleetlocate.R;
import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.utils.Highlight;
import com.syrabex.gorillatrack.model.database.AssignerRole;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.CoDriverResponse;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatracks.BaseAuthActivity;
import com.syrabex.gorillatracks.BaseContentFragmentHolderActivity;
import com.syrabex.gorillatracks.LastDocumentsSyncWorker;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogEditFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.EditInfoFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs.DailyLogAnnotationDialog;
import com.syrabex.gorillatracks.driverscreens.dailylogs.tasks.SignDailyLog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.AobrdEditMilesDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EldSignLocationDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.services.DistanceHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Views are inflated fresh on every call and convertView is ignored, so no row state survives
 * between bind calls; every listener is attached again each time a row is drawn.
 */
public class DailyLogsExpandableAdapter
        extends BaseExpandableListAdapter {

    /**
     * Serves as the inflater context and also as the host for progress indicators, dialogs and
     * fragment navigation.
     */
    private final BaseContentFragmentHolderActivity mContext;

    private final FragmentManager mFragmentManager;

    private final ApproveRejectCallback mApproveRejectCallback;

    /**
     * Keyed by the day string, so each day holds at most one log, and the keys match the entries
     * of mDays one to one.
     */
    private Map<String, DailyLog> mLogs = new HashMap<>();

    /**
     * Holds the day keys in descending string order after addAll; a group position is an index
     * into this list, which then looks up mLogs.
     */
    private List<String> mDays = new ArrayList<>();

    /**
     * Rebuilt on every co-driver fetch and shared by all rows, so it holds only the most recent
     * result.
     */
    String coDriverNameList = "";

    /**
     * Keeps the raw array from the last successful co-driver fetch.
     */
    private CoDriverResponse[] mCoDriverList;

    public DailyLogsExpandableAdapter(BaseContentFragmentHolderActivity context,
                                      FragmentManager fragmentManager,
                                      ApproveRejectCallback approveRejectCallback) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mApproveRejectCallback = approveRejectCallback;
    }
    /**
     * True for the three assigner roles whose entries are highlighted on a pending log's chart;
     * assignerRole must be non-null because equals is called on it.
     */
    public static boolean isReassignedLog(AssignerRole assignerRole) {
        return assignerRole.equals(AssignerRole.FLMANAGER) || assignerRole.equals(AssignerRole.DRIVER) || (assignerRole.equals(AssignerRole.UNIDENTIFIED_DRIVER));
    }

    @Override
    public int getGroupCount() {
        // Equal to mDays.size(), since addAll adds each day key to both collections exactly once.
        return mLogs.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Every day has exactly one child, the detail view, so getChild returns the same DailyLog
        // as the group.
        return 1;
    }

    @Override
    public Object getGroup(int i) {
        return mLogs.get(mDays.get(i));
    }

    @Override
    public Object getChild(int i, int i1) {
        return getGroup(i);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        // Offsets child ids by 100000 so they differ from group ids, which are plain positions;
        // the ids are unstable because positions change whenever addAll re-sorts the days.
        return i + 100000;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int i, boolean b, View view, ViewGroup viewGroup) {
        // Header for one day, showing weekday, date and the action buttons; the day string is
        // parsed once into a Calendar for both text fields.
        View rootView;
        final DailyLog log = (DailyLog) getGroup(i);
        Calendar calendar = DateFormatter.getDateFromDateStr(log.getDay());

        rootView = LayoutInflater.from(mContext).inflate(R.layout.view_title, viewGroup, false);

        setEditInfoButtonClickListener(rootView.findViewById(R.id.btn_edit), log);
        setSendButtonClickListener(rootView.findViewById(R.id.btn_send), log);
        // isPending() returns a boxed Boolean, so it is null-checked before being unboxed; a null
        // counts as not pending.
        Boolean isPending = log.isPending();
        final boolean isPendingAndLoggedIn = isPending != null && log.isPending();

        final boolean isCoDriverAssigned = "CODRIVER_ASSIGNED".equalsIgnoreCase(log.getStatus());

        // Send is offered only for a log that is not pending, has no external id (not yet synced),
        // is not co-driver assigned and is not today's log. For example, yesterday's unsynced own
        // log shows Send, while today's log never does.
        boolean isSendButtonEnabledDueToOfflineMode = !isPendingAndLoggedIn && log.getExternalId() == null && !isCoDriverAssigned;
        if (isSendButtonEnabledDueToOfflineMode && RulesHolder.isToday(log.getDay())) {
            isSendButtonEnabledDueToOfflineMode = false;
        }
        // The edit button follows the same rules as Send but is not tied to the day, so today's
        // unsynced log can still be edited.
        Boolean isTodaySynced = DateFormatter.isToday(log.getDay()) && log.getExternalId() != null;
        rootView.findViewById(R.id.btn_edit).setVisibility(
                !isPendingAndLoggedIn && !isTodaySynced && log.getExternalId() == null && !isCoDriverAssigned ? View.VISIBLE
                        : View.GONE);
        rootView.findViewById(R.id.btn_send).setVisibility(
                isSendButtonEnabledDueToOfflineMode ? View.VISIBLE : View.GONE);
        // The annotation button appears only when the log already carries annotation text, and
        // tapping it shows that text read-only.
        rootView.findViewById(R.id.btn_annotation).setVisibility(TextUtils.isEmpty(log.getAnnotation()) ? View.GONE : View.VISIBLE);

        rootView.findViewById(R.id.btn_annotation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showAlert(mContext, mContext.getString(R.string.annotation_field), log.getAnnotation());
            }
        });

        // INVISIBLE rather than GONE, so the header layout keeps its space whether or not the
        // pending label is shown.
        rootView.findViewById(R.id.txt_pending_approval).setVisibility(
                isPendingAndLoggedIn ? View.VISIBLE : View.INVISIBLE);

        ((TextView) rootView.findViewById(R.id.txt_weekday)).setText(
                DateFormatter.getDayOfWeek(calendar, mContext));
        ((TextView) rootView.findViewById(R.id.txt_date)).setText(
                DateFormatter.getFormattedDate(calendar, mContext));
        return rootView;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        // The detail child is rebuilt from scratch on every call, and the holder only groups the
        // looked-up views for the listeners below.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.view_details, viewGroup, false);
        final DailyLog log = (DailyLog) getGroup(i);

        final ViewHolder holder = new ViewHolder();

        holder.mWeekdayTextView = rootView.findViewById(R.id.txt_weekday);
        holder.mDateTextView = rootView.findViewById(R.id.txt_date);
        holder.mNameTextView = rootView.findViewById(R.id.txt_driver_name);
        holder.mCoDriverNameTextView = rootView.findViewById(R.id.txt_co_driver_name);
        holder.mDistanceTextView = rootView.findViewById(R.id.txt_distance);
        holder.mCarrierTextView = rootView.findViewById(R.id.txt_carrier);
        holder.mVehiclesTextView = rootView.findViewById(R.id.txt_vehicles);
        holder.mTrailersTextView = rootView.findViewById(R.id.txt_trailers);
        holder.mFromTextView = rootView.findViewById(R.id.txt_from);
        holder.mToTextView = rootView.findViewById(R.id.txt_to);
        holder.mMainTextView = rootView.findViewById(R.id.txt_main);
        holder.mHomeTextView = rootView.findViewById(R.id.txt_home);
        holder.mShipDocsTextView = rootView.findViewById(R.id.txt_ship_docs);
        holder.mNotesTextView = rootView.findViewById(R.id.txt_notes);
        holder.mChart = rootView.findViewById(R.id.chart);
        holder.mEditButton = rootView.findViewById(R.id.btn_edit);
        holder.mSendButton = rootView.findViewById(R.id.btn_send);
        holder.mClickableView = rootView.findViewById(R.id.view_clickable);
        holder.mTimezoneOffset = rootView.findViewById(R.id.txt_timezone_offset);

        holder.mNameTextView.setText(log.getDriverName());
        holder.mCarrierTextView.setText(log.getCarrierName());
        // A missing co-driver first name becomes a single space, which is what marks hardRefresh;
        // only today's log then asks the server for co-drivers, while past days show the blank.
        String coDriverName = TextUtils.isEmpty(log.getCoDriverFirstName()) ? " " : log.getCoDriverFirstName();
        final Boolean hardRefresh = coDriverName.equals("") || coDriverName.equals(" ");
        if (hardRefresh && RulesHolder.isToday(log.getDay())) {
            fetchCoDriverList(holder, log.getDay());
        } else {
            holder.mCoDriverNameTextView.setText(coDriverName);
        }


        // Prefers the log's vehicles list string and falls back to the single vehicle name when
        // that list is null or empty.
        holder.mVehiclesTextView.setText(log.getmVehiclesList() != null && !log.getmVehiclesList().isEmpty() ? log.getmVehiclesList() : log.getVehicleName());
        // Trailers likewise come from RulesHolder's aggregate first, then fall back to the log's
        // own trailer name.
        String trailer = RulesHolder.getInstance().getAllTrailers(log);
        if (trailer != null && !trailer.isEmpty()) {
            holder.mTrailersTextView.setText(trailer);
        } else {
            holder.mTrailersTextView.setText(log.getTrailerName());
        }
        holder.mFromTextView.setText(log.getFromLocation());
        holder.mToTextView.setText(log.getToLocation());
        holder.mMainTextView.setText(log.getMainOffice());

        // The home terminal falls back to the main office text when no terminal is set.
        if (log.getTerminal() != null && !log.getTerminal().isEmpty()) {
            holder.mHomeTextView.setText(log.getTerminal());
        } else {
            holder.mHomeTextView.setText(log.getMainOffice());
        }

        holder.mNotesTextView.setText(log.getNotes());
        holder.mShipDocsTextView.setText(log.getShippingDocs());

        holder.mApproveButton = rootView.findViewById(R.id.btn_approve);
        holder.mRejectButton = rootView.findViewById(R.id.btn_reject);
        holder.mRejectApproveView = rootView.findViewById(R.id.lyt_approve);
        holder.mTimezoneOffset.setText(log.getTimezoneOffsetFromUtc());

        // The first group is today's log, so the chart only spans the minutes elapsed so far
        if (i == 0) {
            int minutes = (int) RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar());
            holder.mChart.setData(minutes);
            holder.mChart.createChartForParts(0, minutes, DriverState.OffDuty, false);
        } else {
            // Past days fill the whole X_VALUES_NUMBER range with OffDuty as a base, and the
            // entries drawn below then overwrite their own minute spans.
            holder.mChart.setData(DailyLogChart.X_VALUES_NUMBER);
            holder.mChart.createChartForParts(0, DailyLogChart.X_VALUES_NUMBER, DriverState.OffDuty, false);
        }
        holder.mChart.setLogDate(log.getDay());


        // Sorting a copy leaves the log's own entry collection in its stored order; entries are
        // ordered by DailyLogEntry's natural ordering before they are drawn.
        LinkedList<DailyLogEntry> entries = new LinkedList<>(log.getEntries());
        Collections.sort(entries);

        // Boxed again for the same reason as in the header: a null pending flag is treated as
        // false.
        final boolean isPending = log.isPending() != null && log.isPending();

        for (DailyLogEntry entry : entries) {
            holder.mChart.createChartForMinutes(entry.getStartTime().intValue(),
                    entry.getEndTime().intValue(),
                    entry.getDriverState(),
                    entry.getOilFieldWaiting());
            // On a pending log, entries whose assigner role passes isReassignedLog set the chart's
            // left and right highlight markers at their start and end minutes.
            if (isPending && isReassignedLog(AssignerRole.getAssignerRoleValue(entry.getmAssignerRole()))) {

                holder.mChart.setLeftHighlighter(new Highlight(entry.getStartTime().intValue(), 0));
                holder.mChart.setRightHighlighter(new Highlight(entry.getEndTime().intValue(), 0));
            }
        }

        // The chart takes no touches here; opening the states editor goes through view_clickable
        // instead.
        holder.mChart.setOnTouchListener(null);

        // Opens DailyLogEditFragment for this log's id, not the header's EditInfoFragment.
        holder.mClickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDailyLogStatesEditFragment(log);
            }
        });

        // The approve/reject panel and its listeners are set up only for pending logs. Reject
        // calls the callback directly, while approve first fetches a location.
        if (isPending) {
            holder.mRejectApproveView.setVisibility(View.VISIBLE);
            holder.mApproveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fetchLocationForApproveLog(log);
                }
            });
            holder.mRejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mApproveRejectCallback != null) {
                        mApproveRejectCallback.reject(log);
                    }
                }
            });
        }

        holder.mTrailersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trailer dialog opens only when the field has text, so an empty trailer field
                // does nothing on tap.
                if (holder.mTrailersTextView.getText().toString().length() > 0) {
                    DialogHelper.showTrailerDetailsDialog(mContext, mContext.getString(R.string.fragment_trailers_info_title), holder.mTrailersTextView.getText().toString());
                }
            }
        });
        return rootView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    /**
     * Replaces all content. Pending logs are applied after approved ones, so when both lists hold
     * the same day, the pending log wins in mLogs while the day key is kept once in mDays.
     */
    public void addAll(final List<DailyLog> approvedLogsList, final List<DailyLog> pendingLogsList) {
        mDays.clear();
        mLogs.clear();

        for (DailyLog log : approvedLogsList) {
            String day = log.getDay();

            if (!mDays.contains(day)) {
                mDays.add(day);
            }
            mLogs.put(day, log);
        }

        for (DailyLog log : pendingLogsList) {
            String day = log.getDay();

            if (!mDays.contains(day)) {
                mDays.add(day);
            }
            mLogs.put(day, log);
        }
        // Descending string order puts the lexicographically greatest day first; group 0 is drawn
        // as today's partial chart.
        Collections.sort(mDays, Collections.reverseOrder());

        // Needed so the ExpandableListView re-reads the counts and views after both collections
        // are rebuilt.
        notifyDataSetChanged();
    }

    private void setEditInfoButtonClickListener(View editButton, final DailyLog dailyLog) {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDailyLogEditFragment(dailyLog);
            }
        });
    }

    /**
     * The send flow starts only when NetworkUtils reports a connection; offline, it shows an error
     * alert and nothing else.
     */
    private void setSendButtonClickListener(View sendButton, final DailyLog dailyLog) {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isOnline(mContext)) {
                    fetchLocationAndShowEditDialog(dailyLog);
                } else {
                    DialogHelper.showAlert(mContext, mContext.getString(R.string.error), mContext.getString(R.string.network_unavailabel_message));
                }
            }
        });
    }

    /**
     * Geocoding runs on a new thread and its result is delivered on the main thread, because the
     * dialogs that follow need the UI thread. The progress is hidden in onNext, onError and
     * onComplete, so it closes on every outcome.
     */
    private void fetchLocationAndShowEditDialog(final DailyLog dailyLog) {
        mContext.showProgress(mContext.getString(R.string.fetching_location_progress_message));
        GetGeoInfoTask
                .createTask(mContext)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GetGeoInfoTask.GeoAddress>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(GetGeoInfoTask.GeoAddress geoAddress) {
                        mContext.hideProgress();

                        // AOBRD devices first confirm edited miles and then continue without
                        // asking for a location again; other devices go straight to signing with
                        // the location shown.
                        if (RulesHolder.isAOBRD(dailyLog.getDeviceType()))
                            showAobrdEditDialog(dailyLog, geoAddress.value);
                        else
                            askSignDailyLogConfirmation(dailyLog, geoAddress.value, true);
                    }

                    // On a geocoding failure the flow just stops after closing the progress, and
                    // no dialog is shown.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mContext.hideProgress();
                    }

                    @Override
                    public void onComplete() {
                        mContext.hideProgress();
                    }
                });
    }

    /**
     * Shared by signing and approving. isDriverSigning and showLocation are passed to the dialog,
     * and confirmRunnable runs after the log is saved.
     */
    private void showEldSignLocationDialog(Address address, final DailyLog dailyLog, final Runnable confirmRunnable,
                                           final boolean isDriverSigning, final boolean showLocation) {
        String addressString = "";
        if (address != null) {
            addressString = RulesHolder.getLocationFromAddress(address);
            // The postal code is appended only to a non-empty location, so a location L with
            // postal code P becomes "L, P". With a null address the dialog starts with an empty
            // string.
            if (!addressString.equals("") && address.getPostalCode() != null) {
                addressString += ", " + address.getPostalCode();
            }
        }

        final EldSignLocationDialog dialog = EldSignLocationDialog.create(addressString,
                isDriverSigning, showLocation);
        dialog.setOnConfirmListener(new EldSignLocationDialog.OnConfirmListener() {
            @Override
            public void onConfirm(final String location) {
                // The typed location replaces the signing location only when the field was shown;
                // otherwise the log is saved unchanged apart from any earlier edits.
                if (showLocation)
                    dailyLog.setLogSigningLocation(location);
                // Saves and then reloads the log from the database. A SQLException is only
                // printed, and confirmRunnable still runs.
                try {
                    DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
                    DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                confirmRunnable.run();
            }
        });

        dialog.show(mContext.getSupportFragmentManager(),
                "driving.dilaogs.ELD_SIGN_LOCATION_DIALOG");
    }

    /**
     * The AOBRD step lets the driver correct the day's miles and the location before signing.
     */
    private void showAobrdEditDialog(final DailyLog dailyLog, Address address) {
        String addressString = "";
        // Builds "locality, admin area" when both are present, otherwise whichever one exists, and
        // an empty string when neither does or when the address is null.
        if (address != null) {
            if (address.getAdminArea() != null) {
                if (address.getLocality() != null) {
                    addressString = address.getLocality() + ", " + address.getAdminArea();
                } else {
                    addressString = address.getAdminArea();
                }
            } else if (address.getLocality() != null) {
                addressString = address.getLocality();
            }
        }
        // Starts the miles field at 0 when DistanceHelper fails with a SQLException.
        double dailyLogMiles = 0;
        try {
            dailyLogMiles = DistanceHelper.getDistance(dailyLog);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        final AobrdEditMilesDialog dialog = AobrdEditMilesDialog.create(dailyLogMiles, addressString);
        final Address finalAddress = address;
        dialog.setOnConfirmListener(new AobrdEditMilesDialog.OnConfirmListener() {
            @Override
            public void onConfirm(double miles, final String location) {
                // Edited miles and the location are persisted before the next step, so later
                // reloads in the annotation path keep them.
                dailyLog.setEditedMiles(miles);
                dailyLog.setLogSigningLocation(location);
                try {
                    DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
                    DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Passes showLocation false because the location was already entered in this
                // dialog.
                askSignDailyLogConfirmation(dailyLog, finalAddress, false);
            }
        });

        dialog.show(mContext.getSupportFragmentManager(),
                "driving.dilaogs.AOBRD_EDIT_MILES_DIALOG");
    }

    /**
     * Chooses the signing path. An invalidated log must be annotated before it is signed, and any
     * other log goes to signing directly.
     */
    private void askSignDailyLogConfirmation(final DailyLog log, Address address,
                                             final boolean showLocation) {
        //Check that Daily Log is Invalidated and requires only annotation
        if (log.getInvalidated() != null && log.getInvalidated()) {
            // On the AOBRD path the location is already stored, so the annotation dialog opens
            // immediately; otherwise the location dialog comes first, with isDriverSigning false.
            if (!showLocation) {
                new DailyLogAnnotationSigning(log).run();
            } else {
                showEldSignLocationDialog(address, log, new DailyLogAnnotationSigning(log), false,
                        true);
            }
        } else {
            // Non-invalidated logs use the location dialog with isDriverSigning true; on the AOBRD
            // path showLocation is false, so the dialog only confirms.
            showEldSignLocationDialog(address, log, new DailyLogSigning(log), true, showLocation);
        }
    }

    /**
     * Final step of the send flow, run after the location or annotation dialogs confirm.
     */
    private class DailyLogSigning implements Runnable {
        private DailyLog mDailyLog;

        private DailyLogSigning(DailyLog dailyLog) {
            mDailyLog = dailyLog;
        }

        /**
         * Signing needs a stored signature. Without one, the signature dialog is shown instead and
         * this log stays unsigned until the flow is started again.
         */
        @Override
        public void run() {
            String currentSignature = new PreferencesHelper(mContext).getCurrentSignature();
            if (currentSignature != null && currentSignature.length() > 0) {
                signDailyLog(mDailyLog);
            } else {
                new DialogSignature().show(mFragmentManager, DialogSignature.class.getName());
            }
        }
    }

    /**
     * Asks for an annotation, stores it on the log, then continues into DailyLogSigning.
     */
    private class DailyLogAnnotationSigning implements Runnable {
        private final DailyLog dailyLog;

        public DailyLogAnnotationSigning(DailyLog dailyLog) {
            this.dailyLog = dailyLog;
        }

        @Override
        public void run() {
            DailyLogAnnotationDialog dialog = new DailyLogAnnotationDialog();
            dialog.setOnAnnotation(new DailyLogAnnotationDialog.OnAnnotation() {
                @Override
                public void confirm(String annotation) {
                    // The log is reloaded before the annotation is set, so fields saved in the
                    // location step are kept when the annotation is written over them. If any
                    // database call fails, signing is skipped.
                    try {
                        DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
                        dailyLog.setAnnotation(annotation);
                        DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
                        new DailyLogSigning(dailyLog).run();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show(mContext.getSupportFragmentManager(), DailyLogsExpandableAdapter.class.getName());
        }
    }

    /**
     * Opens the duty-status editor for the log id; used by the chart area in the detail view.
     */
    private void startDailyLogStatesEditFragment(final DailyLog dailyLog) {
        mContext.startFragmentWithStacking(DailyLogEditFragment.create(dailyLog.getId()));
    }

    /**
     * Opens the info editor for the log id; used by the header's edit button.
     */
    private void startDailyLogEditFragment(final DailyLog dailyLog) {
        mContext.startFragmentWithStacking(EditInfoFragment.create(dailyLog.getId()));
    }

    /**
     * After a sign succeeds, removes the signed log from the list when its day falls before the
     * retention window. It does not notify the list itself; signDailyLog does that afterward.
     */
    private void hideLogIfNotInRange(ExternalStringId externalStringId) {
        String dateKey = null;
        // Canadian cycles keep a 14-day window, all others an 8-day window
        String minimumDate = RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_NORTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_SOUTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_NORTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_SOUTH
                ? DateFormatter.getFourteenDaysWindowDateString() : DateFormatter.getEightDaysWindowDateString();
        // Day keys are compared as strings against the window date. Only a non-pending log whose
        // external id matches, ignoring case, is removed, and the loop stops at the first match,
        // so at most one day is dropped.
        for (String key : mDays) {
            if (key.compareTo(minimumDate) < 0) {
                DailyLog log = mLogs.get(key);
                if (!Boolean.TRUE.equals(log.isPending()) && log.getExternalId() != null
                        && log.getExternalId().equalsIgnoreCase(externalStringId.getExternalId())) {
                    dateKey = key;
                    break;
                }
            }
        }

        if (dateKey != null) {
            mDays.remove(dateKey);
            mLogs.remove(dateKey);
        }
    }

    /**
     * Fills the co-driver field for today's log from the server, using the current user's vehicle.
     * It does nothing when offline or when the user id, the user row or the vehicle is missing,
     * and a SQLException is only printed.
     */
    private void fetchCoDriverList(final ViewHolder viewHolder, String dayDate) {
        if (NetworkUtils.isOnline(mContext)) {
            Long userId = RulesHolder.getInstance().getCurrentUserId();

            if (userId != null) {
                try {
                    User user = DatabaseProvider.getInstance().getUserDao().queryForId(userId);

                    if (user != null) {
                        Vehicle mVehicle = user.getVehicle();

                        if (mVehicle != null) {
                            mContext.showProgress();

                            // The callback keeps viewHolder, so the result is written into the row
                            // view that asked for it.
                            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCoDriverService().getCoDriversList(dayDate, mVehicle.getId()), new ApiCallback<CoDriverResponse[]>() {
                                @Override
                                public void onSuccess(CoDriverResponse[] result) {
                                    mContext.hideProgress();
                                    mCoDriverList = result;

                                    // Joins the names as "First Last, " and then cuts the final
                                    // two characters. For example, two co-drivers give "A B, C D,
                                    // ", which becomes "A B, C D".
                                    coDriverNameList = "";
                                    if (result != null && result.length > 0)
                                        for (CoDriverResponse responseItem : result) {
                                            coDriverNameList += responseItem.getFirstName() + " " + responseItem.getLastName() + ", ";
                                        }
                                    if (coDriverNameList.trim().endsWith(",")) {
                                        coDriverNameList = coDriverNameList.substring(0, coDriverNameList.length() - 2);
                                    }
                                    // An empty or null result leaves the field text as it was.
                                    if (result != null && result.length > 0)
                                        viewHolder.mCoDriverNameTextView.setText(coDriverNameList);
                                }

                                // Closes the progress and forwards the error only when the host is
                                // a BaseAuthActivity; other hosts show nothing.
                                @Override
                                public void onFailure(ApiError errorMessage) {
                                    mContext.hideProgress();
                                    if (mContext instanceof BaseAuthActivity) {
                                        ((BaseAuthActivity) mContext).handleError(errorMessage);
                                    }
                                }
                            });
                        }
                    }
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads the signed log on a new thread and applies the result on the main thread.
     */
    private void signDailyLog(final DailyLog mDailyLog) {
        mContext.showProgress(R.string.fragment_daily_logs_sending_progress);

        SignDailyLog
                .create(mContext, mDailyLog)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ExternalStringId>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ExternalStringId externalId) {
                        mContext.hideProgress();

                        // The server's external id marks the log signed; the log is then saved and
                        // reloaded, and a SQLException is only printed.
                        mDailyLog.applySign(externalId.getExternalId());
                        try {
                            DatabaseProvider.getInstance().getDailyLogDao().update(mDailyLog);
                            DatabaseProvider.getInstance().getDailyLogDao().refresh(mDailyLog);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        DialogHelper.showAlert(
                                mContext,
                                mContext.getString(R.string.fragment_daily_logs_sending_result_dialog_title),
                                mContext.getString(R.string.fragment_daily_logs_sending_result_dialog_message),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                        // Queues the document sync only after a sign succeeds.
                        if (mContext != null) {
                            syncLastDocumentsAsync(mContext);
                        }

                        // Must come before notifyDataSetChanged so that a removed day vanishes in
                        // the same redraw. The redraw also hides the header buttons, which depend
                        // on the external id.
                        hideLogIfNotInRange(externalId);

                        notifyDataSetChanged();
                    }

                    // On failure the log is left unchanged, and the error is forwarded only when
                    // the host is a BaseAuthActivity.
                    @Override
                    public void onError(Throwable e) {
                        mContext.hideProgress();
                        if (mContext instanceof BaseAuthActivity) {
                            ((BaseAuthActivity) mContext).handleError(e);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Reads the last rated version from preferences as a trimmed integer, treating null or blank
     * as 0. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private void rateTheApp() {
        PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);

        int lastRatedVersion = 0;
        if (preferencesHelper.getLastRatedVersion() != null
                && !"".equals(preferencesHelper.getLastRatedVersion().trim())) {

            lastRatedVersion = Integer.parseInt(preferencesHelper.getLastRatedVersion().trim());
        }

        // Shows the rating dialog on the UI thread unless the stored version equals 48 or rating
        // was dismissed.
        if (lastRatedVersion != 48 && !preferencesHelper.isAppRatingDismissed()) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showRatingDialog(mContext).show();
                }
            });
        }
    }

    /**
     * Approving a pending log first gets a location, then reuses the location dialog with
     * isDriverSigning false and showLocation true. Only after that dialog confirms does approve
     * reach the callback, and nothing happens when the callback is null.
     */
    private void fetchLocationForApproveLog(final DailyLog dailyLog) {
        mContext.showProgress(R.string.fetching_location_progress_message);
        GetGeoInfoTask
                .createTask(mContext)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GetGeoInfoTask.GeoAddress>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(GetGeoInfoTask.GeoAddress geoAddress) {
                        mContext.hideProgress();
                        showEldSignLocationDialog(geoAddress.value, dailyLog,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mApproveRejectCallback != null) {
                                            mApproveRejectCallback.approve(dailyLog);
                                        }
                                    }
                                },
                                false,
                                true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mContext.hideProgress();
                    }

                    @Override
                    public void onComplete() {
                        mContext.hideProgress();
                    }
                });
    }

    /**
     * A plain bag of the detail row's views, created once per getChildView call and captured by
     * that row's listeners and by the co-driver fetch.
     */
    static class ViewHolder {
        TextView mWeekdayTextView;
        TextView mDateTextView;
        TextView mNameTextView;
        TextView mCoDriverNameTextView;
        TextView mDistanceTextView;
        TextView mCarrierTextView;
        TextView mVehiclesTextView;
        TextView mTrailersTextView;
        TextView mFromTextView;
        TextView mToTextView;
        TextView mMainTextView;
        TextView mHomeTextView;
        TextView mShipDocsTextView;
        TextView mNotesTextView;
        TextView mTimezoneOffset;
        DailyLogChart mChart;
        View mEditButton;
        View mSendButton;
        View mClickableView;
        View mApproveButton;
        View mRejectButton;
        View mRejectApproveView;
    }

    /**
     * Static so that other callers can queue the last-documents sync. With a null context it only
     * logs and returns.
     */
    public static void syncLastDocumentsAsync(Context context) {
        if (context == null) {
            ConnectionLog.d("SYNC", "Context is null");
            return;
        }

        // Being offline is only logged and does not stop the request; the CONNECTED constraint
        // makes WorkManager hold the work until a network is available.
        if (!NetworkUtils.isOnline(context)) {
            ConnectionLog.d("SYNC", "Last Documents Worker will not execute due to no internet");
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();


        OneTimeWorkRequest syncWorkRequest =
                new OneTimeWorkRequest.Builder(LastDocumentsSyncWorker.class).setConstraints(constraints).build();
        // A fresh one-time request is queued on each call, without unique-work naming, so repeated
        // signs queue repeated syncs.
        WorkManager.getInstance(context).beginWith(syncWorkRequest).enqueue();

    }

    /**
     * Implemented by the hosting screen. approve is called after the location dialog confirms, and
     * reject is called directly from the reject button.
     */
    public interface ApproveRejectCallback {
        void approve(DailyLog log);

        void reject(DailyLog log);
    }
}
