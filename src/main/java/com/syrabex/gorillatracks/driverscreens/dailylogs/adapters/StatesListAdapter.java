/*
 * Shows the timed duty-status entries of one daily log as RecyclerView rows and handles the
 * actions a driver can take on a row. Binding reloads the log by id and formats status code,
 * start, duration, location and note. For each entry it then decides whether the edit, reassign
 * and status-switch controls get listeners. Editing opens a chart editor. Switching status goes
 * through a choice dialog and an annotation dialog, then rewrites the entry, updates the log and
 * syncs it. Reassigning fetches co-drivers for the log's day and the user's vehicle and sends an
 * assign request; on success it turns the entry off duty locally and syncs. The DAO fields are set
 * in onBindViewHolder, so the write paths depend on a bind having run first.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.AssignLogRequest;
import com.syrabex.gorillatrack.model.network.AssignLogResponse;
import com.syrabex.gorillatrack.model.network.CoDriverResponse;
import com.syrabex.gorillatracks.BaseAuthActivity;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogEditFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.EditChartFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs.DailyLogEditAnnotationDialog;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The adapter holds the caller's array itself, not a copy, so a status switch mutates the same
 * DailyLogEntry object the row displays before the list is refreshed.
 */
public class StatesListAdapter extends RecyclerView.Adapter<StatesViewHolder> {

    /**
     * Each note prefix ends in a space so that a free-text note appended by getStateNote reads
     * after it.
     */
    private static final String AG_EXEMPTION_ABBREVIATION = "AG ";
    private static final String YARD_MOVES_NOTE_ABBREVIATION = "YM ";
    private static final String PERSONAL_USE_NOTE_ABBREVIATION = "PC ";
    private static final String OIL_FIELD_WATING_NOTE_ABBREVIATION = "OW ";
    private static final String ADVERSE_DRIVING_CONDITION_NOTE_ABBREVIATION = "Adverse Driving Condition ";
    private static final String NON_DOT_TRIP_ABBREVIATION = "Non-DOT Trip ";
    /**
     * Rows shown, one per entry; replaced by setEntries, which calls no notify method.
     */
    private DailyLogEntry[] mStates;
    private Context mContext;
    /**
     * Database id of the daily log, used for every queryForId on mDailyLogDao.
     */
    private long mDailyLogIndex;
    /**
     * Both DAOs are assigned in initDao on each bind; the write methods rely on that having
     * happened.
     */
    private Dao<DailyLog, Long> mDailyLogDao;
    private Dao<DailyLogEntry, Long> mDailyLogEntryDao;
    private final OnClickListener mClickListener;
    private long mDriverId;
    /**
     * Filled by the co-driver list request and read by showDialog both to build the choices and to
     * map the checked row back to a driver id.
     */
    private CoDriverResponse[] mCoDriverList;
    private String[] items;
    /**
     * Sorted copy of mDailyLog's entries built by statesToArray; it is indexed by adapter position
     * on reassignment, so its order must match mStates.
     */
    private DailyLogEntry[] mDailyLogEntries;
    /**
     * Reloaded from the database on every bind; the reassign and status-switch paths use whatever
     * was last loaded.
     */
    private DailyLog mDailyLog;
    /**
     * Entry chosen for reassignment, kept in a field so the asynchronous success callback can mark
     * it off duty.
     */
    private DailyLogEntry reassignedLogEntry;
    /**
     * Scratch list of logs handed to SyncDataUtils.syncHistory.
     */
    private List<DailyLog> mDailyLogList;
    /**
     * Host fragment used for progress display, chart redraw, view reset and navigation after a
     * reassignment.
     */
    final private DailyLogEditFragment mDailyLogEditFragment;

    /**
     * Lets the host react just before the chart editor opens for a row.
     */
    public interface OnClickListener {
        void onClickEdit();
    }

    public StatesListAdapter(final DailyLogEntry[] states, Context context,
                             final long dailyLogIndex,
                             final DailyLogEditFragment dailyLogEditFragment,
                             final OnClickListener clickListener) {
        mStates = states;
        mContext = context;
        mDailyLogIndex = dailyLogIndex;
        mDailyLogEditFragment = dailyLogEditFragment;
        mClickListener = clickListener;
    }

