/*
 * Turns each ELD speed broadcast into automatic duty-status changes. It stores the speed in
 * preferences, skips all logic while off duty under personal use or agricultural exemption, and
 * otherwise sends stopped samples to a timed on-duty switch and moving samples to a driving
 * switch. Subclasses perform the actual transitions through goDriving and goOnDuty. The stop timer
 * lives in two instance fields, so a stop counts only while consecutive samples stay stopped.
 */
package com.syrabex.gorillatracks.services.eld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.Locale;

public abstract class EldLogicReceiver extends BroadcastReceiver {

    /**
     * Speeds below this count as stopped; any reading at or above it cancels a pending stop.
     */
    private static final double SPEED_ABOVE_TO_STOP = 0.01;

    public static final double MINIMAL_ACCEPTABLE_SPEED_FOR_MOVING_TRUCK = 5.0;
    public static final int NOT_MOVING_DELAY = 5 * 60 * 1000;
    public static final int AOBRD_NOT_MOVING_DELAY = 2 * 60 * 1000;
    public static final int MAXIMUM_ALLOWED_SPEED_IN_YARD_MOVES_STATE = 50000;

    /**
     * Start of the current uninterrupted stop while driving; after an on-duty switch it becomes
     * now plus goOnDuty's return value, which defers any repeat switch.
     */
    long stopDetectionTime;
    boolean detectedStop = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        EldData data = EldService.getData(intent);
        double speed = data.getSpeed();
        // -1 marks a sample without a speed; it neither updates the stored speed nor touches the
        // stop timer.
        if (speed == -1) return;
        new PreferencesHelper(context).setEngineSpeed(String.valueOf(Math.floor(speed)));
        DriverState state = RulesHolder.getInstance().getCurrentState();
        boolean pc = RulesHolder.getInstance().getPC();
        boolean agExempt = RulesHolder.getInstance().getAGExemption();
        Log.d(EldLogicReceiver.class.getSimpleName(),
                String.format(Locale.US, "speed: %f state: %s pc: %s", speed, state.name(), pc + ""));
        if (state == DriverState.OffDuty && pc) {
            Log.d(EldLogicReceiver.class.getSimpleName(), "Canceling any ELD Logic processing in Personal Use");
        } else if(state == DriverState.OffDuty && agExempt) {
            Log.d(EldLogicReceiver.class.getSimpleName(), "Canceling any ELD Logic processing in AG Exemption");
        }else {
            if(speed < SPEED_ABOVE_TO_STOP){
                switchToOnDutyIfVehicleStopped(state, context);
            } else {
                // Movement breaks the stop streak, so the next stopped sample restarts the delay.
                detectedStop = false;
                switchToDrivingIfVehicleMoves(speed, state, context);
            }
        }
    }

    /**
     * Requires continuous stopped samples while Driving. The first records the time, and later
     * ones switch to on duty once more than 2 minutes (AOBRD) or 5 minutes otherwise have passed.
     * For example, stops seen at 0, 1 and 3 minutes trigger goOnDuty at 3 minutes for AOBRD, but
     * not otherwise.
     */
    private void switchToOnDutyIfVehicleStopped(DriverState state, Context context) {
        if(state == DriverState.Driving){
            PreferencesHelper helper = new PreferencesHelper(context);
            if(helper.getIsAOBRD()) {
                if(detectedStop){
                    if(System.currentTimeMillis() - stopDetectionTime > AOBRD_NOT_MOVING_DELAY){
                        stopDetectionTime = System.currentTimeMillis() + goOnDuty();
                    }
                } else {
                    detectedStop = true;
                    stopDetectionTime = System.currentTimeMillis();
                }
            } else {
                if (detectedStop) {
                    if (System.currentTimeMillis() - stopDetectionTime > NOT_MOVING_DELAY) {
                        stopDetectionTime = System.currentTimeMillis() + goOnDuty();
                    }
                } else {
                    detectedStop = true;
                    stopDetectionTime = System.currentTimeMillis();
                }
            }
        } else {
            // Outside Driving there is no drive to end, so any half-counted stop is dropped.
            detectedStop = false;
        }
    }

    /**
     * The threshold is the preference drive-switch speed for AOBRD and 5.0 otherwise, and the
     * speed must exceed it. AOBRD switches whenever the state is not Driving; non-AOBRD switches
     * whenever the last log entry is not an ELD driving entry. An on-duty non-DOT trip blocks the
     * switch, as does yard moves below the 50000 limit.
     */
    private void switchToDrivingIfVehicleMoves(double speed, DriverState state, Context context) {
        double minimalSpeed;
        PreferencesHelper helper = new PreferencesHelper(context);
        minimalSpeed = helper.getIsAOBRD() ? helper.getDriveSwitchSpeed() : MINIMAL_ACCEPTABLE_SPEED_FOR_MOVING_TRUCK;
        if (speed > minimalSpeed && (state != DriverState.Driving && helper.getIsAOBRD()
                    || !RulesHolder.getInstance().isLastEntryEldAndDriving(context) && !helper.getIsAOBRD())) {
            if (RulesHolder.getInstance().getCurrentState() == DriverState.OnDuty
                    && RulesHolder.getInstance().getIsNonDotTrip()) {
                Log.d(EldLogicReceiver.class.getSimpleName(), "Cancel state changing from non-dot trip to driving" + speed);
            } else if (RulesHolder.getInstance().getYM()
                    && speed < MAXIMUM_ALLOWED_SPEED_IN_YARD_MOVES_STATE) {
                Log.d(EldLogicReceiver.class.getSimpleName(), "Cancel state changing from yard moves to driving, until speed >= 50000 mph, current speed: " + speed);
            } else {
                goDriving();
            }
        }
    }

    protected abstract void goDriving();

    protected abstract long goOnDuty();
}
