/*
 * Edits the header details of one stored daily log. The log is loaded by the id passed to create,
 * setValues fills the editors from it, and a menu action writes the edited text back. Saving adds
 * a before-and-after pair to a list that goes to SyncDataUtils.syncHistory after the database
 * update. The trailer button opens a dialog whose result arrives in onClick and is stored at once,
 * apart from the menu save. The view setup, trailer button and save do nothing with the log when
 * mDailyLog is null, which happens when loading fails or finds no row.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.network.DailyLogHistory;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CustomEditText;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the dialog callback so the add-trailer dialog can hand its text back to onClick.
 */
public class EditInfoFragment extends ContentFragment implements DialogHelper.onPostiveButtonClick {

    /**
     * Bundle key under which create stores the log id and onCreate reads it back.
     */
    private static final String DAILY_LOG_INDEX = "DAILY_LOG_INDEX";

    private EditText mDistance;
    private EditText mMain;
    private EditText mVehicles;
    private EditText mTrailers;
    private EditText mTerminal;
    private EditText mDriver;
    private EditText mCarrier;
    private CustomEditText mFrom;
    private CustomEditText mTo;
    private CustomEditText mNotes;
    private CustomEditText mShipDocs;
    private TextView mCoDriverFirstName;
    private EditText mCoDriverLastName;
    private ImageButton mEditTrailerBtn;
    private Dao<DailyLog, Long> mDailyLogDao;
    /**
     * Null when the lookup found no row or threw.
     */
    private DailyLog mDailyLog;
    private AlertDialog currentDialog = null;
    private List<DailyLogHistory> dailyLogHistories;
    /**
     * Rebuilt on every save and handed to the history sync.
     */
    private List<DailyLog> mDailyLogList;

    StringBuilder mAllTrailers = new StringBuilder();

    /**
     * The id goes into the arguments bundle, which Android keeps when it recreates the fragment,
     * so onCreate reloads the same row.
     */
    public static EditInfoFragment create(long dailyLogIndex) {
        Bundle args = new Bundle();
        args.putLong(DAILY_LOG_INDEX, dailyLogIndex);

        EditInfoFragment fragment = new EditInfoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long dailyLogIndex = getArguments().getLong(DAILY_LOG_INDEX);
        mDailyLogDao = DatabaseProvider.getInstance().getDailyLogDao();
        try {
            // ORMLite returns null when no row has this id. On SQLException the field also stays
            // null.
            mDailyLog = mDailyLogDao.queryForId(dailyLogIndex);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_info, container, false);
        initEditors(view);
        setTrailerClick();

        setHasOptionsMenu(true);
        // With no log the editors stay empty.
        if (mDailyLog != null) {
            setValues();
        }

        return view;
    }

    private void initEditors(View view) {
        mDistance = (EditText) view.findViewById(R.id.edit_distance);
        mTerminal = (EditText) view.findViewById(R.id.edit_terminal);
        mFrom = (CustomEditText) view.findViewById(R.id.edit_from);
        mTo = (CustomEditText) view.findViewById(R.id.edit_to);
        mMain = (EditText) view.findViewById(R.id.edit_main);
        mNotes = view.findViewById(R.id.edit_notes);
        mCoDriverFirstName = view.findViewById(R.id.edit_codriver_first_name);
        // The co-driver name is shown read-only, but saveInputData still copies it back to the
        // log.
        mCoDriverFirstName.setEnabled(false);
        mDriver = view.findViewById(R.id.edit_driver);
        mCarrier = view.findViewById(R.id.edit_carrier);
        mVehicles = view.findViewById(R.id.edit_vehicles);
        mTrailers = view.findViewById(R.id.edit_trailers);
        mShipDocs = view.findViewById(R.id.edit_ship_docs);
        mEditTrailerBtn = view.findViewById(R.id.add_btn);
    }

