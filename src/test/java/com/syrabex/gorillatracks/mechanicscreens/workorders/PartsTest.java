/*
 * Checks parts on a scheduled order. openParts clicks add part and builds ShowPartsActivity from
 * the intent the order started for a result. save presses the add item, waits for one POST to
 * parts/add and delivers the result back to the order. One test finds and adds a part; the other
 * deletes the only seeded part. In both, pressing back on the order sends the order's current
 * parts in a second POST.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


/** Job 6: parts from ShowPartsActivity, handed back to the order and saved on back. */
public class PartsTest extends MechanicTest {

    @Test
    public void aPartFoundAndAddedIsSavedAndHandedBack() throws Exception {
        useDataWithSignature(data -> { });
        MechanicActivity activity = openMechanic();
        openScheduledOrder(activity);
        ShowPartsActivity parts = openParts(activity);

        ((EditText) parts.findViewById(R.id.search_part)).setText("filter");
        RecyclerView found = parts.findViewById(R.id.parts_search_list);
        waitUntil(() -> found.getAdapter().getItemCount() == 2);
        // clickRow clicks the part_layout view in the first result row, which is the part checked
        // below.
        clickRow(found, 0, R.id.part_layout);
        save(activity, parts);

        JsonObject added = posted("parts/add", 0);
        // 6 is the scheduled order opened by openScheduledOrder.
        assertEquals(6, added.get("workorderId").getAsLong());
        assertEquals("Oil filter", added.getAsJsonArray("parts").get(0).getAsJsonObject().get("partName").getAsString());
        assertEquals("Oil filter", ((TextView) activity.findViewById(R.id.part_names)).getText().toString());
        assertEquals("12.5", ((TextView) activity.findViewById(R.id.edit_parts_cost)).getText().toString());

        // back from the order sends its parts again (SavePartTask)
        activity.onBackPressed();
        waitUntil(() -> backend.received("POST", "parts/add").size() == 2);
        // The second POST carries the same parts array as the first.
        assertEquals(added.get("parts"), posted("parts/add", 1).get("parts"));
    }

    @Test
    public void removingEveryPartEmptiesTheOrder() throws Exception {
        // Order 6 starts with one part, so deleting it leaves none.
        useDataWithSignature(data -> order(data, 6).add("parts", JsonParser.parseString(
                "[{\"id\": 1, \"partName\": \"Oil filter\", \"orderedQty\": 2, \"cost\": 12.5}]")));
        MechanicActivity activity = openMechanic();
        openScheduledOrder(activity);
        ShowPartsActivity parts = openParts(activity);
        // The delete button of the only row in the order's parts list.
        clickRow(parts.findViewById(R.id.parts_list), 0, R.id.btn_delete);
        save(activity, parts);

        // back from the order sends what the order now holds: no parts
        activity.onBackPressed();
        waitUntil(() -> backend.received("POST", "parts/add").size() == 2);
        // The parts field is sent as an empty array, not left out.
        assertEquals(new JsonArray(), posted("parts/add", 1).get("parts"));
    }

    private ShowPartsActivity openParts(MechanicActivity activity) {
        // Add part is expected only when the labour cost and parts sections both show.
        assertTrue(activity.findViewById(R.id.lyt_labour_cost).isShown() && activity.findViewById(R.id.lyt_add_parts).isShown());
        activity.findViewById(R.id.btn_add_part).performClick();
        // peek leaves the request in the queue. save later takes it with
        // getNextStartedActivityForResult to pair the result with it.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        // Robolectric records started activities without running them, so the parts screen is
        // built here from the captured intent, extras included.
        ActivityController<ShowPartsActivity> parts = Robolectric.buildActivity(ShowPartsActivity.class, started.intent).setup();
        return parts.get();
    }

    /** Presses the add item, waits for POST parts/add and hands the result back to the order. */
    private void save(MechanicActivity activity, ShowPartsActivity parts) {
        // The count is taken first, so the check for one more POST also works when earlier POSTs
        // exist.
        int sent = backend.received("POST", "parts/add").size();
        Shadows.shadowOf(parts).clickMenuItem(R.id.menu_add_part);
        // isFinishing turns true once the parts screen has called finish after the POST.
        waitUntil(() -> parts.isFinishing());
        assertEquals(sent + 1, backend.received("POST", "parts/add").size());
        ShadowActivity shadow = Shadows.shadowOf(parts);
        // receiveResult matches the intent to the pending request and calls the order's
        // onActivityResult with the parts screen's code and data.
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        waitUntil(() -> true);
    }
}
