/*
 * Switches the driver to OnDuty through RulesHolder, and picks one driving modifier from a set of
 * exemption and use flags.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public class DrivingDialogHelper {

    /**
     * Steps run in this order: clear the yard-move indication and flag, set OnDuty, record the
     * location with an AOBRD or ELD reason, then save a placeholder location. The AOBRD choice and
     * the placeholder use the application instance, not the passed context.
     */
    public static void goOnDuty(Context context, String loc) {
        RulesHolder.clearIndicationIfYM(context);
        RulesHolder.getInstance().setYM(false);

        RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);

        PreferencesHelper preferencesHelper = new PreferencesHelper(GorillaApplication.getmInstance());
        if (preferencesHelper.getIsAOBRD()){
            ConnectionLog.d("CONNECTION", "Automatic status change to ON DUTY - AOBRD");
            RulesHolder.setLocation(loc, "AOBRD: speed = 0 MPH");
        } else {
            ConnectionLog.d("CONNECTION", "Automatic status change to ON DUTY - ELD");
            RulesHolder.setLocation(loc, "ELD: speed = 0 MPH in 5 mins");
        }
        CoordinatesHelper.saveDummyLocationOnStateChange(GorillaApplication.getmInstance().getApplicationContext(),  DriverState.OnDuty);
    }


    /**
     * The first true flag wins, in this order: personal use, yard moves, oil field, adverse
     * conditions, extra yard moves (also DRIVING_YARD_MOVES), then agricultural exemption; NONE is
     * returned when all are false. For example, oilFieldExemption and agExemption both true gives
     * OIL_FIELD_EXEMPTION.
     */
    public static DriverStateModifier getStateModifier(boolean drivingPersonalUse, boolean drivingYardMoves,
                                                       boolean oilFieldExemption, boolean adverseDrivingCondition,
                                                       boolean yardMovesExtra, boolean agExemption){
        DriverStateModifier newModifier;

        if(drivingPersonalUse) {
            newModifier = DriverStateModifier.DRIVING_PERSONAL_USE;
        } else {
            if (drivingYardMoves) {
                newModifier = DriverStateModifier.DRIVING_YARD_MOVES;
            } else {
                if (oilFieldExemption) {
                    newModifier = DriverStateModifier.OIL_FIELD_EXEMPTION;
                } else {
                    if (adverseDrivingCondition) {
                        newModifier = DriverStateModifier.ADVERSE_DRIVING_CONDITION;
                    } else {
                        if (yardMovesExtra) {
                            newModifier = DriverStateModifier.DRIVING_YARD_MOVES;
                        } else {

                            if (agExemption) {
                                newModifier = DriverStateModifier.AG_EXEMPTION;
                            } else {
                                newModifier = DriverStateModifier.NONE;
                            }
                        }

                    }
                }
            }
        }

        return newModifier;
    }
}
