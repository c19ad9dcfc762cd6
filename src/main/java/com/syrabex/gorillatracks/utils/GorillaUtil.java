package com.syrabex.gorillatracks.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.util.List;

public class GorillaUtil {

    /**
     * Received power at 1 m assumed for Bluetooth devices that do not advertise one.
     */
    private static final int DEFAULT_MEASURED_POWER = -59;

    /**
     * Opens the app's store page.
     */
    public static void redirectToPlayStore(Context context) {
        redirectToPlayStore(context, context.getString(R.string.rate_url));
    }

    public static void redirectToPlayStore(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Connectivity logs are synced before the mail screen opens. If no app can handle the intent,
     * a toast is shown instead of failing.
     */
    public static void sendFeedback(Context context) {
        ConnectionLog.v("CONNECTION", "sendFeedback");
        SyncHelper.syncConnectivityLogs(context, false);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        intent.setData(Uri.parse(context.getString(R.string.feedback_email)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context.getApplicationContext(), R.string.feedback_no_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the device has a GPS location provider.
     */
    public static boolean hasGPSDevice(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        List<String> providers = locationManager.getAllProviders();
        return providers != null && providers.contains(LocationManager.GPS_PROVIDER);
    }

    public static void showNoGpsDialog(Context context) {
        DialogHelper.showAlert(context, context.getString(R.string.no_gps_dialog_title),
                context.getString(R.string.no_gps_dialog_message));
    }

    /**
     * Estimated distance in metres to a Bluetooth device heard at the given RSSI, to 2 decimals.
     */
    public static double getRange(int rssi) {
        return Math.round(getDistance(rssi, DEFAULT_MEASURED_POWER) * 100) / 100d;
    }

    /**
     * Example: with txPower -59, rssi -69 and N = 2, the result is 10^(10/20), about 3.16.
     */
    public static double getDistance(int rssi, int txPower) {

    /*
     * Distance = 10 ^ ((Measured Power - RSSI)/(10 * N))
     *
     * - Measured Power: the RSSI measured at 1 m
     * - N: the environment's attenuation factor
     */

        double mN = 2.0;

        return Math.pow(10d, ((double) txPower - rssi) / (10 * mN));
    }

    /**
     * Odometer text entered in the display unit, as miles. Text that is not a number is returned
     * as it is.
     */
    public static String convertOdometerToMiles(String odometer, Context context) {
        Double value = DoublesHelper.parse(odometer);
        if (value == null || new PreferencesHelper(context).getDistanceUnit() != DistanceUnit.KM) {
            return odometer;
        }
        return DoublesHelper.getDecimalFormatter("0.##").format(DoublesHelper.kmToMiles(value));
    }

    /**
     * Odometer text in miles, in the display unit. Text that is not a number is returned as it is.
     */
    public static String convertOdometerForView(String odometer, Context context) {
        Double value = DoublesHelper.parse(odometer);
        if (value == null || new PreferencesHelper(context).getDistanceUnit() != DistanceUnit.KM) {
            return odometer;
        }
        return DoublesHelper.getDecimalFormatter("0.#").format(DoublesHelper.milesToKm(value));
    }
}
