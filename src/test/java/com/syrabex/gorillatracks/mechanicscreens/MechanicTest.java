package com.syrabex.gorillatracks.mechanicscreens;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderNewFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderScheduledDetailsFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderScheduledFragment;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.testing.WorkTesting;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.reactivex.plugins.RxJavaPlugins;

import javax.imageio.ImageIO;

import backend.Backend;

/**
 * Base of the mechanic's job tests: each starts from the program's start, signs in as the
 * mechanic of the stand-in backend and runs MechanicActivity as the app opens it.
 */
public abstract class MechanicTest extends AppTest {
    /** Rx tasks (the app's sync, upload and download tasks) scheduled and not yet finished. */
    private static final AtomicInteger sRunning = new AtomicInteger();
    protected ActivityController<MechanicActivity> controller;

    /**
     * Picasso takes its context from its manifest provider, which Robolectric does not start;
     * FileProvider keeps the roots it found in a static map, which would point at an earlier test's
     * folders; WorkManager (feedback's log upload) runs synchronously.
     */
    @Before
    public void startProviders() throws Exception {
        RxJavaPlugins.setScheduleHandler(task -> () -> {
            sRunning.incrementAndGet();
            try {
                task.run();
            } finally {
                sRunning.decrementAndGet();
            }
        });
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.fleetlocate.com.squareup.picasso");
        WorkTesting.initWorkManager(RuntimeEnvironment.getApplication());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Signs in, starts MechanicActivity with the app's intent and waits for the sync screen to pass. */
    protected MechanicActivity startMechanic(String login, String password) {
        Intent intent = "both".equals(login) ? signInChoosing(login, password, R.id.btn_role_mechanic) : signIn(login, password);
        controller = Robolectric.buildActivity(MechanicActivity.class, intent).setup();
        final MechanicActivity activity = controller.get();
        // the policies listed: Finish warns of the unsigned ones only then
        waitUntil(() -> activity.findViewById(R.id.btn_finish) != null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null
                && activity.findViewById(R.id.lyt_progress).getVisibility() != View.VISIBLE);
        return activity;
    }

    /** Restarts the stand-in backend, before sign-in, on data changed by the test. */
    protected void useData(Consumer<JsonObject> change) throws IOException {
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        change.accept(data);
        int port = backend.getPort();
        backend.stop();
        backend = new Backend(port, data.toString()).start();
    }

    /** The i-th body the stand-in backend received by POST on the path, as JSON. */
    protected JsonObject posted(String path, int i) {
        return JsonParser.parseString(backend.received("POST", path).get(i)).getAsJsonObject();
    }

    /** The stand-in data with a signature stored for the mechanic, as the sync hands it to the app. */
    protected void useDataWithSignature(Consumer<JsonObject> change) throws IOException {
        useData(data -> {
            data.getAsJsonArray("users").get(1).getAsJsonObject().addProperty("signatureLink", "/files/sign-2.png");
            change.accept(data);
        });
    }

    /** A small JPEG photo. */
    protected static byte[] jpeg() {
        try {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            image.setRGB(10, 10, 0xff0000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a photo the backend holds under /files/name. */
    protected static void addFile(JsonObject data, String name) {
        if (!data.has("files")) data.add("files", new JsonObject());
        data.getAsJsonObject("files").addProperty(name, Base64.getEncoder().encodeToString(jpeg()));
    }

    /** The data's work order with the given id. */
    protected static JsonObject order(JsonObject data, long id) {
        for (JsonElement order : data.getAsJsonArray("workOrders")) {
            if (order.getAsJsonObject().get("id").getAsLong() == id) return order.getAsJsonObject();
        }
        throw new AssertionError("no work order " + id);
    }

    /** The start chain up to the new work orders: sync, then the policies screen left with Finish and Skip. */
    protected MechanicActivity openMechanic() {
        MechanicActivity activity = startMechanic("mechanic", "mechanic1");
        activity.findViewById(R.id.btn_finish).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class) && idle(activity));
        return activity;
    }

    /** Opens a left-menu item and waits for its new screen and its network work. */
    protected static <T extends ContentFragment> T menu(MechanicActivity activity, int menuId, Class<T> screen) {
        ContentFragment before = activity.getCurrentFragment();
        activity.findViewById(menuId).performClick();
        waitUntil(() -> activity.getCurrentFragment() != before && shown(activity, screen) && idle(activity));
        return screen.cast(activity.getCurrentFragment());
    }

    /** Opens the scheduled list and the first order in it. */
    protected static void openScheduledOrder(MechanicActivity activity) {
        ExpandableListView list = menu(activity, R.id.menu_workorders_scheduled, WorkOrderScheduledFragment.class)
                .getView().findViewById(R.id.list_orders);
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        waitUntil(() -> shown(activity, WorkOrderScheduledDetailsFragment.class) && idle(activity));
    }

    /** Lays a RecyclerView out and clicks the view with the id in the row at the position. */
    protected static void clickRow(RecyclerView recycler, int position, int viewId) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        waitUntil(() -> true);
    }

    /** True once the screen is the current one and has its view. */
    protected static boolean shown(MechanicActivity activity, Class<? extends ContentFragment> screen) {
        return screen.isInstance(activity.getCurrentFragment()) && activity.getCurrentFragment().getView() != null;
    }

    /** True once the progress overlay is gone and no task of the app runs. */
    protected static boolean idle(MechanicActivity activity) {
        return activity.findViewById(R.id.lyt_progress).getVisibility() != View.VISIBLE && sRunning.get() == 0;
    }

    /** Lets the test's last tasks end before the next test's app and database start. */
    @After
    public void finishTasks() {
        waitUntil(() -> sRunning.get() == 0);
        RxJavaPlugins.reset();
    }

    /** Picks a date in the picker the field opens. */
    protected static void pickDate(MechanicActivity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        waitUntil(() -> true);
    }
}
