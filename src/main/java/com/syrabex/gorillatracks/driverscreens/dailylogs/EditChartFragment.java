/*
 * Lets a driver edit one span of a stored daily log on a landscape chart, then either save the
 * edit locally and sync it, or hand that span to a co-driver over the network. onCreateView loads
 * the log by id and draws its entries. It places the two highlighters on the entry picked by index
 * and seeds the state buttons, checkboxes and text fields from that entry. Dragging, the time
 * pickers and the state buttons all act on the same chart, whose highlighter x indices times STEP
 * give the span in minutes. Saving goes through the options menu, validation and an annotation
 * dialog before updateDailyLogEntries rewrites the entries. Reassigning also runs
 * updateDailyLogEntries first, then sends the single edited entry it leaves in reassignedLogEntry.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.j256.ormlite.dao.Dao;
import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.SelectedMarkerView;
import com.syrabex.controldailylog.utils.Highlight;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.LocationEntryType;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.AssignLogRequest;
import com.syrabex.gorillatrack.model.network.AssignLogResponse;
import com.syrabex.gorillatrack.model.network.CoDriverResponse;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.TimePickerFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.adapters.DailyLogsExpandableAdapter;
import com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs.AOBRDEditPopUpDialog;
import com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs.DailyLogEditAnnotationDialog;
import com.syrabex.gorillatracks.helpers.DailyLogChartHelper;
import com.syrabex.gorillatracks.helpers.DailyLogsHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CustomEditText;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fragment hosting the chart editor; it is its own click listener for the reassign button and its
 * own item listener for the co-driver spinner.
 */