    @Override
    public StatesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_state, null);
        return new StatesViewHolder(itemView);
    }

    /**
     * Opens the chart editor for this log and the row's position through
     * startFragmentWithStacking. It acts only when the context is a DriverActivity, and notifies
     * mClickListener first when one is set.
     */
    private void setOnButtonClickListener(final View button, final int position) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof DriverActivity) {
                    if (mClickListener != null) {
                        mClickListener.onClickEdit();
                    }
                    ((DriverActivity) mContext)
                            .startFragmentWithStacking(EditChartFragment
                                    .create(mDailyLogIndex, position));
                }
            }
        });
    }

    /**
     * Starts the co-driver lookup for this row; it acts only when the context is a DriverActivity.
     */
    private void setOnReassignClickListener(final View button, final int position) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext instanceof DriverActivity) {
                    obtainListAndSelectCoDriver(position);
                }
            }
        });
    }

    /**
     * Treats end minus start as minutes and splits it into hours and leftover minutes, dropping a
     * zero part. For example, 135 gives 2 hours with 15 left, so "2h 15m"; 120 gives "2h"; 45
     * gives "45m"; 0 gives "0m".
     */
    private String duration(long start, long end) {
        long mins = end - start;
        long hours = TimeUnit.MINUTES.toHours(mins);
        mins -= (hours * 60);
        if (0 == hours) {
            return String.format(Locale.US, "%dm", mins);
        } else {
            if (0 == mins) {
                return String.format(Locale.US, "%dh", hours);
            } else {
                return String.format(Locale.US, "%dh %dm", hours, mins);
            }
        }
    }

    @Override
    public void onBindViewHolder(final StatesViewHolder holder, final int position) {
        // The DAOs are refreshed from the provider on every bind, before the log is reloaded by
        // id.
        initDao();

        try {
            mDailyLog = mDailyLogDao.queryForId(mDailyLogIndex);
        } catch (SQLException e) {
            e.printStackTrace();
        }


        // Both controls start hidden on each bind, because holders are recycled between rows.
        holder.mButtonEdit.setVisibility(View.GONE);
        holder.mStateswitchBtn.setVisibility(View.GONE);

        holder.mStatusTextView.setText(driverStateToString(mStates[position].getDriverState()));
        holder.mStartTextView.setText(DateFormatter.getFormattedTime(mStates[position].getStartTime()));
        holder.mDurationTextView.setText(duration(mStates[position].getStartTime(), mStates[position].getEndTime()));

        // A missing or empty location shows a centered dash; real text is left-aligned.
        if (isEmpty(mStates[position].getLocation())) {
            holder.mLocationTextView.setText("-");
            holder.mLocationTextView.setGravity(Gravity.CENTER);
        } else {
            holder.mLocationTextView.setText(mStates[position].getLocation());
            holder.mLocationTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // getStateNote supplies the text in both branches. Only the alignment depends on a
        // free-text note, so a prefix-only note or a dash is centered.
        if (isEmpty(mStates[position].getNote())) {
            holder.mNotesTextView.setText(getStateNote(mStates[position]));
            holder.mNotesTextView.setGravity(Gravity.CENTER);
        } else {
            holder.mNotesTextView.setText(getStateNote(mStates[position]));
            holder.mNotesTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        // Clears any selected state left on a recycled holder.
        holder.mStatusTextView.setSelected(false);
        holder.mStartTextView.setSelected(false);
        holder.mDurationTextView.setSelected(false);
        holder.mLocationTextView.setSelected(false);
        holder.mNotesTextView.setSelected(false);
        holder.mNotesTextView.setSelected(false);
        holder.mStateswitchBtn.setSelected(false);


        final PreferencesHelper prefs = new PreferencesHelper(mContext);

        // Editing is blocked for ELD or read-only entries, for logs that already have an external
        // id, for logs assigned to a co-driver (status compared ignoring case) and for
        // adverse-driving entries. The listener is cleared because the holder may come from an
        // editable row.
        if (mStates[position].getFromEld() ||
                mStates[position].getReadOnly() ||
                mStates[position].getDailyLog().getExternalId() != null ||
                "CODRIVER_ASSIGNED".equalsIgnoreCase(mStates[position].getDailyLog().getStatus()) ||
                mStates[position].getAdverseDrivingCondition()) {
            holder.mButtonEdit.setOnClickListener(null);
            holder.mButtonEdit.setEnabled(false);
            holder.mButtonEdit.setVisibility(View.GONE);
        } else {
            holder.mButtonEdit.setEnabled(true);
            // The position is captured at bind time, so the editor opens with the index this row
            // had when it was bound.
            setOnButtonClickListener(holder.mButtonEdit, position);
        }

        // reassign click listener is set only for ELD or co-driver assigned entries of logs that are not today's
        if ((mStates[position].getFromEld() || "CODRIVER_ASSIGNED".equals(mDailyLog.getStatus())) && !RulesHolder.isToday(mDailyLog.getDay())) {
            // This status check reads the freshly loaded log and is case-sensitive, while the edit
            // check above reads the entry's own log.
            setOnReassignClickListener(holder.mReAssignBtn, position);
        } else {
            holder.mReAssignBtn.setOnClickListener(null);
        }

        holder.mStatusTextView.setTag(holder);
        holder.mButtonEdit.setTag(holder);
        holder.mDurationTextView.setTag(holder);
        holder.mLocationTextView.setTag(holder);
        holder.mNotesTextView.setTag(holder);
        holder.mStateswitchBtn.setTag(holder);

        // The status switch is offered only for ELD or read-only entries that are not
        // adverse-driving. The ELD-edit preference must also be on, the log must have no external
        // id, and the entry must not be flagged by getmIsAOBRDEdit.
        if ((mStates[position].getFromEld() || mStates[position].getReadOnly()) &&
                !mStates[position].getAdverseDrivingCondition() &&
                prefs.isELDEditEnabled() &&
                mStates[position].getDailyLog().getExternalId() == null && !mStates[position].getmIsAOBRDEdit()){
            holder.mStateswitchBtn.setEnabled(true);
            holder.mStateswitchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the flag at click time from the current array element, which can
                    // differ from what was bound.
                    if (mStates[position].getAdverseDrivingCondition()) {
                        return;
                    } else {
                        selectStatePopUp(mStates[position].getDriverState(), position);
                    }
                }
            });
        } else {
            // The listener is cleared so a recycled holder does not keep a previous row's handler.
            holder.mStateswitchBtn.setOnClickListener(null);
            holder.mStateswitchBtn.setEnabled(false);
            holder.mStateswitchBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the note column from at most one prefix plus the free-text note. The prefix comes
     * from the first flag set, in the order yard moves, personal use, oil-field waiting, adverse
     * driving, non-DOT trip, AG exemption. For example, personal use with note "fuel" gives "PC
     * fuel"; no flag and no note gives "-".
     */
    private String getStateNote(final DailyLogEntry logEntry) {

        String result = "";

        // A null entry returns the empty string, not the dash.
        if (null == logEntry) return result;

        if (logEntry.getYardMoves()) {
            result = YARD_MOVES_NOTE_ABBREVIATION;
        } else if (logEntry.getPersonalUse()) {
            result = PERSONAL_USE_NOTE_ABBREVIATION;
        } else if (logEntry.getOilFieldWaiting()) {
            result = OIL_FIELD_WATING_NOTE_ABBREVIATION;
        } else if (logEntry.getAdverseDrivingCondition()) {
            result = ADVERSE_DRIVING_CONDITION_NOTE_ABBREVIATION;
        } else if (logEntry.getmNonDotTripEnabled()) {
            result = NON_DOT_TRIP_ABBREVIATION;
        } else if (logEntry.getAGExemption()) {
            result = AG_EXEMPTION_ABBREVIATION;
        }

        if (!isEmpty(logEntry.getNote())) {
            result += logEntry.getNote();
        }

        if (isEmpty(result)) {
            result = "-";
        }

        return result;
    }

    /**
     * Null and zero-length strings both count as empty; whitespace alone does not.
     */
    private boolean isEmpty(final String str) {
        return (null == str || 0 >= str.length());
    }

    /**
     * Any state other than off duty, sleeper berth or on duty maps to "DR", driving included.
     */
    private String driverStateToString(final DriverState state) {
        String result;
        switch (state) {
            case OffDuty:
                result = "OF";
                break;

            case SleepingBerth:
                result = "SB";
                break;

            case OnDuty:
                result = "ON";
                break;

            default:
                result = "DR";
                break;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return mStates.length;
    }

    public void setEntries(final DailyLogEntry[] states) {
        mStates = states;
    }

    /**
     * Copies the log's entries, sorts them by DailyLogEntry's natural ordering and stores the
     * result in mDailyLogEntries; mDailyLog must already be loaded.
     */
    private void statesToArray() {
        List<DailyLogEntry> dailyLogEntries = new ArrayList<>(mDailyLog.getEntries());
        Collections.sort(dailyLogEntries);
        mDailyLogEntries = new DailyLogEntry[dailyLogEntries.size()];
        dailyLogEntries.toArray(mDailyLogEntries);
    }

    /**
     * Reloads the log and turns every entry whose start and end times both equal the given entry's
     * into a plain off-duty entry, saving each one. Because matching is by times, the given entry
     * need not be one of the objects just loaded.
     */
    private void updateReassignedDailyLogEntries(final DailyLogEntry states) {
        DailyLog dailyLog = null;
        try {
            dailyLog = mDailyLogDao.queryForId(mDailyLogIndex);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (DailyLogEntry entry : dailyLog.getEntries()) {
            if (entry.getStartTime().longValue() == states.getStartTime().longValue()
                    && entry.getEndTime().longValue() == states.getEndTime().longValue()) {
                entry.setDriverStatus(DriverState.OffDuty);
                // Records this adapter and method as the source of the change in the entry's
                // metadata.
                entry.setMetadata("StatesListAdapter", "updateReassignedDailyLogEntries", 310);
                DailyLogEntry dailyLogEntry = clearPreviousStateData(entry);
                try {
                    mDailyLogEntryDao.createOrUpdate(dailyLogEntry);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the ELD, read-only, special-driving and exemption flags and the note, mutating the
     * entry in place and returning the same instance.
     */
    private DailyLogEntry clearPreviousStateData(DailyLogEntry entry) {
        entry.setReadOnly(false);
        entry.setFromEld(false);
        entry.setYardMoves(false);
        entry.setPersonalUse(false);
        entry.setOilFieldWaiting(false);
        entry.setmNonDotTripEnabled(false);
        entry.setAdverseDrivingCondition(false);
        entry.setAGExemption(false);
        entry.setNote("");
        return entry;
    }

    /**
     * Reads both DAOs from the DatabaseProvider singleton; called on every bind.
     */
    private void initDao() {
        final DatabaseProvider dbProvider = DatabaseProvider.getInstance();
        mDailyLogDao = dbProvider.getDailyLogDao();
        mDailyLogEntryDao = dbProvider.getDailyLogEntryDao();
    }

    /**
     * Shows a single-choice list of co-driver names with the first row checked, and on OK sends an
     * assign request for the entry at position. mCoDriverList must already be filled and
     * non-empty, as obtainListAndSelectCoDriver ensures before calling.
     */
    public void showDialog(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_codriver_message);
        items = new String[mCoDriverList.length];
        int index = 0;
        for (CoDriverResponse entry : mCoDriverList) {
            // Row i of items corresponds to mCoDriverList[i], which is how the OK handler maps the
            // checked row back to a driver.
            items[index] = entry.getFirstName() + " " + entry.getLastName();
            index++;
        }
        // The listener is empty because the ListView keeps the checked row itself, and OK reads it
        // from there.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
            }
        });

        // add OK and Cancel buttons
        builder.setPositiveButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // user clicked OK
                final AlertDialog alertDialog = (AlertDialog) dialog;
                final ListView listView = alertDialog.getListView();
                // The first row is checked by default, so getCheckedItemPosition has a row to
                // return even if the user taps nothing.
                mDriverId = mCoDriverList[listView.getCheckedItemPosition()].getId();
                // The entry is taken from a freshly sorted copy of the log's entries at the
                // adapter position, so the two orders must agree.
                statesToArray();
                reassignedLogEntry = mDailyLogEntries[position];
                final PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
                // The whole log is converted for the request, using the last saved time zone and
                // cycle type from preferences.
                com.syrabex.gorillatrack.model.network.DailyLog networkDailyLog = com.syrabex.gorillatrack.model.network.DailyLog.createFromDB(mDailyLog,
                        preferencesHelper.getLastTimeZone(), preferencesHelper.getLastCycleType());

                // The request carries the current driver's id and the log, with status PENDING and
                // blank co-driver names. It sends only the chosen entry, with that entry's driver
                // id set to the selected co-driver.
                AssignLogRequest assignLogRequest = new AssignLogRequest();
                assignLogRequest.setDriverId(preferencesHelper.getDriverId());
                assignLogRequest.setLog(networkDailyLog);
                assignLogRequest.setStatus("PENDING");
                assignLogRequest.setCodriverFirstName("");
                assignLogRequest.setCodriverLastName("");
                com.syrabex.gorillatrack.model.network.DailyLogEntry[] entries = new com.syrabex.gorillatrack.model.network.DailyLogEntry[1];
                entries[0] = com.syrabex.gorillatrack.model.network.DailyLogEntry.createFromDB(reassignedLogEntry);
                entries[0].setDriverId(mDriverId);
                assignLogRequest.setDailyLogEntries(entries);
                // Progress stays up until a callback hides it.
                mDailyLogEditFragment.showProgress();
                NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCoDriverService().assignLogToCoDriver(assignLogRequest),
                        new ApiCallback<AssignLogResponse>() {
                            @Override
                            public void onSuccess(final AssignLogResponse response) {
                                // Only a non-null response triggers the alert, the local update
                                // and the sync.
                                if (response != null) {
                                    // Tapping through the success alert moves to the daily logs
                                    // list.
                                    DialogHelper.showAlert(mContext, mContext.getString(R.string.Codriver_status_message), mContext.getString(R.string.codriver_log_assigned_succesfully_message),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    mDailyLogEditFragment.startFragment(DailyLogsFragment.getDailyLogsFragment());
                                                }
                                            });
                                    // The reassigned span becomes off duty locally, then the
                                    // reloaded log is passed to syncHistory.
                                    updateReassignedDailyLogEntries(reassignedLogEntry);
                                    mDailyLogList = new ArrayList<DailyLog>();
                                    try {
                                        final DailyLog log = mDailyLogDao.queryForId(mDailyLogIndex);
                                        mDailyLogList.add(log);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        SyncDataUtils.syncHistory(mContext, mDailyLogList);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    mDailyLogEditFragment.hideProgress();
                                }
                            }

                            @Override
                            public void onFailure(final ApiError error) {
                                if (error != null) {

                                    // HTTP 409 gets a conflict toast; any other error goes to
                                    // BaseAuthActivity.handleError when the context is one. A null
                                    // error only hides progress.
                                    if (error.getResponseCode() == 409) {
                                        Toast.makeText(mContext, R.string.conflict_error_message, Toast.LENGTH_LONG).show();
                                    }else{
                                        if (mContext instanceof BaseAuthActivity) {
                                            BaseAuthActivity managerActivity = (BaseAuthActivity) mContext;
                                            managerActivity.handleError(error);
                                        }
                                    }
                                }
                                mDailyLogEditFragment.hideProgress();
                            }
                        });
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {

            }
        });
        // create and show the alert dialog
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Needs a network connection, a current user id, a stored user and that user's vehicle; the
     * request lists co-drivers for the log's day and that vehicle. A missing user id, user or
     * vehicle does nothing, and being offline shows an error alert.
     */
    private void obtainListAndSelectCoDriver(final int position) {
        if (NetworkUtils.isOnline(mContext)) {
            Long currentUserId = RulesHolder.getInstance().getCurrentUserId();
            if (currentUserId != null) {
                try {
                    User currentUser = DatabaseProvider.getInstance().getUserDao().queryForId(currentUserId);
                    if (currentUser != null) {
                        Vehicle vehicle = currentUser.getVehicle();
                        if (vehicle != null) {
                            mDailyLogEditFragment.showProgress();
                            NetworkProvider.getProvider().enqueueCall(
                                    NetworkProvider.getProvider().getCoDriverService().getCoDriversList(mDailyLog.getDay(), vehicle.getId()),
                                    new ApiCallback<CoDriverResponse[]>() {
                                        @Override
                                        public void onSuccess(final CoDriverResponse[] response) {
                                            // Progress is hidden before branching; a null or empty
                                            // list gets an alert instead of the picker.
                                            mDailyLogEditFragment.hideProgress();
                                            mCoDriverList = response;
                                            if (mCoDriverList != null && mCoDriverList.length > 0) {
                                                showDialog(position);
                                            } else {
                                                DialogHelper.showAlert(mContext, mContext.getString(R.string.select_codriver_message), mContext.getString(R.string.alert_search_codriver_search_empty));
                                            }
                                        }

                                        @Override
                                        public void onFailure(final ApiError error) {
                                            mDailyLogEditFragment.hideProgress();
                                            error.printStackTrace();
                                            if (mContext instanceof BaseAuthActivity) {
                                                BaseAuthActivity managerActivity = (BaseAuthActivity) mContext;
                                                managerActivity.handleError(error);
                                            }
                                        }
                                    });

                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            DialogHelper.showAlert(mContext, mContext.getString(R.string.error), mContext.getString(R.string.network_unavailabel_message));
        }
    }

    /**
     * Offers every DriverStateValue except the one matching the entry's current state, keyed by
     * numeric value, and passes the chosen value to the annotation dialog. The preselected key is
     * whichever one the HashMap iterator returns first, and HashMap gives no ordering.
     */
    private void selectStatePopUp(final DriverState state, final int eventPosition) {
        Map<Integer, String> mapStates = new HashMap<>();
        for (DriverStateValue driverStateValue : DriverStateValue.values()) {
            if (DriverStateValue.getStateValueFromDriverState(state) != driverStateValue) {
                mapStates.put(driverStateValue.getValue(), driverStateValue.getDisplayTitle());
            }
        }
        DialogHelper.showSelect(mContext,
                "Switch status to",
                mapStates,
                mapStates.entrySet().iterator().next().getKey(),
                new DialogHelper.OnSelect<Integer>() {
                    @Override
                    public void onSelect(Integer item) {
                        // Turns the selected key back into its enum constant.
                        final DriverStateValue newDriverStateValue = DriverStateValue.getDriverStateValueFromValue(item);
                        showAnnotationDialog(eventPosition, newDriverStateValue);
                    }
                });
    }

    /**
     * The context must be a FragmentActivity for the cast. On confirm the entry is rewritten and
     * synced, then the fragment redraws its chart and resets its view.
     */
    private void showAnnotationDialog(final int eventPosition, final DriverStateValue newDriverStateValue) {
        DailyLogEditAnnotationDialog dialog = new DailyLogEditAnnotationDialog();
        dialog.setOnAnnotation(new DailyLogEditAnnotationDialog.OnAnnotation() {
            @Override
            public void confirm(String annotation) {
                updateDailyLogEntries(true, eventPosition, newDriverStateValue, annotation);
                mDailyLogEditFragment.redrawChart();
                mDailyLogEditFragment.resetView();
            }
        });
        dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), StatesListAdapter.class.getName());
    }

    /**
     * Rewrites the entry at position to the new state, stores the annotation on the log, syncs
     * when syncEnabled, and refreshes the list. A SQLException is printed and skips the remaining
     * steps.
     */
    public void updateDailyLogEntries(boolean syncEnabled, int position, DriverStateValue newDriverStateValue, String annotation) {

        mDailyLogList = new ArrayList<>();
        try {
            // Built from mDailyLog before the entry changes, and queued for sync only when
            // syncEnabled.
            final DailyLog dailyLog = new DailyLog(mDailyLog);
            if (syncEnabled) {
                mDailyLogList.add(dailyLog);
            }
            // The log is refreshed before the edit and again after the entry is written, so it
            // holds the saved entry before it is invalidated and updated.
            DatabaseProvider.getInstance().getDailyLogDao().refresh(mDailyLog);
            // Mutates mStates[position] in place, so the row shows the new state after
            // notifyDataSetChanged.
            final DailyLogEntry logEntry = createEntryWithNewDriverState(newDriverStateValue, mStates[position]);
            mDailyLogEntryDao.createOrUpdate(logEntry);
            mDailyLogDao.refresh(mDailyLog);
            mDailyLog.setAnnotation(annotation);
            mDailyLog.invalidate();
            mDailyLogDao.update(mDailyLog);

            mDailyLogList.add(mDailyLog);

            if (syncEnabled) {
                SyncDataUtils.syncHistory(mContext, mDailyLogList);
            }

            mDailyLogList.clear();
            this.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the entry as a read-only ELD record with a fixed note, then sets status and flags. YM
     * means on duty with yard moves, PC means off duty with personal use, and DRIVING means
     * driving with both flags cleared. Any other value keeps the old status and flags, and the
     * same mutated instance is returned.
     */
    DailyLogEntry createEntryWithNewDriverState(DriverStateValue newDriverStateValue, DailyLogEntry logEntry) {
        logEntry.setReadOnly(true);
        logEntry.setFromEld(true);
        logEntry.setNote("ELD event status change");

        switch (newDriverStateValue) {
            case YM:
                logEntry.setPersonalUse(false);
                logEntry.setDriverStatus(DriverState.OnDuty);
                logEntry.setYardMoves(true);
                break;
            case PC:
                logEntry.setYardMoves(false);
                logEntry.setDriverStatus(DriverState.OffDuty);
                logEntry.setPersonalUse(true);
                break;
            case DRIVING:
                logEntry.setYardMoves(false);
                logEntry.setPersonalUse(false);
                logEntry.setDriverStatus(DriverState.Driving);
        }
        // Records this adapter and method in the entry's metadata.
        logEntry.setMetadata("StatesListAdapter", "createEntryWithNewDriverState", 590);
        return logEntry;
    }
}
