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

/** Jobs 3 and 12: what cannot be sent offline is flagged for resend, and sent when the network is back. */
public class OfflineResendTest extends MechanicTest {

    @Test
    public void anOrderSavedOfflineIsSentOnConnectivity() throws Exception {
        useDataWithSignature(data -> { });
        MechanicActivity activity = openMechanic();
        openScheduledOrder(activity);
        setOnline(false);
        activity.findViewById(R.id.img_progress).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> shown(activity, WorkOrderScheduledFragment.class) && idle(activity));
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L);
        assertTrue(order.getResend());
        assertEquals(0, backend.received("POST", "workOrder").size());

        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> !DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getResend());
        assertEquals("IN_PROGRESS", posted("workOrder", 0).getAsJsonObject("workOrder").get("state").getAsString());
    }

    @Test
    public void aScheduleThatCannotBeSentIsKeptForResend() throws Exception {
        MechanicActivity activity = openMechanic();
        ListView list = activity.findViewById(R.id.list_workorders);
        list.performItemClick(null, 0, 0);
        waitUntil(() -> shown(activity, WorkOrderNewDetailsFragment.class));
        pickDate(activity, R.id.edit_begin_date, 2024, 0, 12);
        pickDate(activity, R.id.edit_end_date, 2024, 0, 14);
        setOnline(false);
        activity.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class) && idle(activity));
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L);
        assertTrue(order.getResend());
        assertEquals("2024-01-12", order.getBeginDate());
        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> !DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L).getResend());
        assertEquals("SCHEDULED", posted("workOrder", 0).getAsJsonObject("workOrder").get("state").getAsString());
    }

    /** The device's network (Robolectric's ConnectivityManager) and, with it, the backend's reach. */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        backend.setOffline(!online);
    }
}
