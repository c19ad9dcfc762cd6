package com.syrabex.gorillatracks.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.app.fleetlocate.R;

public class BluetoothHelper {

    /**
     * Shows an error dialog if device doesn't support bluetooth and
     * asks the user to turn bluetooth on if it is disabled.
     *
     * @return true if device has a bluetooth adapter and it is enabled, otherwise returns false.
     */
    public static boolean requestEnableBluetooth(Context context) {
        // The context is ignored; the default adapter is null when the device has no Bluetooth.
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            DialogHelper.showAlert(context, context.getString(R.string.eld_error), context.getString(R.string.eld_no_adapter));
            return false;
        }
        // Returns false even after launching the enable request. The user's answer arrives later,
        // so callers must check again.
        if (!adapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Required when the context is not an Activity, for example an application or service
            // context.
            enableBluetoothIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBluetoothIntent);
            return false;
        }
        return true;
    }

    /**
     * @return Current bluetooth status
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return (adapter != null) && adapter.isEnabled();
    }

    /**
     * @return Default BluetoothAdapter for device
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Bands in dBm, upper bound inclusive: above -70 is Excellent, -70 to -84 Good, -85 to -99
     * Fair, -100 to -109 Weak, -110 and below Poor. For example, -85 gives "Fair".
     */
    public static String getSignalStrength(int rssi) {
        if (rssi > -70)
            return "Excellent";
        else if (rssi <= -70 && rssi > -85)
            return "Good";
        else if (rssi <= -85 && rssi > -100)
            return "Fair";
        else if (rssi <= -100 && rssi > -110)
            return "Weak";
        else if (rssi <= -110)
            return "Poor";
        else return "";
    }


}
