/*
 * Drives the fuel receipt screen from the driver's menu in Robolectric, against the test backend
 * that records each request. Both tests open the screen, wait for the state list, and pick a
 * jurisdiction through fillIn. They then enter amount, odometer and cost, add a camera photo and
 * submit. The first test checks the required-photo warning, the POST body and the stored FuelInfo
 * row. The second submits while setOnline(false) has cut the network, restores it, and checks that
 * the row is resent exactly once. row and findText search the jurisdiction list for the row
 * showing a given name.
 */
package com.syrabex.gorillatracks.driverscreens.fuel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.driverscreens.driving.BaseDrivingFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 7: a fuel receipt from the driver's menu. */
public class FuelTest extends DriverJobTest {

    @Test
    public void fuelReceiptWithJurisdictionAndPhotoIsStoredAndSent() throws Exception {
        startAtDashboard();
        installCamera();
        menu(R.id.menu_fuel);
        waitFor(FuelFragment.class);
        // The jurisdiction search needs the state list, which comes from v1/states and is kept in
        // preferences.
        waitUntil(() -> new PreferencesHelper(app()).getStates() != null);
        assertEquals(1, backend.received("GET", "v1/states").size());

        fillIn();
        // the receipt's photo is required
        click(R.id.btn_submit);
        // Submitting without a photo stops at a dialog instead of sending.
        assertEquals(app().getString(R.string.fragment_fuel_dialog_message), dialogMessage());
        // The message names each required field in the order amount, odometer, cost, jurisdiction,
        // photo; (?s) lets .* cross line breaks.
        assertTrue(app().getString(R.string.fragment_fuel_dialog_message).matches("(?s).*amount.*odometer.*cost.*jurisdiction.*photo.*"));
        click(R.id.btn_add_photo);
        takePhoto(activity);
        // The photo layout turns visible once the camera result has been handled.
        waitUntil(() -> activity.findViewById(R.id.lyt_photo).getVisibility() == android.view.View.VISIBLE);
        click(R.id.btn_submit);

        waitUntil(() -> backend.received("POST", "fuel").size() == 1);
        // The POST body holds the receipt under fuel and its photo under files.
        JSONObject sent = json(backend.received("POST", "fuel").get(0));
        JSONObject fuel = sent.getJSONObject("fuel");
        assertEquals("OK", fuel.getString("jurisdiction"));
        assertEquals(120.5, fuel.getDouble("amount"), 0);
        assertEquals(410.25, fuel.getDouble("cost"), 0);
        // The odometer goes out under the key odometr, as entered.
        assertEquals(120600, fuel.getDouble("odometr"), 0);
        FuelInfo row = DatabaseProvider.getInstance().getFuelInfoDao().queryForAll().get(0);
        assertEquals("OK", row.getJurisdictionCode());
        // The photo is sent under the file name the stored row keeps.
        assertEquals(row.getRecipeImage(), sent.getJSONArray("files").getJSONObject(0).getString("fileName"));
        assertEquals("image/jpeg", sent.getJSONArray("files").getJSONObject(0).getString("contentType"));
        // After sending, the app returns to the driving screen.
        waitFor(BaseDrivingFragment.class);
    }

    /** Sent while the device is offline, the receipt is kept and resent once the network is back, and only once. */
    @Test
    public void fuelReceiptSentOfflineIsResentOnceTheNetworkIsBack() throws Exception {
        startAtDashboard();
        installCamera();
        menu(R.id.menu_fuel);
        waitFor(FuelFragment.class);
        waitUntil(() -> new PreferencesHelper(app()).getStates() != null);
        fillIn();
        click(R.id.btn_add_photo);
        takePhoto(activity);
        waitUntil(() -> activity.findViewById(R.id.lyt_photo).getVisibility() == android.view.View.VISIBLE);
        // The network is cut only after the photo is taken, so only the submission meets the
        // outage.
        setOnline(false);
        click(R.id.btn_submit);
        waitFor(BaseDrivingFragment.class);
        FuelInfo row = DatabaseProvider.getInstance().getFuelInfoDao().queryForAll().get(0);
        // The row is kept with its resend flag set, and nothing reached the backend.
        assertTrue(row.getResend());
        assertEquals(0, backend.received("POST", "fuel").size());

        setOnline(true);
        // refresh returns 1 when the row was reread; the wait ends once the app has resent it and
        // cleared the flag.
        waitUntil(() -> DatabaseProvider.getInstance().getFuelInfoDao().refresh(row) == 1 && !row.getResend());
        assertEquals(410.25, json(backend.received("POST", "fuel").get(0)).getJSONObject("fuel").getDouble("cost"), 0);
        // A forced send after the flag is cleared must not post the receipt again; the wait after
        // it lets the broadcast be handled before counting.
        app().sendBroadcast(new Intent(DriverActivity.ACTION_FORCE_SEND_DATA));
        waitUntil(() -> true);
        assertEquals(1, backend.received("POST", "fuel").size());
    }

    /** The jurisdiction, searched for and picked, and the receipt's figures. */
    private void fillIn() {
        click(R.id.layout_jurisdiction);
        // Robolectric only records the started activity, so the search screen is built from the
        // recorded intent and its result is handed back with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SearchJurisdictionActivity search = Robolectric.buildActivity(SearchJurisdictionActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_jurisdiction)).setText("Okla");
        // Typing Okla filters the list; the wait lasts until a row showing Oklahoma is laid out.
        waitUntil(() -> row(search.findViewById(R.id.jurisdiction_list), "Oklahoma") != null);
        row(search.findViewById(R.id.jurisdiction_list), "Oklahoma").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The picked jurisdiction shows by name once the result is handled.
        waitUntil(() -> "Oklahoma".equals(((TextView) activity.findViewById(R.id.edit_location)).getText().toString()));
        ((EditText) activity.findViewById(R.id.edit_amount)).setText("120.5");
        ((EditText) activity.findViewById(R.id.edit_odometer)).setText("120600");
        ((EditText) activity.findViewById(R.id.edit_cost)).setText("410.25");
    }

    /** The device's network and, with it, the backend's reach; the app hears of it by the connectivity broadcast. */
    private void setOnline(boolean online) {
        // The shadow's active network and the backend's offline switch change together, so the
        // app's connectivity check and its requests agree.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        backend.setOffline(!online);
        // The broadcast tells the app of the change; the wait after it lets the receiver run.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> true);
    }

    /**
     * Only the rows the RecyclerView has laid out are searched; it returns null when none shows
     * the text, so callers poll.
     */
    private static android.view.View row(android.view.View list, String text) {
        RecyclerView recycler = (RecyclerView) list;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (findText(recycler.getChildAt(i), text)) return recycler.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search of v and its descendants for a TextView whose text equals text exactly.
     */
    private static boolean findText(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
