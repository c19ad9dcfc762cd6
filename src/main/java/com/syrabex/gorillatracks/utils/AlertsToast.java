/*
 * Shows one alert or violation at a time in a single toast view placed in a parent layout, and
 * queues the rest. update filters the full incoming sets through RulesHolder and compares them
 * with the previous sets, so only new items, or alerts whose severity changed, are queued.
 * createViews then shows the head of the violation queue, ahead of any alert, and schedules a
 * hide. Tapping the toast removes the shown item from its queue and shows the next one. The first
 * update only records a baseline through reset, so items already active at that moment are never
 * queued. Static helpers map a type, severity, vehicle type and cycle rule to a string resource id
 * or formatted text, returning 0 or "" when no message exists.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages creation of toast messages for current alerts and violations.
 * It also store information about which alerts are already shown and
 * which are queued and should be shown.
 */

public class AlertsToast {
    private final Context mContext;
    private final ViewGroup mParent;
    private final LayoutInflater mInflater;
    /**
     * The one toast view reused for every message; each show only changes its text, text size,
     * background colour and click listener.
     */
    private final View mView;
    private final TextView mLabel;
    /**
     * Full filtered alert map from the latest update. It stays null until the first update or
     * reset, and update treats null as the first call.
     */
    private Map<ViolationType, AlertSeverity> mLastAlerts;
    private EnumSet<ViolationType> mLastViolations;
    /**
     * Alerts waiting to be shown, or shown and not yet tapped. An entry leaves when it is tapped,
     * when its type disappears, or when its severity changes; a changed severity comes back as a
     * new entry.
     */
    private Map<ViolationType, AlertSeverity> mQueueAlerts = new HashMap<>(5);
    /**
     * As an EnumSet it holds each type at most once and iterates in enum declaration order, so
     * showViolation always takes the earliest-declared queued type.
     */
    private EnumSet<ViolationType> mQueueViolations = EnumSet.noneOf(ViolationType.class);


    /**
     * Vehicle type and cycle rule are read from preferences only in the constructor, so later
     * preference changes do not reach this instance.
     */
    private final VehicleType mVehicleType;
    private final CycleRule mCycleType;
    private Handler handler;

    /**
     * Creates the object.
     *
     * @param context applications context
     * @param parent  parent view to attach toasts to
     */
    public AlertsToast(Context context, ViewGroup parent) {
        mContext = context;
        mParent = parent;
        // Empties the parent first, so the toast view becomes its only child.
        mParent.removeAllViews();
        mInflater = LayoutInflater.from(mContext);
        // Inflating with attachToRoot false and then calling addView gives the view layout params
        // built from the parent.
        mView = mInflater.inflate(R.layout.view_toast, mParent, false);
        mLabel = mView.findViewById(R.id.txt_toast);
        mParent.addView(mView);
        // Starts hidden; nothing is visible until a queued item or a warning is shown.
        mView.setVisibility(View.GONE);

        PreferencesHelper prefsHelper = new PreferencesHelper(mContext);
        mVehicleType = prefsHelper.getLastVehicleType();
        mCycleType = prefsHelper.getLastCycleType();
        // new Handler() binds to the constructing thread's Looper, so the object must be built on
        // a thread that has one; the delayed hides run on that thread.
        handler = new Handler();
    }

