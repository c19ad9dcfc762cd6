/*
 * Walks the driver's documents screens end to end through DriverJobTest helpers. It opens the
 * screen from the menu and visits one category and back. It then creates a document from a photo
 * whose location fills in by itself, and checks the upload against the stored row. The document is
 * then listed under the Other tab, opened, and finally swiped and deleted, which sends a DELETE
 * and empties both the list and the table. Each step waits for the expected fragment before
 * acting, because the screens change asynchronously.
 */
package com.syrabex.gorillatracks.driverscreens.documents;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** Issue 7, job 8: the driver's documents, from the driver's menu. */
public class DocumentsTest extends DriverJobTest {

    @Test
    public void documentIsPhotographedLocatedSentShownAndDeleted() throws Exception {
        startAtDashboard();
        installCamera();
        menu(R.id.menu_documents);
        waitFor(DocumentsCategoryFragment.class);
        click(R.id.btn_category_bills_of_lading);
        // Going into a category and back checks that back returns to the category screen before a
        // document is added.
        waitFor(DocumentsCategoryListFragment.class);
        activity.onBackPressed();
        waitFor(DocumentsCategoryFragment.class);

        // a new document: the photo, its place, then it is sent
        click(R.id.btn_add_doc);
        takePhoto(activity);
        waitFor(DocumentCreateFragment.class);
        // The location field fills in asynchronously. Saving before it reads "Dallas, TX" would
        // send another location and fail the check on the upload.
        waitUntil(() -> "Dallas, TX".equals(((TextView) activity.findViewById(R.id.edit_location)).getText().toString()));
        click(R.id.btn_save_doc);
        waitUntil(() -> backend.received("POST", "dailyDocuments").size() == 1);
        JSONObject sent = json(backend.received("POST", "dailyDocuments").get(0));
        // The table holds only this document, so its first row is the one just uploaded, and its
        // file name must match the upload's.
        EldDocument row = DatabaseProvider.getInstance().getEldDocumentDao().queryForAll().get(0);
        assertEquals("DAILY_OTHER", sent.getJSONObject("description").getString("type"));
        assertEquals("Dallas, TX", sent.getJSONObject("description").getString("location"));
        assertEquals(row.getFileName(), sent.getJSONArray("document").getJSONObject(0).getString("fileName"));
        // refresh returns 1 while the row still exists. isSend turns true once the upload's result
        // is written back to the row.
        waitUntil(() -> DatabaseProvider.getInstance().getEldDocumentDao().refresh(row) == 1 && row.isSend());

        // the Other tab lists it; a tap shows it
        waitFor(DocumentsCategoryFragment.class);
        // The upload's type is DAILY_OTHER, so the document is listed under the Other tab.
        click(R.id.tab_others);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_other).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.list_documents);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(DocumentViewFragment.class);
        assertEquals("Dallas, TX", ((TextView) activity.findViewById(R.id.txt_location)).getText().toString());
        activity.onBackPressed();
        waitFor(DocumentsCategoryFragment.class);
        click(R.id.tab_others);

        // swiped away, undone with a tap, swiped again and deleted
        ListView documents = (ListView) activity.findViewById(R.id.list_documents);
        // swipe reads the first row's position and size, so the row must be laid out first.
        waitUntil(() -> documents.getChildCount() == 1);
        swipe(documents);
        ViewGroup item = (ViewGroup) documents.getChildAt(0);
        // After a swipe, the row's second child is shown. A tap on the row brings the first child
        // back and hides the second.
        assertEquals(View.VISIBLE, item.getChildAt(1).getVisibility());
        documents.performItemClick(item, 0, 0);
        assertEquals(View.VISIBLE, item.getChildAt(0).getVisibility());
        assertEquals(View.GONE, item.getChildAt(1).getVisibility());
        swipe(documents);
        item.findViewById(R.id.txt_delete).performClick();
        // The DELETE path carries the external id written into the row after the upload.
        waitUntil(() -> backend.received("DELETE", "dailyDocuments/" + row.getExternalId()).size() == 1);
        assertEquals(0, documents.getAdapter().getCount());
        assertEquals(0, DatabaseProvider.getInstance().getEldDocumentDao().countOf());
    }

    /** A finger swiping the list's first row to the right. */
    private static void swipe(ListView list) {
        // The finger goes down 20 px in from the list's left edge, at the first row's vertical
        // centre. It then moves in 10 steps of width/12, 30 ms apart, and lifts at 330 ms on the
        // last step's x. For a 1200 px wide list, the moves run from 120 to 1020 and the lift is
        // at 1020. Idling the main looper for a second afterwards lets the row's animation finish
        // before the test reads its children.
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        View row = list.getChildAt(0);
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        float x = at[0] + 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 12f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, x + list.getWidth() * 10 / 12f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
