package com.syrabex.gorillatracks.driverscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.fleetlocate.R;
import com.simplify.ink.InkView;
import com.squareup.picasso.PicassoProvider;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.addshippinginfo.AddShippingInfoFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.testing.WorkTesting;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the driver start-chain tests: a driver signed in from the start, DriverActivity opened
 * with the intent the app starts it with, and the steps of the chain as a driver takes them.
 */
public abstract class DriverFlowTest extends AppTest {
    protected DriverActivity activity;
    private ActivityController<DriverActivity> mController;
    /** Exceptions that ended up uncaught on some thread: on a device each one ends the app. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Before
    public void startLibraries() {
        // on a device Picasso's manifest provider gives it the context; Robolectric starts no providers
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        WorkTesting.initWorkManager(app);
        // the system's part of bindService: the activity's bind reaches the app's own service
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PositionTrackerService.class),
                Robolectric.buildService(PositionTrackerService.class).create().get().onBind(null));
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void closeApp() {
        // the activity's screens and tasks end with it, before the next test's app starts
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    /** Signs in and opens DriverActivity; returns once the sync has led to the vehicle screen. */
    protected DriverActivity startDriver(String login, String password) {
        Intent intent = "both".equals(login) ? signInChoosing(login, password, R.id.btn_role_driver) : signIn(login, password);
        mController = Robolectric.buildActivity(DriverActivity.class, intent).setup();
        activity = mController.get();
        waitFor(ConfirmCarFragment.class);
        return activity;
    }

    /**
     * A later start of a driver who passed the chain: signed in, the assigned vehicle accepted,
     * the login marked passed as the chain's last screen does; DriverActivity then opens the
     * dashboard.
     */
    protected DriverActivity startAtDashboard() {
        startDriver("driver", "driver1");
        click(R.id.btn_accept);
        waitFor(SetupRulesFragment.class);
        new CredentialsHelper(activity).markLoginPass();
        restart();
        waitFor(DrivingFragment.class);
        // the dashboard's progress stays up until it has read the driver's state
        waitUntil(() -> progress().getVisibility() == View.GONE);
        return activity;
    }

    /** The app's activity closed and opened again with the intent it was started with. */
    protected DriverActivity restart() {
        Intent intent = activity.getIntent();
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(DriverActivity.class, intent).setup();
        return activity = mController.get();
    }

    /** Waits until the current screen is of the type and returns it. */
    protected <T extends ContentFragment> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(activity.getCurrentFragment()) && activity.getCurrentFragment().getView() != null);
        return type.cast(activity.getCurrentFragment());
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    /** The dialog shown last, once it shows. */
    protected static Dialog dialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog shown last: android.R.id.button1 is the positive one. */
    protected static void press(int button) {
        dialog().findViewById(button).performClick();
        waitUntil(() -> true);
    }

    /** The labels of the list the dialog shown last holds. */
    protected static List<String> items() {
        ListView list = findList(dialog().getWindow().getDecorView());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return labels;
    }

    /** Picks the item whose label starts with the text in the list the dialog shown last holds. */
    protected static void choose(String label) {
        List<String> labels = items();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).startsWith(label)) {
                findList(dialog().getWindow().getDecorView()).performItemClick(null, i, i);
                waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + labels);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws a stroke on the signature view. */
    protected static void sign(InkView ink) {
        Bitmap stroke = Bitmap.createBitmap(ink.getWidth(), ink.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 10; x < ink.getWidth() - 10; x++) {
            stroke.setPixel(x, ink.getHeight() / 2 + (x % 20) - 10, Color.BLACK);
        }
        ink.drawBitmap(stroke, 0, 0, null);
    }

    /** Setup rules: Finish, skip the ELD, draw the signature the app asks for, Finish again. */
    protected void finishSetupRules() {
        waitFor(SetupRulesFragment.class);
        click(R.id.btn_finish);
        press(android.R.id.button1);
        Dialog signature = dialog();
        sign((InkView) signature.findViewById(R.id.view_signature));
        signature.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> backend.received("POST", "signature").size() == 1);
        click(R.id.btn_finish);
        press(android.R.id.button1);
    }

    /** From the vehicle screen: accept, set up, and leave the policies unsigned. */
    protected void toShippingInfo() {
        click(R.id.btn_accept);
        finishSetupRules();
        waitFor(PoliciesFragment.class);
        // the policies listed: Finish warns of the unsigned ones only then
        waitUntil(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter() != null
                && progress().getVisibility() == View.GONE);
        click(R.id.btn_finish);
        press(android.R.id.button1);
        waitFor(AddShippingInfoFragment.class);
    }

    /** The whole chain from the vehicle screen, the shipping info skipped. */
    protected DrivingFragment toDashboard() {
        toShippingInfo();
        click(R.id.btn_skip);
        return waitFor(DrivingFragment.class);
    }

    /** The activity's progress overlay (screens such as the dashboard have one of their own). */
    protected View progress() {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.lyt_fragment_holder).getParent();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getId() == R.id.lyt_progress) return content.getChildAt(i);
        }
        throw new AssertionError("no progress overlay");
    }

    /** Types the query into the vehicle or trailer search and returns the list once the result shows. */
    protected ListView search(String query) {
        ((EditText) activity.findViewById(R.id.edit_search_vehicle)).setText(query);
        ListView list = activity.findViewById(R.id.list_vehicles);
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** The stand-in's data with each text replaced (each must be there). */
    protected static String data(String... replacements) throws IOException {
        String data = Backend.defaultData();
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(replacements[i], data.contains(replacements[i]));
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        return data;
    }

    /** Taps an item of the left menu, which the driver can open only while it is unlocked. */
    protected void menu(int id) {
        DrawerLayout drawer = activity.findViewById(R.id.lyt_drawer);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        click(id);
    }

    protected static User currentUser() throws Exception {
        return DatabaseProvider.getInstance().getUserDao().queryForId(RulesHolder.getInstance().getCurrentUserId());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