    /**
     * Given two full sets of alerts and violations queues up ones
     * that weren't shown previously.
     *
     * @param alerts     Map of currently active Alerts (type wise). Latest ones rewrite earlier ones.
     * @param violations List of violations that were never acknowledged and should be highlighted
     */
    public void update(Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations) {
        // Working copies keep filtering and the later storing as the baseline away from the
        // caller's collections. A null argument throws here.
        Map<ViolationType, AlertSeverity> alertsCopy = new HashMap<>(alerts);
        EnumSet<ViolationType> violationsCopy = EnumSet.copyOf(violations);

        RulesHolder rulesHolder = RulesHolder.getInstance();
        rulesHolder.filterAlertsAndViolations(alertsCopy, violationsCopy);

        // First call: the filtered sets become the baseline with empty queues, so nothing shows
        // until a later update brings a change.
        if (mLastAlerts == null) {
            reset(alertsCopy, violationsCopy);
            return;
        }

        // Hides the current toast; createViews shows it again if anything is still queued.
        clearViews();

        // A second pair of copies: these are trimmed down to only the new items, while alertsCopy
        // and violationsCopy stay full to become the next baseline.
        Map<ViolationType, AlertSeverity> currentAlerts = new HashMap<>(alertsCopy);
        EnumSet<ViolationType> currentViolations = EnumSet.copyOf(violationsCopy);

        // remove alerts that were disappeared or changed severity
        List<ViolationType> toRemove = new LinkedList<>();
        // Example: LIMIT_DRIVE is queued as ORANGE and now arrives as FLASH_RED, so it is dropped
        // here. The baseline still holds ORANGE, so the next step keeps it as new and re-queues it
        // with FLASH_RED.
        for (Map.Entry<ViolationType, AlertSeverity> entry : mQueueAlerts.entrySet()) {
            if (!currentAlerts.containsKey(entry.getKey())
                    || currentAlerts.get(entry.getKey()) != entry.getValue()) {
                toRemove.add(entry.getKey());
            }
        }
        // Removal runs after the loop; removing inside the entry-set loop would throw
        // ConcurrentModificationException.
        for (ViolationType type : toRemove) mQueueAlerts.remove(type);

        // remove violations that were disappeared
        List<ViolationType> toViolationRemove = new LinkedList<>();
        for (ViolationType type : mQueueViolations) {
            if (!currentViolations.contains(type))
                toViolationRemove.add(type);
        }
        // Violations that are no longer reported leave the queue even if they were never tapped.
        mQueueViolations.removeAll(toViolationRemove);

        // remove alerts which were already displayed
        toRemove.clear();
        // Keeps only alerts whose type is new or whose severity differs from the previous update;
        // an unchanged pair was queued before, or was already dismissed.
        for (Map.Entry<ViolationType, AlertSeverity> entry : currentAlerts.entrySet()) {
            if (mLastAlerts.containsKey(entry.getKey())
                    && mLastAlerts.get(entry.getKey()) == entry.getValue())
                toRemove.add(entry.getKey());
        }
        for (ViolationType type : toRemove) currentAlerts.remove(type);

        // remove violations which were already displayed
        currentViolations.removeAll(mLastViolations);

        // replace just everything
        mLastViolations = violationsCopy;
        // Because the baseline is the full filtered set, a tapped item is not queued again until
        // it leaves an update and returns, or changes severity.
        mLastAlerts = alertsCopy;

        // update queues
        mQueueViolations.addAll(currentViolations);
        // putAll replaces the stored severity for a type already in the queue.
        mQueueAlerts.putAll(currentAlerts);


        createViews();
        //Track shown alerts
        rulesHolder.trackShownAlertsAndViolations(alertsCopy, violations);
    }

