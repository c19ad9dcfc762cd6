/*
 * After a login, copies the last successfully logged-in user's settings into PreferencesHelper and
 * the RulesHolder singleton. Each feature flag falls back to false and the vehicle id to 0 when
 * there is no user. Vehicle state comes from whether the user's vehicle is a dummy. Time zones,
 * terminal details and zip codes come from the user's company. saveSubscribtions turns
 * subscription flags into a comma-separated list of SubscriptionStatus ordinals, and
 * setTerminalAddress builds the single-line terminal address.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syrabex.gorillatrack.model.network.Subscriptions;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class LoginHelper {

    public static void doAfterLogin(Context context){
        Log.i("timezone","After killing");
        NetworkProvider.getProvider().loginEvent(context);


        PreferencesHelper helper = new PreferencesHelper(context);
        User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        // The vehicle id is 0 when there is no user or the user has no vehicle.
        helper.setVehicleId(user != null && user.getVehicle() != null? user.getVehicle().getId() : 0);
        if (user != null) {
            helper.setDriverId(user.getId());
        }
        if (user != null && user.getVehicle() != null) {
            user.getVehicle().getCoDrivers();
        }
        helper.setUseEld(user == null ? false : user.getRequiredELD() );
        helper.setIsPersonalConveyenceEnabled(user == null ? false : user.isPersonalConveyanceEnabled());
        helper.setIsYardMovesEnabled(user == null ? false : user.isYardMoveEnabled());
        // Boolean.TRUE.equals treats a null exemption value as false.
        helper.setExemptFromEld(user != null && Boolean.TRUE.equals(user.getExemptFromEld()));
        helper.setEldAnnotation(user == null ? null : user.getEldAnnotation());
        helper.setIsAOBRD(user != null && user.ismUseAOBRD());
        helper.setIsNonDotTripEnabled(user != null && user.ismNonDotTripEnabled());
        helper.setIsNonDotTripAdminEnabled(user != null && user.ismNonDotTripAdminEnabled());

        // A dummy vehicle gives NON_VEHICLE and a real vehicle gives HAS_VEHICLE plus the AG
        // exemption flag; with no vehicle, the vehicle state and AG flag are left as they were.
        if (user != null && user.getVehicle() != null && user.getVehicle().isDummyVehicle()) {
            RulesHolder.getInstance().setVehicleState(VehicleState.NON_VEHICLE);
        }
        else if (user != null && user.getVehicle() != null) {
            RulesHolder.getInstance().setVehicleState(VehicleState.HAS_VEHICLE);
            helper.setIsAGExemptionEnabled(user == null ? false : user.isAGExemptionEnabled());
        }

        // Everything in this block reads user.getCompany(), so a logged-in user must carry a
        // company.
        if (user != null) {
            helper.setDriveSwitchSpeed(user.getmMinSwitchSpeed());
            setTerminalAddress(user,helper);

            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
            // company zone silently becomes GMT.
            RulesHolder.getInstance().setExistingTimeZone
                    (TimeZone.getTimeZone(user.getCompany().getmExisitingTimeZone()));
            RulesHolder.getInstance().setLatestTimeZone
                    (TimeZone.getTimeZone(user.getCompany().getmLatestTimeZone()));
            helper.setupTimeZoneFromUser(user);

            RulesHolder.getInstance().setmExistingTerminal(user.getCompany().getmTerminalAddress());
            RulesHolder.getInstance().setmCompanyTimezone(user.getCompany().getmCompanyTimeZone());

            helper.setTerminalZipCode(user.getCompany().getmTerminalZipCode());
            helper.setCompanyZipCode(user.getCompany().getmCompanyZipCode());
        }
        helper.setIsCheckLoadAlertEnabled(user == null ? false : user.isIsCheckLoadAlertEnabled());
        helper.setIsELDEditEnabled( user == null ? false : user.isELDEditEnabled());
        helper.setPartsInventoryEnabled(user == null ? false : user.isPartsInventoryEnabled());
    }

    /**
     * Each set flag adds its SubscriptionStatus ordinal in the order checked; if only GPS_TRACKING
     * and MECHANIC are set, the result is those two ordinals joined by a comma, and no flags gives
     * an empty string. The stored values depend on the enum's order.
     */
    public static String saveSubscribtions(Subscriptions subscriptions) {
        List<String> values = new ArrayList<>();
        if (subscriptions.isVnaSupport()) {
            int index = SubscriptionStatus.VNA_SUPPORT.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isGpsTracking()) {
            int index = SubscriptionStatus.GPS_TRACKING.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isDailyLogs()) {
            int index = SubscriptionStatus.DAILY_LOGS.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isDvirInspections()) {
            int index = SubscriptionStatus.DVIR_INSPECTIONS.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isDotInspections()) {
            int index = SubscriptionStatus.DOT_INSPECTIONS.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isAccidents()) {
            int index = SubscriptionStatus.ACCIDENTS.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isFuelTracker()) {
            int index = SubscriptionStatus.FUEL_TRACKER.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isPoliciesAndProcedures()) {
            int index = SubscriptionStatus.POLICIES_AND_PROCEDURES.ordinal();
            values.add(String.valueOf(index));
        }
        if (subscriptions.isMechanic()) {
            int index = SubscriptionStatus.MECHANIC.ordinal();
            values.add(String.valueOf(index));
        }

        if (subscriptions.isDailyDocuments()) {
            int index = SubscriptionStatus.DAILY_DOCUMENTS.ordinal();
            values.add(String.valueOf(index));
        }

        return TextUtils.join(",", values.toArray());
    }

    /**
     * Builds the address as text and stores it in RulesHolder. For example, address "12 Main",
     * city "Springfield", state "IL" and zip "62701" give "12 Main Springfield, IL. 62701"; null
     * or empty parts drop out with their separators.
     */
    public static void setTerminalAddress(User user, PreferencesHelper helper){
        String zip = user.getCompany().getmTerminalZipCode() == null ? "" : user.getCompany().getmTerminalZipCode();
        String address = user.getCompany().getmTerminalAddress() == null || user.getCompany().getmTerminalAddress().equals("") ? "" : user.getCompany().getmTerminalAddress() + " ";
        String city = user.getCompany().getmTerminalCity() == null || user.getCompany().getmTerminalCity().equals("") ?  "" :  user.getCompany().getmTerminalCity() ;
        String state = user.getCompany().getmTerminalState() == null || user.getCompany().getmTerminalState().equals("") ? "" : ", " +  user.getCompany().getmTerminalState();

        String payload = address + city + state + (zip.equals("") ? "" : ". " + zip);
        RulesHolder.getInstance().setTerminalAddress(payload);
    }
}
