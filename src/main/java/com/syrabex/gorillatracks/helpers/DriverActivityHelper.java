/*
 * Builds RxJava consumers that react to a resolved address by changing the driver's state in
 * RulesHolder. It also has helpers that pick the ELD Bluetooth device and stamp today's log with
 * an ELD auth value. The moving consumer sets the given state directly and records the location
 * with an AOBRD or ELD reason. The on-duty consumer acts only while the driver is Driving: it goes
 * on duty at once under AOBRD, and otherwise asks through SwitchToOnDutyDialog. showSelectBleItem
 * passes the picked device to setDevice, which stores its address through EldService.
 */
package com.syrabex.gorillatracks.helpers;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.app.AppCompatActivity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.functions.Consumer;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

public class DriverActivityHelper {

    public static Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForMovingAction(final Application application, final DriverState driverState) {

        return new Consumer<GetGeoInfoTask.GeoAddress>() {
            @Override
            public void accept(GetGeoInfoTask.GeoAddress address) throws Exception {
                // Under a local-radius cycle, a switch to OnDuty while already OnDuty is dropped,
                // so no repeated state change or location is recorded.
                if(RulesHolder.getInstance().getCycleType().isLocalRadius()
                        && RulesHolder.getInstance().getCurrentState() == DriverState.OnDuty
                        && driverState == DriverState.OnDuty){
                    return;
                }
                // Nothing changes when RulesHolder reports that the last entry is an ELD driving
                // one.
                if (!RulesHolder.getInstance().isLastEntryEldAndDriving(application)) {
                    Log.v("SWITCH", "Recived CallBack in getOnGetAddressForMovingAction ::: before");

                    String loc = RulesHolder.getLocationFromAddress(address.value);

                    // The yard-move indication and flag are cleared before the new state is set,
                    // so the new state does not carry a yard-move marking.
                    RulesHolder.clearIndicationIfYM(application);
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setCurrentState(driverState);
                    // A placeholder location is saved for every target state except Driving.
                    if (driverState != DriverState.Driving) {
                        CoordinatesHelper.saveDummyLocationOnStateChange(application.getApplicationContext(), driverState);
                    }
                    PreferencesHelper preferencesHelper = new PreferencesHelper(GorillaApplication.getmInstance());
                    // Under AOBRD, the reason includes the configured switch speed cast to int, so
                    // any fraction is dropped. In ELD mode the reason text is fixed.
                    if (preferencesHelper.getIsAOBRD()) {
                        RulesHolder.setLocation(loc, String.format(
                                Locale.getDefault(),
                                "AOBRD: speed > %d MPH",
                                (int) preferencesHelper.getDriveSwitchSpeed())
                        );
                        ConnectionLog.d("CONNECTION", "Automatic status change to DRIVING - AOBRD");
                    } else {
                        RulesHolder.setLocation(loc, "ELD: speed > 5 MPH");
                        ConnectionLog.d("CONNECTION", "Automatic status change to DRIVING - ELD");
                    }
                    // The change is marked as ELD-made only after the state and location are
                    // recorded.
                    RulesHolder.markAsELD(application);
                }
            }
        };
    }

    public static Consumer<Address> getOnGetAddressForOnDutyAction(final AppCompatActivity activity) {
        return new Consumer<Address>() {
            @Override
            public void accept(Address address) throws Exception {
                // The consumer acts only while the current state is Driving. At any other state
                // the address is ignored.
                if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
                    String loc = RulesHolder.getLocationFromAddress(address);
                    try {
                        Log.d("ONDUTY", "above to show");
                        PreferencesHelper peferences = new PreferencesHelper(activity);
                        if (peferences.getIsAOBRD()) {
                            ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : AOBRD");
                            goOnDuty(loc, activity);
                        } else {
                            ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, ");
                            SwitchToOnDutyDialog
                                    .create(loc).show(activity.getSupportFragmentManager(), SwitchToOnDutyDialog.class.getName());
                        }

                        Log.d("ONDUTY", "shown");
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        Log.d("ONDUTY", "force go onduty");
                        ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : forced to go onduty");
                        goOnDuty(loc, activity);

                    }
                }

            }
        };
    }

    /**
     * Clears the keep-screen-on flag before the state change, so the screen can turn off once the
     * driver is no longer driving.
     */
    private static void goOnDuty(String loc, AppCompatActivity activity) {
        activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        DrivingDialogHelper.goOnDuty(activity, loc);
    }


    public static void setDevice(BluetoothDevice device, Context context) {
        EldService.setDeviceAddress(context, device.getAddress());
    }

    public static void showSelectBleItem(Map<BluetoothDevice, String> items, final Context context) {

        // Shows the devices under the device-selection title. Choosing one stores that device's
        // address through setDevice.
        DialogHelper.showSelect(context, context.getString(R.string.eld_dailog_select_device_title), items, null,
                new DialogHelper.OnSelect<BluetoothDevice>() {
                    @Override
                    public void onSelect(BluetoothDevice name) {
                        DriverActivityHelper.setDevice(name, context);
                    }
                });
    }

    /**
     * Sets the ELD auth value only when today's log exists and its value is empty. CalAmp LMU3640
     * uses the ESN from preferences, and any other protocol uses the stored device address. If the
     * log lookup fails, the log stays null and nothing is written.
     */
    public static void checkEldAuthValueInCurrentDailyLog(final Context context) {
        DailyLog log = null;
        try {
            log = RulesHolder.getInstance().getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(log != null
                && TextUtils.isEmpty(log.getEldAuthValue())) {
            PreferencesHelper preferencesHelper = new PreferencesHelper(context);
            if (preferencesHelper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
                log.setEldAuthValue(preferencesHelper.getESN());
            } else {
                log.setEldAuthValue(EldService.getDeviceAddress(context));
            }
            try {
                DatabaseProvider.getInstance().getDailyLogDao().update(log);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


}