    private void setTrailerClick() {
        mEditTrailerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trailers cannot be added in the non-vehicle state, so the warning is shown and
                // the dialog is never opened.
                if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
                    DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.non_vehicle_add_trailer_warning));
                    return;
                }
                if (mDailyLog == null) {
                    return;
                }
                // Passes the log's current additional-trailer text and this fragment as listener;
                // the confirmed text comes back through onClick.
                DialogHelper.showAddTrailerDialog(getActivity(), getString(R.string.add_trailer_txt_hint),
                        getString(R.string.add_trailer_title), mDailyLog.getmAdditionalTrailers(), EditInfoFragment.this);
            }
        });
    }

    private String getStringFromEditText(EditText text) {
        return text.getText().toString();
    }

    private double getDoubleFromEditText(EditText text) {
        return Double.parseDouble(text.getText().toString());
    }

    private void saveInputData() {
        if (mDailyLog == null) {
            return;
        }

        // A fresh list per save, so the sync gets exactly two entries: the pre-edit copy, then the
        // edited log.
        mDailyLogList = new ArrayList<>();

        // Snapshot of the log before editing, marked as the original for history sync
        mDailyLog.setNotes("Original");
        // The label is set before copying so the copy carries it; the notes editor's text later
        // replaces it on the live log only.
        DailyLog copy = new DailyLog(mDailyLog);
        mDailyLogList.add(copy);

        mDailyLog.setFromLocation(getStringFromEditText(mFrom));
        mDailyLog.setToLocation(getStringFromEditText(mTo));
        mDailyLog.setMainOffice(getStringFromEditText(mMain));
        mDailyLog.setCoDriverFirstName(mCoDriverFirstName.getText().toString());
        mDailyLog.setShippingDocs(getStringFromEditText(mShipDocs));
        mDailyLog.setDriverName(getStringFromEditText(mDriver));
        mDailyLog.setVehicleName(getStringFromEditText(mVehicles));
        mDailyLog.setCarrierName(getStringFromEditText(mCarrier));
        mDailyLog.setNotes(getStringFromEditText(mNotes));

        // The live object itself is added, so this entry also reflects the update and refresh
        // below.
        mDailyLogList.add(mDailyLog);

        try {

            mDailyLog.invalidate();
            // update writes the row by id, and refresh reloads it so the in-memory log matches
            // what the database now holds.
            mDailyLogDao.update(mDailyLog);
            mDailyLogDao.refresh(mDailyLog);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The sync has its own try, so it still runs after a failed update, and a sync failure is
        // only logged.
        try {
            SyncDataUtils.syncHistory(getContext(), mDailyLogList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void hideDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item triggers this check. The note must have at least four characters after
        // trimming: "ab  " trims to "ab", length 2, so the alert shows and nothing is saved.
        if (mNotes.getText().toString().trim().length() < 4) {
            // Dismisses any earlier alert before the field takes the new one, so only one is open.
            hideDialog();
            currentDialog = DialogHelper.showAlert(
                    getActivity(),
                    getString(R.string.fragment_note_dialog_error_no_note_info),
                    getString(R.string.fragment_inspection_dialog_error_no_note_message));
            return true;
        }
        // Saves first, then returns to the daily logs list.
        saveInputData();
        startFragment(DailyLogsFragment.getDailyLogsFragment());
        return true;
    }

    private void setValues() {
        mFrom.setText(mDailyLog.getFromLocation());
        mTo.setText(mDailyLog.getToLocation());
        mMain.setText(mDailyLog.getMainOffice());
        // A null or empty terminal falls back to the main office text.
        if (mDailyLog.getTerminal() != null && !mDailyLog.getTerminal().isEmpty()) {
            mTerminal.setText(mDailyLog.getTerminal());
        } else {
            mTerminal.setText(mDailyLog.getMainOffice());
        }
        // An empty co-driver name becomes null, which leaves the field blank.
        mCoDriverFirstName.setText(TextUtils.isEmpty(mDailyLog.getCoDriverFirstName()) ? null : mDailyLog.getCoDriverFirstName());
        mShipDocs.setText(mDailyLog.getShippingDocs());
        mDriver.setText(mDailyLog.getDriverName());
        // The vehicles list wins when present and not empty; otherwise the single vehicle name is
        // shown.
        mVehicles.setText(mDailyLog.getmVehiclesList() != null && !mDailyLog.getmVehiclesList().isEmpty() ? mDailyLog.getmVehiclesList() : mDailyLog.getVehicleName());
        // The combined trailer text from RulesHolder is preferred; the log's trailer name is the
        // fallback when it is null or empty.
        String string = RulesHolder.getInstance().getAllTrailers(mDailyLog);
        if (string != null && !string.isEmpty()) {
            mTrailers.setText(string);
        } else {
            mTrailers.setText(mDailyLog.getTrailerName());
        }
        mCarrier.setText(mDailyLog.getCarrierName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passes false while the screen is started; onStop passes true again.
        setMenuEnabled(false);
        if (mDailyLog != null) {
            Calendar calendar = DateFormatter.getDateFromDateStr(mDailyLog.getDay());
            if (getActivity() != null) {
                // Title is the weekday, a comma, then the formatted date of the log's day string.
                getActivity().setTitle(DateFormatter.getDayOfWeek(calendar, getActivity()) + ", " + DateFormatter.getFormattedDate(calendar, getActivity()));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    @Override
    public int getTitle() {
        return R.string.fragment_daily_logs_title;
    }

    @Override
    public void onClick(String string) {
        updateLogWithTrailers(string);
        mTrailers.setText(RulesHolder.getInstance().
                getAllTrailers(mDailyLog));
    }

    private void updateLogWithTrailers(String string) {
        // Replaces the whole additional-trailer text and writes it to the database at once, apart
        // from the menu save. It is reached only through the button, which has already checked
        // that the log is not null.
        mDailyLog.setmAdditionalTrailers(string);
        try {
            mDailyLogDao.update(mDailyLog);
            mDailyLogDao.refresh(mDailyLog);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
