/*
 * Checks how work orders are resent after offline use. setOnline changes both the emulated network
 * and whether the backend can be reached. Each test saves an order while offline and checks that
 * it is flagged for resend with nothing POSTed. It then goes online and sends the connectivity
 * broadcast, which triggers the resend. When the send succeeds, the flag clears and the POSTed
 * state is checked. When the backend answers 401 after a login elsewhere, the flag stays.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

import backend.Backend;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Jobs 3 and 12: what cannot be sent offline is flagged for resend, and sent when the network is back. */
public class OfflineResendTest extends MechanicTest {

    @Test
    public void anOrderSavedOfflineIsSentOnConnectivity() throws Exception {
        useDataWithSignature(data -> { });
        MechanicActivity activity = openMechanic();
        submitScheduledOrderOffline(activity);
        // Nothing reached the backend while it was offline.
        assertEquals(0, backend.received("POST", "workOrder").size());

        setOnline(true);
        // Changing the network state alone does not call the app's receivers. The broadcast is
        // what starts the resend.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The flag clears only after a successful send. The POSTed state IN_PROGRESS is the one
        // set through img_progress.
        waitUntil(() -> !DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getResend());
        assertEquals("IN_PROGRESS", posted("workOrder", 0).getAsJsonObject("workOrder").get("state").getAsString());
    }

    @Test
    public void aScheduleThatCannotBeSentIsKeptForResend() throws Exception {
        MechanicActivity activity = openMechanic();
        ListView list = activity.findViewById(R.id.list_workorders);
        // performItemClick with a null view opens the first new order, order 5, without building a
        // row.
        list.performItemClick(null, 0, 0);
        waitUntil(() -> shown(activity, WorkOrderNewDetailsFragment.class));
        // The month is counted from zero: 0 is January, as the 2024-01-12 assertion below
        // confirms.
        pickDate(activity, R.id.edit_begin_date, 2024, 0, 12);
        pickDate(activity, R.id.edit_end_date, 2024, 0, 14);
        // The device goes offline only after both dates are set, just before submitting.
        setOnline(false);
        activity.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class) && idle(activity));
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L);
        assertTrue(order.getResend());
        assertEquals("2024-01-12", order.getBeginDate());
        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> !DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L).getResend());
        // This order was only rescheduled, so its state is still SCHEDULED.
        assertEquals("SCHEDULED", posted("workOrder", 0).getAsJsonObject("workOrder").get("state").getAsString());
    }

    /** The server refuses the resent order (the mechanic signed in on another device): it stays flagged for resend. */
    @Test
    public void anOrderTheServerRefusesStaysFlaggedForResend() throws Exception {
        useDataWithSignature(data -> { });
        MechanicActivity activity = openMechanic();
        submitScheduledOrderOffline(activity);

        setOnline(true);
        // The login happens after going online but before the broadcast, so the resend meets the
        // 401 answer.
        signInOnAnotherDevice();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The test waits for the one POST to be handled. Checking the flag earlier would pass even
        // if no send had been tried.
        waitUntil(() -> backend.received("POST", "workOrder").size() == 1 && idle(activity));
        assertTrue("still flagged for resend", DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getResend());
    }

    /** Offline, the scheduled order 6 is set in progress and submitted: it is kept, flagged for resend. */
    private void submitScheduledOrderOffline(MechanicActivity activity) throws Exception {
        // openScheduledOrder opens order 6 from the scheduled list.
        openScheduledOrder(activity);
        setOnline(false);
        assertTrue(activity.findViewById(R.id.img_progress).isShown());
        // The progress icon sets the order in progress, and only then is submit expected to show.
        activity.findViewById(R.id.img_progress).performClick();
        assertTrue(activity.findViewById(R.id.btn_submit).isShown());
        activity.findViewById(R.id.btn_submit).performClick();
        // Submitting returns to the scheduled list. Because the device is offline, the order is
        // only stored and flagged.
        waitUntil(() -> shown(activity, WorkOrderScheduledFragment.class) && idle(activity));
        assertTrue(DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getResend());
    }

    /** The mechanic signs in on another device: the stand-in ends this device's session and answers its calls with 401. */
    private static void signInOnAnotherDevice() throws IOException {
        // The request goes to the same host and API path the app uses, with the same mechanic
        // credentials and a body asking for a new token. A login is expected to answer 201.
        Request login = new Request.Builder().url(System.getProperty("backend.host") + Backend.API_PATH + "login")
                .header("Authorization", Credentials.basic("mechanic", "mechanic1"))
                .post(RequestBody.create("{\"isNeedNewToken\": true}", MediaType.get("application/json"))).build();
        // try-with-resources closes the response and its body.
        try (Response reply = new OkHttpClient().newCall(login).execute()) {
            assertEquals(201, reply.code());
        }
    }

    /** The device's network (Robolectric's ConnectivityManager) and, with it, the backend's reach. */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, TYPE_WIFI, subtype 0, isAvailable true and the
        // coarse state. Both states are set together so that they agree.
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The backend is made unreachable as well, so a send that ignores ConnectivityManager
        // still cannot get through.
        backend.setOffline(!online);
    }
}