    /**
     * Shows at most one item: the first queued violation if there is one, otherwise an alert.
     * update calls this every time, so a toast hidden by the timer reappears on the next update
     * while its item stays queued.
     */
    private void createViews() {
        if (mQueueViolations.size() > 0)
            showViolation();
        else if (mQueueAlerts.keySet().size() > 0)
            showAlert();

        // With both queues empty no hide is scheduled, and the view stays hidden from the
        // clearViews call that came before.
        if (mQueueViolations.size() > 0 || mQueueAlerts.keySet().size() > 0) {
            // Each call cancels the previous hide and posts its own 10000 ms (10 s) hide. Hiding
            // does not remove the item from its queue.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mView.setVisibility(View.GONE);
                }
            }, 10000);
        }
    }

    private void showAlert() {
        // Called only when the alert queue is non-empty. HashMap iteration order is unspecified,
        // so the alert shown is not necessarily the oldest one.
        final ViolationType violation = mQueueAlerts.keySet().iterator().next();
        final AlertSeverity severity = mQueueAlerts.get(violation);
        String text = null;

        // Malfunction types get device-formatted text from getTextForMalfunction instead of a
        // plain resource from getTextForAlertn.
        if (ViolationType.isMalfunction(violation))
            text = getTextForMalfunction(violation);
        else {
            int id = getTextForAlertn(violation, severity, mVehicleType, mCycleType);
            // The two alarm messages are built as the resource string, a space, and then the
            // message held in a static field of AlarmListerner.
            if (id == R.string.drive_time_expiry_message) {
                text = mContext.getString(id) + " " + AlarmListerner.sDriveExpireTimeMessage;
            } else if (id== R.string.break_time_expiry_message){
                text = mContext.getString(id) + " " + AlarmListerner.sBreakExpireTimeMessage;
            } else {
                text = mContext.getString(id);
            }
        }

        mLabel.setText(text);

        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_20));
        mView.findViewById(R.id.lyt_back).setBackgroundColor(mContext.getResources().getColor(R.color.main_alert_back));

        // The listener captures the type and severity as shown. If an update re-queued the type
        // with a new severity while this toast was visible, the check below leaves that newer
        // entry in place.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mQueueAlerts.containsKey(violation) && mQueueAlerts.get(violation) == severity)
                    mQueueAlerts.remove(violation);

                // After the tapped item is removed, the next queued item, if any, is shown with a
                // fresh hide timer.
                clearViews();
                createViews();
            }
        });
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * Picks an id by type, then severity, then cycle rule; vehicle type chooses between the
     * passenger and interstate strings in the US and default branches. Example: LIMIT_DUTY,
     * FLASH_RED, TEXAS_70_7 gives toast_texas_duty_alert_30_min. Returns 0 for an unlisted type or
     * severity.
     */
    public static int getTextForAlertn(ViolationType type, AlertSeverity severity, VehicleType vehicleType, CycleRule cycleType) {
        switch (type) {
            case LIMIT_DRIVE:
                switch (severity) {
                    case ORANGE:
                        switch (cycleType) {
                            case USA_70_8:
                            case USA_60_7:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_driving_alert_passenger_1_hour : R.string.toast_interstate_driving_alert_1_hour;
                            case CANADA_70_7_NORTH:
                            case CANADA_120_14_NORTH:
                                return R.string.toast_canada_north_driving_alert_1_hour;
                            case CANADA_120_14_SOUTH:
                            case CANADA_70_7_SOUTH:
                                return R.string.toast_canada_south_driving_alert_1_hour;
                            case TEXAS_70_7:
                                return R.string.toast_texas_driving_alert_1_hour;
                            case MEXICO:
                                return R.string.toast_mexico_driving_alert_1_hour;
                            default:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_driving_alert_passenger_1_hour : R.string.toast_interstate_driving_alert_1_hour;
                        }
                    case FLASH_RED:
                        switch (cycleType) {
                            case USA_70_8:
                            case USA_60_7:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_driving_alert_passenger_30_min : R.string.toast_interstate_driving_alert_30_min;
                            case CANADA_70_7_NORTH:
                            case CANADA_120_14_NORTH:
                                return R.string.toast_canada_north_driving_alert_30_min;
                            case CANADA_120_14_SOUTH:
                            case CANADA_70_7_SOUTH:
                                return R.string.toast_canada_south_driving_alert_30_min;
                            case TEXAS_70_7:
                                return R.string.toast_texas_driving_alert_30_min;
                            case MEXICO:
                                return R.string.toast_mexico_driving_alert_30_min;
                            default:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_driving_alert_passenger_30_min : R.string.toast_interstate_driving_alert_30_min;
                        }
                    // The final driving warning uses a single string whatever the cycle rule or
                    // vehicle type.
                    case SOLID_RED:
                        return R.string.toast_driving_alert_2_min;
                    default:
                        return 0;
                }
            case LIMIT_DUTY:
                switch (severity) {
                    case ORANGE:
                        switch (cycleType) {
                            case USA_70_8:
                            case USA_60_7:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_alert_passenger_1_hour : R.string.toast_interstate_duty_alert_1_hour;
                            case CANADA_70_7_NORTH:
                            case CANADA_120_14_NORTH:
                                return R.string.toast_canada_north_duty_alert_1_hour;
                            // In the southern Canadian cycles the duty warnings return the
                            // interstate strings.
                            case CANADA_120_14_SOUTH:
                            case CANADA_70_7_SOUTH:
                                return R.string.toast_interstate_duty_alert_1_hour;
                            case TEXAS_70_7:
                                return R.string.toast_texas_duty_alert_1_hour;
                            case MEXICO:
                                return R.string.toast_mexico_duty_alert_1_hour;
                            default:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_alert_passenger_1_hour : R.string.toast_interstate_duty_alert_1_hour;
                        }
                    case FLASH_RED:
                        switch (cycleType) {
                            case USA_70_8:
                            case USA_60_7:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_alert_passenger_30_min : R.string.toast_interstate_duty_alert_30_min;
                            case CANADA_70_7_NORTH:
                            case CANADA_120_14_NORTH:
                                return R.string.toast_canada_north_duty_alert_30_min;
                            case CANADA_120_14_SOUTH:
                            case CANADA_70_7_SOUTH:
                                return R.string.toast_interstate_duty_alert_30_min;
                            case TEXAS_70_7:
                                return R.string.toast_texas_duty_alert_30_min;
                            case MEXICO:
                                return R.string.toast_mexico_duty_alert_30_min;
                            default:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_alert_passenger_30_min : R.string.toast_interstate_duty_alert_30_min;
                        }
                    case SOLID_RED:
                        switch (cycleType) {
                            case USA_70_8:
                            case USA_60_7:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_alert_passenger_2_min : R.string.toast_interstate_duty_alert_2_min;
                            case CANADA_70_7_NORTH:
                            case CANADA_120_14_NORTH:
                                return R.string.toast_canada_north_duty_alert_2_min;
                            case CANADA_120_14_SOUTH:
                            case CANADA_70_7_SOUTH:
                                return R.string.toast_interstate_duty_alert_2_min;
                            case TEXAS_70_7:
                                return R.string.toast_texas_duty_alert_2_min;
                            case MEXICO:
                                return R.string.toast_mexico_duty_alert_2_min;
                            default:
                                return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_alert_passenger_2_min : R.string.toast_interstate_duty_alert_2_min;
                        }
                    default:
                        return 0;
                }
            case LIMIT_REST:
                switch (severity) {
                    case ORANGE:
                        return R.string.toast_rest_alert_1_hour;
                    case FLASH_RED:
                        return R.string.toast_rest_alert_30_min;
                    case SOLID_RED:
                        return R.string.toast_rest_alert_2_min;
                    default:
                        return 0;
                }
            // This type ignores severity and always maps to the 5-minute rest string.
            case LIMIT_REST_5MIN:
                return R.string.toast_rest_alert_5_min;
            case LIMIT_CYCLE:
                switch (severity) {
                    case ORANGE:
                        return R.string.toast_cycle_alert_1_hour;
                    case FLASH_RED:
                        return R.string.toast_cycle_alert_30_min;
                    case SOLID_RED:
                        return R.string.toast_cycle_alert_2_min;
                    default:
                        return 0;
                }

            case DVIR_BEFORE_DRIVING:
                return R.string.toast_dvir_prev_alert;
            case DVIR_AFTER_DRIVING:
                return R.string.toast_dvir_post_alert;
            case ELD_NOT_PAIRED:
                return R.string.toast_eld_not_paired;
            // ORANGE means delayed data from the ELD; every other severity means not connected.
            // Each choice is logged through ConnectionLog.
            case ELD_NOT_CONNECTED:
                switch (severity) {
                    case ORANGE:
                        ConnectionLog.d("ALERT", "showing delay in receiving data from ELD");
                        return R.string.toast_delay_in_getting_data_from_eld;
                    default:
                        ConnectionLog.d("ALERT", "showing ELD not connected alert");
                        return R.string.toast_eld_not_connected;
                }
            case IBEACON_VALIDATION_FAIL:
                return R.string.toast_beacon_failed;
            // These ids are the same templates getTextForMalfunction formats. Returned from here
            // they carry no device name.
            case DATA_RECORDING_COMPLIANCE_MALFUNCTION:
                return R.string.toast_data_recording_compliance_malfunction_alert;
            case POSITIONING_COMPLIANCE_MALFUNCTION:
                return R.string.toast_position_compliance_malfunction_alert;
            case ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION:
                return R.string.toast_engine_synchronisation_malfunction_alert;
            case POWER_COMPLIANCE_MALFUNCTION:
                return R.string.toast_power_compliance_malfunction_alert;
            case UNIDENTIFIED_DRIVER_FOUND:
                return R.string.diagonostic_event_msg;
            case OFF_DUTY_LIMIT_TODAY:
                return R.string.toast_offduty_vioation_today;
            case OFF_DUTY_LIMIT_LAST_SHIFT_DAY:
                return R.string.toast_offduty_vioation_last_shift_day;
            case LIMIT_ELAPSED_TIME:
                return R.string.toast_elapsed_time_16_violation;
            case DATA_TRANSFER_COMPLIANCE_MALFUNCTION:
                return R.string.toast_data_transfer_compliance_malfunction_alert;
            // These two ids are the ones showAlert checks before appending the AlarmListerner
            // message.
            case DRIVING_ALARM:
                return R.string.drive_time_expiry_message;
            case BREAK_ALARM:
                return R.string.break_time_expiry_message;
        }
        // Reached for any type the outer switch does not list.
        return 0;
    }

    private void showViolation() {
        // EnumSet iteration makes this the earliest-declared queued type.
        final ViolationType violation = mQueueViolations.iterator().next();

        String text = null;
        if(ViolationType.isMalfunction(violation))
            text = getTextForMalfunction(violation);
        else if (getTextForViolation(violation, mVehicleType, mCycleType) != 0)
            text = mContext.getString(getTextForViolation(violation, mVehicleType, mCycleType));
        else {
            // no message for this violation: no toast, the next queued item shows instead
            mQueueViolations.remove(violation);
            // Each pass removes one unprintable type before re-entering, so the recursion ends at
            // a printable violation or at an empty queue, where an alert may show instead.
            createViews();
            return;
        }

        mLabel.setText(text);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_20));
        // The violation background colour is what sets violations apart from alerts.
        mView.findViewById(R.id.lyt_back).setBackgroundColor(mContext.getResources().getColor(R.color.main_violation_back));

        // A violation is removed on tap with no severity check, because violations carry none.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQueueViolations.remove(violation);
                clearViews();
                createViews();
            }
        });
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * Like getTextForAlertn, but with no severity. Example: LIMIT_DRIVE, USA_70_8, Passenger gives
     * toast_driving_10_violation. MEXICO gives 0 for driving and duty, so showViolation drops
     * those without a toast.
     */
    public static int getTextForViolation(ViolationType type, VehicleType vehicleType, CycleRule cycleType) {
        switch (type) {
            case LIMIT_DRIVE:
                switch (cycleType) {
                    case USA_70_8:
                    case USA_60_7:
                        return (vehicleType == VehicleType.Passenger) ? R.string.toast_driving_10_violation : R.string.toast_interstate_driving_violation;
                    case CANADA_70_7_SOUTH:
                    case CANADA_120_14_SOUTH:
                        return R.string.toast_canada_south_driving_violation;
                    case CANADA_70_7_NORTH:
                    case CANADA_120_14_NORTH:
                        return R.string.toast_canada_north_driving_violation;
                    case TEXAS_70_7:
                        return R.string.toast_texas_driving_violation;
                    case MEXICO:
                        return 0;
                    default:
                        return (vehicleType == VehicleType.Passenger) ? R.string.toast_driving_10_violation : R.string.toast_interstate_driving_violation;
                }

            case LIMIT_DUTY:
                switch (cycleType) {
                    case USA_70_8:
                    case USA_60_7:
                        return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_15_violation : R.string.toast_interstate_duty_violation;
                    case CANADA_70_7_SOUTH:
                    case CANADA_120_14_SOUTH:
                        return R.string.toast_canada_south_duty_violation;
                    case CANADA_70_7_NORTH:
                    case CANADA_120_14_NORTH:
                        return R.string.toast_canada_north_duty_violation;
                    case TEXAS_70_7:
                        return R.string.toast_texas_duty_violation;
                    case MEXICO:
                        return 0;
                    default:
                        return (vehicleType == VehicleType.Passenger) ? R.string.toast_duty_15_violation : R.string.toast_interstate_duty_violation;
                }
            case LIMIT_REST:
                return R.string.toast_rest_violation;
            case LIMIT_CYCLE:
                return R.string.toast_cycle_violation;
            case DVIR_BEFORE_DRIVING:
                return R.string.toast_dvir_prev_violation;
            case IBEACON_VALIDATION_FAIL:
                return R.string.toast_beacon_failed;
            // Two types share the logbook message.
            case DAILY_LOG_NOT_SIGNED:
            case DRIVER_NOTE_INTERVENTION_REQUIRED:
                return R.string.toast_logbook_violation;
            case UNIDENTIFIED_DRIVER_FOUND:
                return R.string.unidentified_driver_diaganostic_event;
            case OFF_DUTY_LIMIT_TODAY:
                return R.string.toast_offduty_vioation_today;
            case OFF_DUTY_LIMIT_LAST_SHIFT_DAY:
                return R.string.toast_offduty_vioation_last_shift_day;
            case LIMIT_ELAPSED_TIME:
                return R.string.toast_elapsed_time_16_violation;
            case DATA_RECORDING_MISSING_DATA_ELEMENT_FOUND:
                return R.string.missing_data_diaganostic_event_text;
            default:
                // diagnostic events matched by their position in ViolationType
                switch (type.ordinal()) {
                    // These matches rely on ViolationType's declaration order, so reordering that
                    // enum changes which types get these messages.
                    case 19:
                        return R.string.power_diaganostic_event_text;
                    case 21:
                        return R.string.engine_synchronisation_diaganostic_event;
                    case 22:
                        return R.string.data_transfer_diaganostic_event;
                }
        }
        // 0 means there is no message; showViolation reads it as skip.
        return 0;
    }

    /**
     * Stores the given collections as the baseline without copying them, and drops everything
     * pending; update passes its private copies here.
     */
    public void reset(Map<ViolationType, AlertSeverity> lastAlerts, EnumSet<ViolationType> lastViolations) {
        clearViews();
        mQueueAlerts.clear();
        mQueueViolations.clear();
        mLastAlerts = lastAlerts;
        mLastViolations = lastViolations;
    }

    /**
     * Only hides the view; the queues and any pending hide are left as they are.
     */
    private void clearViews() {
        mView.setVisibility(View.GONE);
    }

    /**
     * Public hide for callers. Queued items show again on the next update, because createViews
     * redraws from the queues.
     */
    public void clear() {
        mView.setVisibility(View.GONE);
    }

    /**
     * Replaces whatever is shown, using smaller text and the alert background. It posts no hide of
     * its own, but a hide posted earlier by createViews can still remove it.
     */
    public void displayPendingLogWarning(OnClickPendingLogWarningListener listener) {

        mLabel.setText(mContext.getString(R.string.pending_logs_Warning));

        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_18));
        mView.findViewById(R.id.lyt_back).setBackgroundColor(mContext.getResources().getColor(R.color.main_alert_back));


        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping hides the warning and notifies the listener if one is set. The queues
                // are untouched, so pending items return on the next update.
                clearViews();
                if (listener != null)
                    listener.onClickPendingLogWarning();
            }
        });
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the stored hardware key, through InterfaceProtocol.fromId, to one of three device-name
     * strings. Any other vendor gives "", which leaves blanks in the formatted messages below.
     */
    public static String getHardwareDeviceName() {

        Context context = GorillaApplication.getmInstance().getApplicationContext();

        int vendorId = Vehicle.getHardwareDeviceKey(context);
        InterfaceProtocol vendor = InterfaceProtocol.fromId(vendorId);
        switch (vendor) {
            case IOSIX:
                return context.getString(R.string.hardware_type_prime8_compact);
            case Simma:
                return context.getString(R.string.hardware_type_prime8);
            case Geometris:
                return context.getString(R.string.hardware_type_prime8_connect);
            default:
                return "";
        }

    }

    public static String getTextForDiagnosticEvent(ViolationType type) {

        // -1 marks no mapping, since it is never a valid resource id.
        int resId = -1;
        switch (type) {
            case UNIDENTIFIED_DRIVER_FOUND:
                resId = R.string.unidentified_driver_diaganostic_event;
                break;
            case DATA_RECORDING_MISSING_DATA_ELEMENT_FOUND:
                resId = R.string.missing_data_diaganostic_event_text;
                break;
            default:
                // diagnostic events matched by their position in ViolationType
                switch (type.ordinal()) {
                    case 19:
                        resId = R.string.power_diaganostic_event_text;
                        break;
                    case 21:
                        resId = R.string.engine_synchronisation_diaganostic_event;
                        break;
                    case 22:
                        resId = R.string.data_transfer_diaganostic_event;
                        break;
                }
                break;

        }

        if (resId != -1) {
            String deviceName = getHardwareDeviceName();
            // String.format ignores unused arguments, so the template can use the device name up
            // to two times.
            return String.format(GorillaApplication.getmInstance().getApplicationContext().getString(resId), deviceName, deviceName);
        } else {
            return "";
        }
    }

    public static String getTextForMalfunction(ViolationType malfunction) {

        // Only the five malfunction types listed here get text; any other type returns "".
        int resId = -1;
        switch (malfunction) {
            case DATA_RECORDING_COMPLIANCE_MALFUNCTION:
                resId = R.string.toast_data_recording_compliance_malfunction_alert;
                break;
            case POSITIONING_COMPLIANCE_MALFUNCTION:
                resId = R.string.toast_position_compliance_malfunction_alert;
                break;
            case ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION:
                resId = R.string.toast_engine_synchronisation_malfunction_alert;
                break;
            case POWER_COMPLIANCE_MALFUNCTION:
                resId = R.string.toast_power_compliance_malfunction_alert;
                break;
            case DATA_TRANSFER_COMPLIANCE_MALFUNCTION:
                resId = R.string.toast_data_transfer_compliance_malfunction_alert;
                break;

        }

        if (resId != -1) {
            String deviceName = getHardwareDeviceName();
            // Passes the device name three times, so a malfunction template can use it up to three
            // times.
            return String.format(GorillaApplication.getmInstance().getApplicationContext().getString(resId), deviceName, deviceName, deviceName);
        } else {
            return "";
        }

    }

    /**
     * Shows the data transfer malfunction text directly with the violation background, bypassing
     * the queues. It posts no hide timer; a tap hides it and shows the next queued item.
     */
    public void showDTCMViolation() {

        mLabel.setText(getTextForMalfunction(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION));

        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_20));
        mView.findViewById(R.id.lyt_back).setBackgroundColor(mContext.getResources().getColor(R.color.main_violation_back));

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearViews();
                createViews();
            }
        });
        mView.setVisibility(View.VISIBLE);
    }


    /**
     * Callback run when the pending-log warning shown by displayPendingLogWarning is tapped.
     */
    public interface OnClickPendingLogWarningListener {
        void onClickPendingLogWarning();
    }
}
