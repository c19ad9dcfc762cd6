/*
 * Shows hours-of-service figures for the current cycle from a RulesFullResult: one row per past
 * day, cycle totals of time and distance, today's worked time and distance, and the time left
 * today and tomorrow. The result first comes from the arguments bundle in onCreate and is replaced
 * whenever AlertsService broadcasts a new one while the fragment is started. The receiver is
 * registered in onStart and unregistered in onStop. onCreateView reads the distance unit, binds
 * views in initUi and fills them in updateUI, which rebuilds the per-day list on every call.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.HosFragmentHelper;
import com.syrabex.gorillatracks.services.DistanceHelper;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.AlertsService;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HOSFragment extends ContentFragment {

    private static final String KEY = "key";

    private RulesFullResult mFullResult;
    private TextView mTxtAvailableToday;
    private TextView mTxtAvailableTomorrow;
    private LinearLayout mLytWorkedMilesToday;
    private LinearLayout mLytAvailableTomorrow;

    private TextView mTxtWorkedHoursToday;
    private TextView mTxtWorkedMilesToday;

    private TextView mTxtTotalHours;
    private TextView mTxtTotalMiles;
    private TextView mTxtDistanceLabel;
    private View mView;
    private DistanceUnit mDistanceUnit;

    /**
     * Runs on each broadcast received between onStart and onStop. A broadcast without a result is
     * ignored, and the UI is redrawn only once the view exists and the fragment is attached;
     * otherwise the stored result is used the next time onCreateView runs.
     */
    private BroadcastReceiver mStateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RulesFullResult full = AlertsService.getResult(intent);

            if (full != null) {
                mFullResult = full;

                if (getActivity() != null && mView != null) {
                    updateUI();
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        setMenuEnabled(true);

        // Unregistering here pairs with the registration in onStart, so broadcasts stop reaching a
        // stopped fragment.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mStateUpdateReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setMenuEnabled(false);

        if (getActivity() != null) {
            AlertsService.registerReceiver(getActivity(), mStateUpdateReceiver);
        }
    }

    public static HOSFragment create(RulesFullResult rulesFullResult) {
        HOSFragment fragment = new HOSFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY, rulesFullResult);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean onBackPress(boolean byHardButton) {
        startFragment(DrivingFragment.getDashboard());

        return true;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_hos_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // This is only the initial result; later broadcasts may replace it.
        mFullResult = args.getParcelable(KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lf = LayoutInflater.from(getActivity());
        mView = lf.inflate(HosFragmentHelper.getLayoutId(), container, false);
        // The unit must be read before initUi and updateUI, which pick the distance label and
        // convert distances with it.
        mDistanceUnit = new PreferencesHelper(getContext()).getDistanceUnit();
        initUi();
        updateUI();

        // For the Mexico cycle, the two layouts found at the end of initUi are hidden; updateUI
        // still sets the text inside them.
        if (RulesHolder.getInstance().getCycleType() == CycleRule.MEXICO) {
            mLytWorkedMilesToday.setVisibility(View.GONE);
            mLytAvailableTomorrow.setVisibility(View.GONE);
        }

        return mView;
    }

    private void initUi() {
        mTxtTotalMiles = (TextView) mView.findViewById(R.id.txt_total_miles);
        mTxtTotalHours = (TextView) mView.findViewById(R.id.txt_total_hours);
        mTxtAvailableToday = (TextView) mView.findViewById(R.id.txt_available_today);
        mTxtWorkedHoursToday = (TextView) mView.findViewById(R.id.txt_worked_today_hours);
        mTxtWorkedMilesToday = (TextView) mView.findViewById(R.id.txt_worked_today_miles);
        mTxtAvailableTomorrow = (TextView) mView.findViewById(R.id.txt_available_tomorrow);
        mTxtDistanceLabel = (TextView) mView.findViewById(R.id.txt_distanceLabel);

        // Any unit other than KM gets the miles label.
        switch (mDistanceUnit) {
            case KM:
                mTxtDistanceLabel.setText(R.string.hos_label_km);
                break;
            default:
                mTxtDistanceLabel.setText(R.string.hos_label_miles);
                break;
        }

        mLytWorkedMilesToday = (LinearLayout) mView.findViewById(R.id.lyt_available_today);
        mLytAvailableTomorrow = (LinearLayout) mView.findViewById(R.id.lyt_available_tomorrow);
    }

    private void updateUI() {
        // Removing all rows first lets updateUI run again on each broadcast without duplicating
        // the per-day list.
        LinearLayout lytByDay = (LinearLayout) mView.findViewById(R.id.lyt_by_day);
        lytByDay.removeAllViews();

        // Distances are summed in miles and converted to the display unit only when shown, and
        // minutes are summed as ints.
        double allMilesBalance = 0;
        int allTimeBalance = 0;
        double todayMiles = 0;
        int todayMinutes = 0;

        // Each cycle entry maps a day string to worked minutes, and rows appear in the map's
        // iteration order.
        for (Map.Entry<String, Integer> stringIntegerEntry : mFullResult.getCycleData().entrySet()) {
            String dateStr = stringIntegerEntry.getKey();

            // Past days get a row and count toward the totals, while today gets no row but is
            // added both to the totals and to the today fields. For example, 300 minutes yesterday
            // and 120 today give a total of 420 minutes, one row, and 120 minutes worked today.
            if (!RulesHolder.isToday(dateStr)) {
                double miles = HosFragmentHelper.extractMilesFromLog(dateStr);

                allMilesBalance += miles;

                LayoutInflater lf = LayoutInflater.from(getActivity());
                View root = lf.inflate(R.layout.menuitem_hos, lytByDay, false);

                Calendar date = DateFormatter.getDateFromDateStr(dateStr);
                String day = DateFormatter.getDayOfWeek(date, getActivity());
                String milesTxt = HosFragmentHelper.formatMiles(getDistanceBasedOnUnit(miles));
                String timeTxt = DateFormatter.convertMinutesToTimeString(stringIntegerEntry.getValue());

                TextView txtDay = (TextView) root.findViewById(R.id.txt_day);
                TextView txtMiles = (TextView) root.findViewById(R.id.txt_length_miles);
                TextView txtTime = (TextView) root.findViewById(R.id.txt_length_time);

                txtDay.setText(day);
                txtMiles.setText(milesTxt);
                txtTime.setText(timeTxt);

                allTimeBalance += stringIntegerEntry.getValue();

                lytByDay.addView(root);
            } else {
                todayMiles = HosFragmentHelper.extractMilesFromLog(dateStr);
                todayMinutes = stringIntegerEntry.getValue();
                allMilesBalance += todayMiles;
                allTimeBalance += todayMinutes;
            }
        }

        mTxtTotalMiles.setText(HosFragmentHelper.formatMiles(getDistanceBasedOnUnit(allMilesBalance)));
        mTxtTotalHours.setText(DateFormatter.convertMinutesToTimeString(allTimeBalance));

        mTxtAvailableToday.setText(DateFormatter.convertMinutesToTimeString(mFullResult.getCycleLeftForToday()));
        // If no entry is today, todayMinutes and todayMiles stay 0 and the today fields show zero.
        mTxtWorkedHoursToday.setText(DateFormatter.convertMinutesToTimeString(todayMinutes));
        mTxtWorkedMilesToday.setText(HosFragmentHelper.formatMiles(getDistanceBasedOnUnit(todayMiles)));

        mTxtAvailableTomorrow.setText(DateFormatter.convertMinutesToTimeString(mFullResult.getCycleLeftForTomorrow()));
    }

    /**
     * Locale.US keeps the decimal separator a dot on any device locale, e.g. 12.5 becomes "12.50".
     */
    private String formatMiles(double miles) {
        return String.format(Locale.US, "%.2f", miles);
    }

    /**
     * Sums one day's distance over logs whose pending flag is not true. A synced log, one with an
     * external id, uses the distance stored from the server, and an unsynced log is measured
     * locally. A SQL error is printed and the method returns 0.
     */
    private double extractMilesFromLog(String day) {
        double miles = 0;

        try {
            List<DailyLog> dailyLogs = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                    .where().ne("pending", true).and().eq("day", day).query();

            if (dailyLogs != null && dailyLogs.size() > 0) {
                for (DailyLog log : dailyLogs) {
                    if (log.getExternalId() != null) {    //synced log: distance is counted on server
                        miles += log.getDistance();
                    } else {                                //before first sync distance is counted locally
                        miles += DistanceHelper.getDistance(log);
                    }
                }
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }

        return miles;
    }

    /**
     * Converts a mile value to kilometres when the preference is KM and otherwise returns it
     * unchanged, so every displayed distance uses the user's unit.
     */
    private double getDistanceBasedOnUnit(double miles) {
        return mDistanceUnit == DistanceUnit.KM ? DoublesHelper.milesToKm(miles) : miles;
    }
}