public class EditChartFragment extends ContentFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Argument key under which create stores the id of the daily log to load.
     */
    private static final String DAILY_LOG_INDEX = "DAILY_LOG_INDEX";
    /**
     * Argument key for the index, into the array built by statesToArray, of the entry whose span
     * is selected at start.
     */
    private static final String EDIT_STATE_INDEX = "EDIT_STATE_INDEX";
    private static final String TAG = EditChartFragment.class.getSimpleName();
    /**
     * Unused by the arithmetic below, which only relies on MINS_IN_HOUR for hour and minute
     * splits.
     */
    private static final int HOURS_IN_DAY = 24;
    private static final int MINS_IN_HOUR = 60;
    private long dailylogId;
    /**
     * Loaded once in onCreateView and re-read or refreshed from the DAO before each save or
     * reassign, so its entries reflect the database.
     */
    private DailyLog mDailyLog;
    private Spinner mSpinner;
    private Dao<DailyLog, Long> mDailyLogDao;
    private Dao<DailyLogEntry, Long> mDailyLogEntryDao;
    private Calendar mDay;
    private TextView mEditTextStart;
    private TextView mEditTextEnd;
    private CustomEditText mEditTextLocation;
    private EditText mEditTextNotes;
    private DailyLogChart mDailyLogChart;
    /**
     * Read from arguments; indexes mDailyLogEntries both at setup and when deciding whether the
     * AOBRD popup is shown.
     */
    private int highlightStateIndex;
    /**
     * Seeds the selected state button; afterwards the chart's touch listener, not this field,
     * holds the state used for saving.
     */
    private DriverState mCurrentState = DriverState.OffDuty;
    /**
     * Entries of the log in the order statesToArray returns them; both the read-only ranges and
     * the normal chart bars come from this array.
     */
    private DailyLogEntry[] mDailyLogEntries;
    private List<DailyLog> mDailyLogList;
    /**
     * This and the other flag fields mirror their checkboxes and are gated by driver state when
     * the edited entry is built.
     */
    private boolean mYardMoves;
    private boolean mPersonalUser;
    private CheckBox mChkPersonalUse;
    private CheckBox mChkYardMoves;
    private LinearLayout mLayoutPersonalUse;
    private LinearLayout mLayoutYardMoves;
    /**
     * Holds the two lists the helpers return, under the keys "entriesToPreserve" and
     * "entriesToAdd".
     */
    private Map<String, List<DailyLogEntry>> mProcessedEntriesList;
    private View mView;
    /**
     * Called when a state button is chosen; selectedIndex is used as an index into
     * DriverState.values(), so it must follow the enum's order.
     */
    private TextViewSwitcher.OnSelected mOnNewDriverStateSelected = new TextViewSwitcher.OnSelected() {
        @Override
        public void onItemSelected(int selectedIndex) {
            // Only the colour of the current selection changes; the span stays where the
            // highlighters already are.
            Highlight leftHighlighter = mDailyLogChart.getLeftHighlighter();
            Highlight rightHighlighter = mDailyLogChart.getRightHighlighter();

            mDailyLogChart.createChartForParts(leftHighlighter.getXIndex(), rightHighlighter.getXIndex(),
                    DriverState.values()[selectedIndex], false);

            mEditTextStart.setText(DateFormatter.convertIndexToTime(leftHighlighter.getXIndex(),
                    DailyLogChart.STEP));
            mEditTextEnd.setText(
                    DateFormatter.convertIndexToTime(rightHighlighter.getXIndex(), DailyLogChart.STEP));
            // The touch listener's state is what updateDailyLogEntries later reads as the new
            // driver state, so this line decides what gets saved.
            mDailyLogChart.chartTouchListener()
                    .setDriverState(DriverState.values()[selectedIndex]);
            // Shows only the option rows that fit the new state, such as personal use for off
            // duty.
            DailyLogChartHelper.changeVisibilityOfYardMovesAndPersonalUse(DriverState.values()[selectedIndex],
                    getActivity(), mLayoutPersonalUse, mLayoutYardMoves, mLayoutOilFieldWaiting, mLayoutNonDotTrip,
                    mLayoutAGExemption);
        }

        @Override
        public void onSameItem(int index) {
        }
    };
    /**
     * Registered with the chart in onCreateView so the start and end labels follow the
     * highlighters; each x index is scaled by STEP to minutes before formatting.
     */
    private Runnable mOnSelectionChanaged = new Runnable() {
        @Override
        public void run() {
            mEditTextStart.setText(
                    DateFormatter.getFormattedTime(mDailyLogChart.getLeftHighlighter().getXIndex() * DailyLogChart.STEP));
            mEditTextEnd.setText(
                    DateFormatter.getFormattedTime(mDailyLogChart.getRightHighlighter().getXIndex() * DailyLogChart.STEP));
        }
    };
    private AlertDialog currentDialog = null;
    /**
     * Marks the location as changed by the user; the flag is passed to the entry helpers and
     * checked in checkConstraintsForEntries.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            mChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    //Set when the location text changes.
    private boolean mChanged;
    /**
     * Minute at which the last stored entry ends, taken in onViewCreated and passed to
     * fillHolesInLog; 0 when the log has no entries.
     */
    private long mEndTime;
    private boolean mNonDotTrip;
    private CheckBox mChkNonDotTrip;
    private LinearLayout mLayoutNonDotTrip;
    private boolean mOilFieldWaiting;
    private CheckBox mChkOilFieldWaiting;
    private LinearLayout mLayoutOilFieldWaiting;
    private boolean mAdvCondition;
    //AgExemption
    private boolean mAGExemption;
    private CheckBox mChkAGExemption;
    private LinearLayout mLayoutAGExemption;

    /**
     * -1 until the callback below is invoked with a vehicle id during processing of old entries.
     */
    private Long mVehicleToPreserve = -1L;
    /**
     * Passed to processOldEntries; it is the only writer of mVehicleToPreserve, which
     * fillHolesInLog reads right after that call.
     */
    private VehicleToPreserveCallback mVehicleCallback = new VehicleToPreserveCallback() {
        @Override
        public void onVehicleToPreserve(Long vehicleId) {
            mVehicleToPreserve = vehicleId;
        }
    };

    /**
     * Filled by the co-driver request; spinner positions index into this array.
     */
    private CoDriverResponse[] mCoDriverList;
    //Co-Driver Re-assign
    private Button mReAssignBtn;
    private LinearLayout mReassignBtnLyt;
    /**
     * Id of the co-driver picked in the spinner, stamped onto each entry sent by
     * reAssignToCoDriver; stays 0 until a selection is made.
     */
    private long mDriverId;
    /**
     * Holds exactly one entry after each updateDailyLogEntries run: the unsaved entry describing
     * the edited span, used as the payload for reassignment.
     */
    private List<DailyLogEntry> reassignedLogEntry;

    /**
     * Builds the fragment with its two arguments; onCreateView reads them back and expects both to
     * be present.
     */
    public static EditChartFragment create(long dailyLogId, int editStateIndex) {
        Bundle bundle = new Bundle();
        bundle.putLong(DAILY_LOG_INDEX, dailyLogId);
        bundle.putInt(EDIT_STATE_INDEX, editStateIndex);

        EditChartFragment editChartFragment = new EditChartFragment();
        editChartFragment.setArguments(bundle);
        return editChartFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared before the editors are set up, since filling the location field fires the text
        // watcher.
        mChanged = false;
        mView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_edit_chart, container, false);
        mReAssignBtn = (Button) mView.findViewById(R.id.reassign_btn);
        mReAssignBtn.setOnClickListener(this);
        mReassignBtnLyt = (LinearLayout) mView.findViewById(R.id.reassisgn_layout);

        Bundle arguments = getArguments();

        dailylogId = arguments.getLong(DAILY_LOG_INDEX);
        highlightStateIndex = arguments.getInt(EDIT_STATE_INDEX);
        mDailyLogChart = (DailyLogChart) mView.findViewById(R.id.chart_edit);

        // DAOs must exist before the log is queried on the next lines.
        initDao();

        mDailyLog = null;
        try {
            // On an SQL error the log stays null and the next use of it after the catch fails, so
            // a missing or unreadable log cannot be edited.
            mDailyLog = mDailyLogDao.queryForId(dailylogId);
            mDay = DateFormatter.getDateFromDateStr(mDailyLog.getDay());
            Log.d(TAG, mDailyLog.getDay());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mDailyLogChart.setLogDate(mDailyLog.getDay());

        // Logs for the current day and logs already given to a co-driver never offer reassignment;
        // any other day starts the co-driver lookup.
        if (RulesHolder.isToday(mDailyLog.getDay()) || ("CODRIVER_ASSIGNED".equals(mDailyLog.getStatus()))) {
            mReassignBtnLyt.setVisibility(View.GONE);
        } else
            fetchCoDriverList();
        setHasOptionsMenu(true);
        // Paints the whole visible day as off duty first, so the entries drawn below overlay a
        // full background.
        initChart(mDay);
        mDailyLogEntries = DailyLogsHelper.statesToArray(mDailyLog, mDailyLogEntries);
        //Init read-only entries, so we can display them here.
        for (DailyLogEntry dailyLogEntry : mDailyLogEntries) {
            // getReadOnly is a boxed Boolean, so null counts as editable.
            if (dailyLogEntry.getReadOnly() != null && dailyLogEntry.getReadOnly()) {
                mDailyLogChart.setReadOnlyRange(dailyLogEntry.getStartTime()
                        .intValue(), dailyLogEntry.getSafeEndTime()
                        .intValue(), dailyLogEntry.getDriverState(), dailyLogEntry.getOilFieldWaiting());
            }
        }
        // Every initial flag comes from the entry chosen by highlightStateIndex; an index outside
        // the array throws here.
        mCurrentState = mDailyLogEntries[highlightStateIndex].getDriverState();
        mYardMoves = mDailyLogEntries[highlightStateIndex].getYardMoves();
        mPersonalUser = mDailyLogEntries[highlightStateIndex].getPersonalUse();
        mOilFieldWaiting = mDailyLogEntries[highlightStateIndex].getOilFieldWaiting();
        mNonDotTrip = mDailyLogEntries[highlightStateIndex].getmNonDotTripEnabled();
        mAdvCondition = mDailyLogEntries[highlightStateIndex].getAdverseDrivingCondition();
        mAGExemption = mDailyLogEntries[highlightStateIndex].getAGExemption();

        // The state buttons are created before the editors, and both read mCurrentState set just
        // above.
        setButtonClicklistener(mView);
        initEditors(mView, mDailyLogEntries[highlightStateIndex]);

        // Each entry is drawn over the off-duty background, using its safe end time as the bar
        // end.
        for (DailyLogEntry item : mDailyLogEntries) {
            mDailyLogChart.createChartForMinutes(item.getStartTime()
                    .intValue(), item.getSafeEndTime().intValue(), item.getDriverState(), item.getOilFieldWaiting());
        }
        mDailyLogChart.setAsDeafault(mDailyLogEntries);

        // The entry's start and end times are used as the highlighter x indices without a STEP
        // conversion.
        int startMinutes = (int) (mDailyLogEntries[highlightStateIndex].getStartTime() / 1L);
        int endMinutes =
                (int) (mDailyLogEntries[highlightStateIndex].getSafeEndTime() / 1L);

        // Starts the touch listener on the highlighted entry's state, so saving without pressing a
        // state button keeps that state.
        mDailyLogChart.chartTouchListener()
                .setDriverState(mDailyLogEntries[highlightStateIndex].getDriverState());
        mDailyLogChart.setLeftHighlighter(new Highlight(startMinutes, 0));
        mDailyLogChart.setRightHighlighter(new Highlight(endMinutes, 0));

        mDailyLogChart.setSelectedMarkerViewLeft(new SelectedMarkerView(getActivity(), R.layout.view_marker));
        mDailyLogChart.setSelectedMarkerViewRight(new SelectedMarkerView(getActivity(), R.layout.view_marker));

        // From here on, moving a highlighter refreshes the start and end labels through
        // mOnSelectionChanaged.
        mDailyLogChart.setOnSelectionChanaged(mOnSelectionChanaged);

        // Each label opens a time picker for its own highlighter.
        mEditTextStart.setOnClickListener(createEditTextClickListener(Highlighter.LEFT));
        mEditTextEnd.setOnClickListener(createEditTextClickListener(Highlighter.RIGHT));

        // Landscape is forced while editing; onDestroyView sets the orientation again on leaving.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Computed after onCreateView has loaded mDailyLog, which getEndTime needs.
        mEndTime = getEndTime();
    }

    /**
     * Fetch the list of co-drivers based on current user's vehicle id and daily log date.
     */
    private void fetchCoDriverList() {
        // Offline, only an alert is shown and the reassign layout keeps its layout default.
        if (NetworkUtils.isOnline(getActivity())) {
            Long currentUserId = RulesHolder.getInstance()
                    .getCurrentUserId();
            if (currentUserId != null) {
                try {
                    User user = DatabaseProvider.getInstance()
                            .getUserDao()
                            .queryForId(currentUserId);
                    if (user != null) {
                        Vehicle vehicle = user.getVehicle();
                        if (vehicle != null) {
                            // Progress is shown only once a request will really be queued; a
                            // missing user, vehicle or SQL error leaves it hidden.
                            showProgress();
                            // The request is keyed by the log's day and the current user's vehicle
                            // id.
                            NetworkProvider.getProvider()
                                    .enqueueCall(NetworkProvider.getProvider()
                                                    .getCoDriverService()
                                                    .getCoDriversList(mDailyLog.getDay(), vehicle.getId()),
                                            new ApiCallback<CoDriverResponse[]>() {
                                                @Override
                                                public void onSuccess(CoDriverResponse[] result) {
                                                    hideProgress();
                                                    mCoDriverList = result;
                                                    // The reassign row appears only when at least one
                                                    // co-driver is returned; null or empty results hide
                                                    // it.
                                                    if (mCoDriverList != null && mCoDriverList.length > 0) {
                                                        showCoDriverList();
                                                        mReassignBtnLyt.setVisibility(View.VISIBLE);
                                                    } else
                                                        mReassignBtnLyt.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onFailure(ApiError error) {
                                                    // Progress is hidden before the error is handled, so
                                                    // an error dialog is not covered by it.
                                                    hideProgress();
                                                    handleError(error);
                                                }
                                            });
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.error),
                    getString(R.string.network_unavailabel_message));
        }
    }

    /**
     * Init the CoDriver spinner
     */
    private void showCoDriverList() {
        // The spinner is looked up here, only after results arrive; onItemSelected sets mDriverId
        // once the adapter reports a selection.
        mSpinner = (Spinner) mView.findViewById(R.id.co_driver_list);
        mSpinner.setOnItemSelectedListener(this);
        // ArrayAdapter shows each CoDriverResponse through its toString.
        ArrayAdapter<CoDriverResponse> adapter =
                new ArrayAdapter<CoDriverResponse>(getActivity(), android.R.layout.simple_spinner_item, mCoDriverList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
    }

    /**
     * Opens a time picker preset to the chosen highlighter's time and applies the picked time back
     * to that highlighter.
     */
    private View.OnClickListener createEditTextClickListener(final Highlighter highlighter) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Highlight highlight =
                        Highlighter.LEFT == highlighter ? mDailyLogChart.getLeftHighlighter()
                                : mDailyLogChart.getRightHighlighter();

                // Index to minutes and then hours and minutes: a time of 510 minutes gives hours
                // 510 / 60 = 8 and minutes 510 - 480 = 30.
                int time = highlight.getXIndex() * DailyLogChart.STEP;
                int hours = time / MINS_IN_HOUR;
                new TimePickerFragment().createFragment(getActivity(), getContext(), createTimeSetListener(highlighter), hours,
                        time - hours * MINS_IN_HOUR);
            }
        };
    }

    /**
     * The listener gets the chart directly so it does not hold the fragment.
     */
    private MyOnTimeSetListener createTimeSetListener(final Highlighter highlighter) {
        return new MyOnTimeSetListener(highlighter, mDailyLogChart);
    }

    /**
     * Finds every editor view, fills it from the given entry and wires the checkbox rules; it must
     * run before anything reads mEditTextStart or the checkboxes.
     */
    private void initEditors(View view, DailyLogEntry item) {
        mEditTextStart = (TextView) view.findViewById(R.id.edit_start);
        mEditTextEnd = (TextView) view.findViewById(R.id.edit_end);
        mEditTextLocation = (CustomEditText) view.findViewById(R.id.edit_location);
        // Listener is added before the text is set, so setting the initial location also fires it,
        // which is why mChanged is reset below.
        mEditTextLocation.addTextChangedListener(textWatcher);
        mEditTextNotes = (CustomEditText) view.findViewById(R.id.edit_notes);
        mLayoutPersonalUse = (LinearLayout) view.findViewById(R.id.lyt_personal_use);
        mLayoutYardMoves = (LinearLayout) view.findViewById(R.id.lyt_yard_moves);
        mLayoutOilFieldWaiting = (LinearLayout) view.findViewById(R.id.lyt_oil_field_waiting);
        mLayoutNonDotTrip = (LinearLayout) view.findViewById(R.id.lyt_non_dot_trip);
        mChkPersonalUse = (CheckBox) view.findViewById(R.id.chk_personal_use);
        mChkYardMoves = (CheckBox) view.findViewById(R.id.chk_yard_moves);
        mChkNonDotTrip = (CheckBox) view.findViewById(R.id.chk_non_dot_trip);
        mChkOilFieldWaiting = (CheckBox) view.findViewById(R.id.chk_oil_field_waiting);
        mChkAGExemption = (CheckBox) view.findViewById(R.id.chk_ag_exemption);
        EditText distance = (EditText) view.findViewById(R.id.edit_distance);
        mLayoutAGExemption = (LinearLayout) view.findViewById(R.id.lyt_ag_exemption);

        // Stored start and end times are in minutes, unlike the chart's x indices.
        mEditTextStart.setText(DateFormatter.getFormattedTime(item.getStartTime().longValue()));
        mEditTextEnd.setText(DateFormatter.getFormattedTime(item.getSafeEndTime().longValue()));
        if (item.getLocation() != null) {
            mEditTextLocation.setText(item.getLocation());
            mChanged = false;
        }
        if (item.getNote() != null) {
            mEditTextNotes.setText(item.getNote());
        }
        // Distance is shown with Locale.US so the decimal separator is always a point.
        if (item.getDistance() != null) {
            distance.setText(String.format(Locale.US, "%f", item.getDistance()));
        }
        // Visibility is set from the stored state first; changing state later calls the same
        // helper.
        DailyLogChartHelper.changeVisibilityOfYardMovesAndPersonalUse(mCurrentState, getActivity(), mLayoutPersonalUse,
                mLayoutYardMoves, mLayoutOilFieldWaiting, mLayoutNonDotTrip, mLayoutAGExemption);
        // Checkboxes get their stored values before listeners are attached, so these calls do not
        // run the exclusion rules below.
        mChkPersonalUse.setChecked(mPersonalUser);
        mChkYardMoves.setChecked(mYardMoves);
        mChkOilFieldWaiting.setChecked(mOilFieldWaiting);
        mChkNonDotTrip.setChecked(mNonDotTrip);
        mChkAGExemption.setChecked(mAGExemption);

        // Yard moves and non-DOT trip exclude each other; unchecking the other box runs its own
        // listener, which clears its field as well.
        mChkYardMoves.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mYardMoves = isChecked;
                if (isChecked) {
                    mChkNonDotTrip.setChecked(false);
                }
            }
        });

        mChkNonDotTrip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNonDotTrip = isChecked;
                if (isChecked) {
                    mChkYardMoves.setChecked(false);
                }
            }
        });

        // Personal use excludes both oil field waiting and AG exemption.
        mChkPersonalUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPersonalUser = isChecked;
                if (isChecked) {
                    mChkOilFieldWaiting.setChecked(false);
                    mChkAGExemption.setChecked(false);
                }
            }
        });

        // Oil field waiting excludes personal use and AG exemption.
        mChkOilFieldWaiting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mOilFieldWaiting = isChecked;
                if (isChecked) {
                    mChkPersonalUse.setChecked(false);
                    mChkAGExemption.setChecked(false);
                }
            }
        });

        // AG exemption excludes personal use and oil field waiting, so at most one of the three
        // stays checked.
        mChkAGExemption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAGExemption = isChecked;
                if (isChecked) {
                    mChkPersonalUse.setChecked(false);
                    mChkOilFieldWaiting.setChecked(false);
                }
            }
        });
    }

    /**
     * Sets how many x values the chart has and paints them all off duty.
     */
    private void initChart(Calendar calendar) {
        // For today the chart stops at the current time: with a STEP of 5 and 10:00 being 600
        // minutes, it gets 600 / 5 = 120 values.
        if (RulesHolder.isToday(calendar)) {
            long currentTimeInMinutes = RulesHolder.getMinutes(RulesHolder.getInstance()
                    .getCalendar());
            int valuesNumber = (int) currentTimeInMinutes / DailyLogChart.STEP;
            mDailyLogChart.setData(valuesNumber);
            mDailyLogChart.createChartForParts(0, valuesNumber, DriverState.OffDuty, false);
        } else {
            // Any other day spans the full X_VALUES_NUMBER.
            mDailyLogChart.setData(DailyLogChart.X_VALUES_NUMBER);
            mDailyLogChart.createChartForParts(0, DailyLogChart.X_VALUES_NUMBER, DriverState.OffDuty, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.string.fragment_daily_logs_title);
    }

    /**
     * Builds the four state buttons as one switcher, with the current state's ordinal as the
     * initial selection.
     */
    private void setButtonClicklistener(View view) {
        View offDuty = view.findViewById(R.id.btn_off_duty);
        View sleeper = view.findViewById(R.id.btn_sleeper);
        View driving = view.findViewById(R.id.btn_driving);

        // Array order on duty, driving, sleeper, off duty must match the DriverState declaration
        // order, because indices map straight into DriverState.values().
        TextViewSwitcher.create(new View[] {
                view.findViewById(R.id.btn_on_duty), driving, sleeper, offDuty
        }, mCurrentState.ordinal(), mOnNewDriverStateSelected);
    }

    private void initDao() {
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance();
        mDailyLogDao = databaseProvider.getDailyLogDao();
        mDailyLogEntryDao = databaseProvider.getDailyLogEntryDao();
    }

    /**
     * Rewrites the log's entries so the selected span takes the chosen state and options, then
     * checks the day's constraints and saves the log; with isSync true it also syncs both the
     * pre-edit copy and the edited log.
     */
    public void updateDailyLogEntries(boolean isSync) {
        mDailyLogList = new ArrayList<>();
        try {
            // Selection bounds in minutes, from highlighter indices times STEP.
            int startTime = mDailyLogChart.getLeftHighlighter().getXIndex() * DailyLogChart.STEP;
            int endTime = mDailyLogChart.getRightHighlighter().getXIndex() * DailyLogChart.STEP;
            // The copy made next carries the "Original" notes; the refresh after it reloads
            // mDailyLog from the database and drops that in-memory change.
            mDailyLog.setNotes("Original");
            DailyLog dailyLog = new DailyLog(mDailyLog);
            if (isSync) {
                mDailyLogList.add(dailyLog);
            }

            // Refreshing brings in whatever notes the annotation dialog just stored and the
            // current entries used by the ELD check.
            DatabaseProvider.getInstance()
                    .getDailyLogDao()
                    .refresh(mDailyLog);
            //Prevent user from editing time interval that has eld data in it.
            if (hasEldData(startTime, endTime)) {
                // On this early return nothing is written and only the copy is in mDailyLogList.
                DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.eld_data_edit_info));
                return;
            }
            DriverState driverState = mDailyLogChart.chartTouchListener()
                    .getDriverState();
            // This entry is never saved; it only describes the edited span for reassignment.
            DailyLogEntry dailyLogEntry = new DailyLogEntry(mDailyLog);
            dailyLogEntry.setDriverStatus(driverState);
            dailyLogEntry.setMetadata(EditChartFragment.class.getSimpleName(), "updateDailyLogEntries", 511);
            dailyLogEntry.setStartTime((long) startTime);
            dailyLogEntry.setEndTime((long) endTime);
            dailyLogEntry.setNote(mEditTextNotes.getText()
                    .toString());
            dailyLogEntry.setLocation(mEditTextLocation.getText()
                    .toString());
            dailyLogEntry.setLocationEntryType(LocationEntryType.MANUALLY.toString());
            // Each option is kept only for its matching state: personal use, oil field waiting and
            // AG exemption for off duty, yard moves and non-DOT trip for on duty, adverse
            // conditions for driving.
            dailyLogEntry.setPersonalUse(driverState == DriverState.OffDuty && mPersonalUser);
            dailyLogEntry.setYardMoves(driverState == DriverState.OnDuty && mYardMoves);
            dailyLogEntry.setOilFieldWaiting(driverState == DriverState.OffDuty && mOilFieldWaiting);
            dailyLogEntry.setmNonDotTripEnabled(driverState == DriverState.OnDuty && mNonDotTrip);
            dailyLogEntry.setAdverseDrivingCondition(driverState == DriverState.Driving && mAdvCondition);
            dailyLogEntry.setAGExemption(driverState == DriverState.OffDuty && mAGExemption);

            // One slot per minute of the day, filled by the helper from the chart and the log
            // before the entries are split.
            DriverState[] states = new DriverState[DailyLogChart.MINUTES_IN_DAY];

            LinkedList<DailyLogEntry> entriesFromDBList = new LinkedList<>();
            LinkedList<DailyLogEntry> additionalEntriesList = new LinkedList<>();
            List<DailyLogEntry> entriesToAdd;
            List<DailyLogEntry> entriesToPreserve;

            // prepare data for saving
            states = DailyLogsHelper.fillStatesArray(states, mDailyLogChart, mDailyLog);

            // Splits the stored entries around the selected span; the result map carries the lists
            // under "entriesToPreserve" and "entriesToAdd".
            mProcessedEntriesList =
                    DailyLogChartHelper.processOldEntries(startTime, endTime, driverState, entriesFromDBList,
                            additionalEntriesList, mDailyLog, mEditTextLocation, mEditTextNotes, new HashMap<>(),
                            mChanged, mYardMoves, mPersonalUser, mOilFieldWaiting, mNonDotTrip, mAGExemption,
                            mVehicleCallback);

            // Fills the gaps left by the split, using the minute states, the previous end time and
            // the vehicle that processOldEntries reported.
            mProcessedEntriesList = DailyLogChartHelper.fillHolesInLog(states,
                    mProcessedEntriesList.get("entriesToPreserve"),
                    mProcessedEntriesList.get("entriesToAdd"), mDailyLog, mPersonalUser, mYardMoves, mOilFieldWaiting,
                    mNonDotTrip, mAGExemption, mEditTextLocation, mEditTextNotes, new HashMap<>(), mChanged, mEndTime,
                    mVehicleToPreserve);

            entriesToPreserve = mProcessedEntriesList.get("entriesToPreserve");
            entriesToAdd = mProcessedEntriesList.get("entriesToAdd");
            // New entries first, then copies of preserved ones; sorting below restores time order.
            List<DailyLogEntry> list = new ArrayList<>(entriesToAdd.size());
            list.addAll(entriesToAdd);
            // Keeps exactly one element, the span entry, whether the list already exists or not.
            if (reassignedLogEntry != null) {
                reassignedLogEntry.clear();
                reassignedLogEntry.add(dailyLogEntry);
            } else {
                reassignedLogEntry = new ArrayList<>();
                reassignedLogEntry.add(dailyLogEntry);
            }
            // Preserved entries are copied with their safe end time written as a concrete end
            // time.
            for (DailyLogEntry entry : entriesToPreserve) {
                DailyLogEntry entryToPreserve = entry.copy();
                entryToPreserve.setEndTime(entry.getSafeEndTime());
                list.add(entryToPreserve);
            }

            Collections.sort(list);

            // Old entries are deleted before the new list is saved, so the log never holds both
            // sets; a failure between the two leaves it with none.
            DailyLogsHelper.deleteOldDailyLogEntries(mDailyLog.getEntries(), mDailyLogEntryDao);
            DailyLogsHelper.saveNewDailyLogEntries(list, mDailyLogEntryDao);
            mDailyLogDao.refresh(mDailyLog);

            // Constraints run to the end of the day, or to the current minute for today.
            Number time = DailyLogChart.MINUTES_IN_DAY;
            if (RulesHolder.isToday(mDailyLog.getDay())) {
                time = (int) RulesHolder.getMinutes(RulesHolder.getInstance()
                        .getCalendar());
            }
            // The helper uses the refreshed log, which now holds the saved entries.
            DailyLogsHelper.checkConstraintsForEntries(mDailyLog, time.longValue());
            mDailyLog.invalidate();
            mDailyLogDao.update(mDailyLog);
            mDailyLogList.add(mDailyLog);
            // mDailyLogList then holds the pre-edit copy followed by the edited log, in that
            // order.
            if (isSync) {
                SyncDataUtils.syncHistory(getContext(), mDailyLogList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String msg) {
        DialogHelper.showAlert(getActivity(), getString(R.string.info), msg);
    }

    /**
     * Sorts a copy of the entries and returns the end of the last one, or 0 when there is no log
     * or no entries.
     */
    private long getEndTime() {
        if (mDailyLog == null || mDailyLog.getEntries()
                .isEmpty()) {
            return 0;
        }
        LinkedList<DailyLogEntry> dailyLogEntriesList = new LinkedList<>(mDailyLog.getEntries());
        Collections.sort(dailyLogEntriesList);
        return dailyLogEntriesList.getLast()
                .getEndTime();
    }

    /**
     * True when any entry from the ELD overlaps the span; spans that only touch an entry's edge do
     * not count.
     */
    private boolean hasEldData(int startTime, int endTime) {
        LinkedList<DailyLogEntry> dailyLogEntries = new LinkedList<>(mDailyLog.getEntries());
        DailyLogEntry entry;
        for (int i = 0; i < dailyLogEntries.size(); i++) {
            entry = dailyLogEntries.get(i);
            // Three overlap cases: the start falls inside the entry, the end falls inside it, or
            // the span covers it. With an entry of 60 to 120, a span of 30 to 90 overlaps through
            // its end, while 120 to 180 only touches and passes.
            if (startTime >= entry.getStartTime() && startTime < entry.getEndTime() ||
                    endTime > entry.getStartTime() && endTime <= entry.getEndTime() ||
                    startTime < entry.getStartTime() && endTime > entry.getEndTime()) {
                if (entry.getFromEld()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the sorted entries contiguous from minute 0 and caps them at endTime; for entries 0-50
     * and 60-100 with endTime 90, the second becomes 50-90.
     */
    private void checkConstraintsForEntries(DailyLog dailyLog, long endTime) throws SQLException {
        ArrayList<DailyLogEntry> daylylogEntries = new ArrayList<>(dailyLog.getEntries());
        Collections.sort(daylylogEntries);
        boolean shouldBeUpdated;
        long prevEnd = 0;
        for (DailyLogEntry entry : daylylogEntries) {
            shouldBeUpdated = false;
            // Each start is pulled to the previous end, closing gaps and overlaps alike.
            if (entry.getStartTime() != prevEnd) {
                entry.setStartTime(prevEnd);
                shouldBeUpdated = true;
            }
            // An entry ending before the new start is collapsed to zero length at that point.
            if (entry.getEndTime() < prevEnd) {
                entry.setEndTime(prevEnd);
                shouldBeUpdated = true;
            }
            if (entry.getEndTime() > endTime) {
                entry.setEndTime(endTime);
                shouldBeUpdated = true;
            }

            prevEnd = entry.getEndTime();

            // The location type is changed in memory; it is written only when a time adjustment
            // also sets shouldBeUpdated.
            if (mChanged) {
                entry.setLocationEntryType(LocationEntryType.MANUALLY.toString());
            }
            if (shouldBeUpdated) {
                DatabaseProvider.getInstance()
                        .getDailyLogEntryDao()
                        .update(entry);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dismisses the tracked alert so only one validation alert is kept; dismiss errors are ignored
     * and leave the reference set.
     */
    private void hideDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every menu item runs the same save flow; the item itself is not inspected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Location must reach the minimum length from resources, checked before the notes rule.
        if (isValidLocation(mEditTextLocation)) {
            // Notes need at least four characters once trimmed.
            if (mEditTextNotes.getText().toString().trim().length() < 4) {
                hideDialog();
                currentDialog = DialogHelper.showAlert(getActivity(),
                        getString(R.string.fragment_note_dialog_error_no_note_info),
                        getString(R.string.fragment_inspection_dialog_error_no_note_message));
                return true;
            }
            // Edits flagged as AOBRD need the popup's confirmation before the annotation dialog; a
            // refusal ends the flow without saving.
            if (mDailyLogEntries[highlightStateIndex].getmIsAOBRDEdit()) {
                AOBRDEditPopUpDialog aobrdEditPopUpDialog = new AOBRDEditPopUpDialog();
                aobrdEditPopUpDialog.setOnLogin(new AOBRDEditPopUpDialog.OnLogin() {
                    @Override
                    public void confirm(boolean aobrdEdit) {
                        if (aobrdEdit) {
                            showAnnotationDialog();
                        }
                    }
                });
                aobrdEditPopUpDialog.show(getActivity().getFragmentManager(), "");
            } else {
                showAnnotationDialog();
            }
        } else {
            hideDialog();
            currentDialog = DialogHelper.showAlert(getActivity(),
                    getString(R.string.invalid_location_error_title),
                    getString(R.string.invalid_location_error_message));
            return true;
        }
        return true;
    }

    /**
     * Display annotation dialog.
     */
    private void showAnnotationDialog() {
        // Asks for an annotation, then saves the edit; the order of checks inside confirm decides
        // what is stored when a check fails.
        DailyLogEditAnnotationDialog editAnnotationDialog = new DailyLogEditAnnotationDialog();
        editAnnotationDialog.setOnAnnotation(new DailyLogEditAnnotationDialog.OnAnnotation() {
            @Override
            public void confirm(String annotation) {
                try {
                    // Refreshed first so the ELD check sees the entries now stored.
                    DatabaseProvider.getInstance()
                            .getDailyLogDao()
                            .refresh(mDailyLog);
                    if (hasEldDataInSelection()) {
                        return;
                    }
                    // The annotation is stored before the zero-length check, so it stays on the
                    // log even if that check stops the save.
                    mDailyLog.setNotes(annotation);
                    DatabaseProvider.getInstance()
                            .getDailyLogDao()
                            .update(mDailyLog);
                    if (isInvalidTime()) {
                        return;
                    }
                    // Saves and syncs, then leaves the editor; the fragment is removed even when
                    // updateDailyLogEntries returns early or logs an SQL error.
                    updateDailyLogEntries(true);
                    removeFragmentFromBackStack(EditChartFragment.this);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        // Skips showing the dialog when the fragment is no longer attached to its activity.
        if (isAdded()) {
            editAnnotationDialog.show(getActivity().getSupportFragmentManager(), DailyLogsExpandableAdapter.class.getName());
        }
    }

    /**
     * True only for a non-null text whose trimmed length reaches log_location_minLength; the
     * parameter shadows the field of the same name.
     */
    private boolean isValidLocation(EditText mEditTextLocation) {
        if (mEditTextLocation.getText() == null) {
            return false;
        }
        boolean validLocation = false;
        String debugStr = mEditTextLocation.getText()
                .toString()
                .trim();
        int logLocationMinLength = getResources().getInteger(R.integer.log_location_minLength);
        if (debugStr.length() >= logLocationMinLength) {
            validLocation = true;
        }
        return validLocation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Phones stay landscape after leaving; other devices go back to the user's
            // orientation.
            if (getResources().getBoolean(R.bool.is_mobile)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
    }

    /**
     * Menu is disabled while this fragment is started and enabled again in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reassign_btn: {
                // A zero-length span is refused before any data is touched.
                if (isInvalidTime()) {
                    return;
                }
                reAssignToCoDriver();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Check if the selected time interval has zero duration and show a message if so.
     *
     * @return True if the interval is empty, false otherwise.
     */
    private boolean isInvalidTime() {
        // Equal indices mean start equals end in minutes, so the span has no duration.
        int startTime = mDailyLogChart.getLeftHighlighter().getXIndex() * DailyLogChart.STEP;
        int endTime = mDailyLogChart.getRightHighlighter().getXIndex() * DailyLogChart.STEP;
        if (startTime == endTime) {
            showDialog(getString(R.string.zero_min_duration_info_msg));
            return true;
        }
        return false;
    }

    /**
     * Shows the ELD info alert when the selected interval overlaps ELD data.
     */
    private boolean hasEldDataInSelection() {
        // Same span arithmetic as isInvalidTime, followed by the overlap test of hasEldData.
        int startTime = mDailyLogChart.getLeftHighlighter().getXIndex() * DailyLogChart.STEP;
        int endTime = mDailyLogChart.getRightHighlighter().getXIndex() * DailyLogChart.STEP;
        if (hasEldData(startTime, endTime)) {
            DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.eld_data_edit_info));
            return true;
        }
        return false;
    }

    /**
     * Make network call to assign the chart to corresponding selected co-driver.
     */
    private void reAssignToCoDriver() {
        // Tracks whether the request was queued; otherwise the finally block hides progress,
        // covering the early return and SQL errors.
        boolean queued = false;
        try {
            try {
                // Rejects spans over ELD data before the local rewrite below, which repeats the
                // same check.
                if (hasEldDataInSelection()) {
                    return;
                }
                //Get previous log and update the existing logs
                updateDailyLogEntries(false);
                // Re-read so the request carries the entries just saved by updateDailyLogEntries.
                mDailyLog = mDailyLogDao.queryForId(dailylogId);
                // Time zone and cycle type come from the last values kept in preferences.
                PreferencesHelper sp = new PreferencesHelper(getActivity());
                com.syrabex.gorillatrack.model.network.DailyLog logData =
                        com.syrabex.gorillatrack.model.network.DailyLog.createFromDB(mDailyLog,
                                sp.getLastTimeZone(), sp.getLastCycleType());
                // The request starts as pending with empty co-driver names; only the driver id,
                // log and entries carry data.
                AssignLogRequest assignLogRequest = new AssignLogRequest();
                assignLogRequest.setDriverId(sp.getDriverId());
                assignLogRequest.setLog(logData);
                assignLogRequest.setStatus("PENDING");
                assignLogRequest.setCodriverFirstName("");
                assignLogRequest.setCodriverLastName("");
                // Sized from reassignedLogEntry, which updateDailyLogEntries left with one entry.
                com.syrabex.gorillatrack.model.network.DailyLogEntry[] entries =
                        new com.syrabex.gorillatrack.model.network.DailyLogEntry[reassignedLogEntry.size()];
                int i = 0;
                for (DailyLogEntry entry : reassignedLogEntry) {
                    entries[i] = com.syrabex.gorillatrack.model.network.DailyLogEntry.createFromDB(entry);
                    // Each sent entry is stamped with the co-driver chosen in the spinner.
                    entries[i].setDriverId(mDriverId);
                    i++;
                }
                assignLogRequest.setDailyLogEntries(entries);
                showProgress();

                // Callbacks run later, so the local changes above are already saved whatever the
                // server answers.
                NetworkProvider.getProvider()
                        .enqueueCall(NetworkProvider.getProvider()
                                .getCoDriverService()
                                .assignLogToCoDriver(assignLogRequest), new ApiCallback<AssignLogResponse>() {
                            @Override
                            public void onSuccess(AssignLogResponse assignLogResponse) {
                                // Only a non-null response applies the local changes and hides
                                // progress.
                                if (assignLogResponse != null) {
                                    //Update changes in DB as successfully re-assigned.
                                    updateReassignedDailyLogEntries(reassignedLogEntry);
                                    // The sync list is rebuilt with only the freshly read log,
                                    // replacing what updateDailyLogEntries put there.
                                    mDailyLogList.clear();
                                    try {
                                        DailyLog reassignedLog = mDailyLogDao.queryForId(dailylogId);
                                        mDailyLogList.add(reassignedLog);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Syncs the log after its reassigned entries were set off
                                        // duty.
                                        SyncDataUtils.syncHistory(getContext(), mDailyLogList);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    // Returns to the daily logs list once the user dismisses the
                                    // alert.
                                    DialogHelper.showAlert(getActivity(),
                                            getContext().getString(R.string.Codriver_status_message),
                                            getContext().getString(R.string.codriver_log_assigned_succesfully_message),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    startFragment(DailyLogsFragment.getDailyLogsFragment());
                                                }
                                            });
                                    hideProgress();
                                }
                            }

                            @Override
                            public void onFailure(ApiError error) {
                                if (error != null) {
                                    // A conflict response only shows a toast; other errors go to
                                    // handleError, and a null error just hides progress.
                                    if (error.getResponseCode() == HttpsURLConnection.HTTP_CONFLICT) {
                                        Toast.makeText(getActivity(), R.string.conflict_error_message, Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        handleError(error);
                                    }
                                }
                                hideProgress();
                            }
                        });
                queued = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            if (!queued) {
                hideProgress();
            }
        }
    }

    /**
     * Sets to off duty every stored entry whose start and end equal the first given entry's; for a
     * reassigned span of 480 to 600, only an entry with exactly 480 and 600 changes.
     */
    private void updateReassignedDailyLogEntries(List<DailyLogEntry> newEntries) {
        DailyLog dailyLog = null;
        try {
            // On an SQL error dailyLog stays null and the next line throws.
            dailyLog = mDailyLogDao.queryForId(dailylogId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Collection<DailyLogEntry> entries = dailyLog.getEntries();
        for (DailyLogEntry entry : entries) {
            // Matching is by exact start and end minutes, not by entry identity.
            if (entry.getStartTime().longValue() == newEntries.get(0)
                    .getStartTime().longValue() && entry.getEndTime().longValue() == newEntries.get(0)
                    .getEndTime().longValue()) {
                entry.setDriverStatus(DriverState.OffDuty);
                try {
                    entry.setMetadata(EditChartFragment.class.getSimpleName(), "updateReassignedDailyLogEntries", 904);
                    mDailyLogEntryDao.createOrUpdate(entry);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps mDriverId in step with the spinner; positions map directly into mCoDriverList.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mCoDriverList != null && mCoDriverList.length > 0) {
            mDriverId = mCoDriverList[position].getId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public int getMenuId() {
        return R.id.menu_daily_logs;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_daily_log_edit_title;
    }

    /**
     * Names which highlighter a time picker or label controls.
     */
    enum Highlighter { LEFT, RIGHT }

    /**
     * Applies a picked time to one highlighter and pushes the other one aside if they would cross.
     */
    private static class MyOnTimeSetListener implements TimePickerFragment.OnTimeSetListener {
        private final Highlighter mHighlighter;
        private final DailyLogChart mDailyLogChart;

        public MyOnTimeSetListener(Highlighter highlighter, DailyLogChart dailyLogChart) {
            this.mHighlighter = highlighter;
            this.mDailyLogChart = dailyLogChart;
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minutes) {
            // Despite its name this is an x index: with a STEP of 5, 08:30 gives (480 + 30) / 5 =
            // 102.
            int timeInMinutes = ((hour * MINS_IN_HOUR) + minutes) / DailyLogChart.STEP;

            // Times at index 0, at or past the day's end or at or past the chart's maximum are
            // ignored, so midnight and times after the chart's end change nothing.
            if (timeInMinutes < DailyLogChart.MINUTES_IN_DAY &&
                    timeInMinutes > 0 && timeInMinutes < mDailyLogChart.getMax()) {
                // Keeps the data set index of the current right highlighter.
                Highlight highlight =
                        new Highlight(timeInMinutes, mDailyLogChart.getRightHighlighter()
                                .getDataSetIndex());
                // Moving the right edge before the left edge moves the left edge to one index
                // before it.
                if (Highlighter.RIGHT == mHighlighter) {
                    mDailyLogChart.setRightHighlighter(highlight);
                    if (mDailyLogChart.getLeftHighlighter()
                                .getXIndex() > timeInMinutes) {
                        // For a left edge at 110 and a new right edge at 102, the left edge
                        // becomes 101.
                        highlight = new Highlight(--timeInMinutes, mDailyLogChart.getLeftHighlighter()
                                .getDataSetIndex());
                        mDailyLogChart.setLeftHighlighter(highlight);
                    }
                } else {
                    mDailyLogChart.setLeftHighlighter(highlight);
                    if (mDailyLogChart.getRightHighlighter()
                                .getXIndex() < timeInMinutes) {
                        // For a right edge at 90 and a new left edge at 102, the right edge
                        // becomes 103.
                        highlight = new Highlight(++timeInMinutes, mDailyLogChart.getRightHighlighter()
                                .getDataSetIndex());
                        mDailyLogChart.setRightHighlighter(highlight);
                    }
                }

                // The data set is updated, the chart redrawn and listeners told, so the labels
                // follow the new position.
                mDailyLogChart.updateDatSet();
                mDailyLogChart.invalidate();
                mDailyLogChart.notifySelectionChanged();
            }
        }
    }

    /**
     * Lets the entry helpers report which vehicle the edited log should keep.
     */
    public interface VehicleToPreserveCallback {
        void onVehicleToPreserve(Long vehicleId);
    }
}
