package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.firebase.MessagingService;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.testing.ShadowFusedLocationProviderClient;
import com.syrabex.gorillatracks.testing.WorkTesting;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Base of the driver-screen tests: a driver signed in from the start, DriverActivity opened as the
 * app opens it, and small helpers to store a day's entries, find the dialogs the screens open and
 * act on the stand-in backend as another user.
 */
@Config(shadows = ShadowFusedLocationProviderClient.class)
public abstract class DriverScreenTest extends AppTest {
    protected DriverActivity activity;
    private ActivityController<DriverActivity> mController;

    /** Signs in and opens DriverActivity; returns once the driver's data is synced. */
    protected DriverActivity startDriver(String login, String password) {
        WorkTesting.initWorkManager(RuntimeEnvironment.getApplication());
        // FileProvider keeps the roots it read first (an earlier test's storage) in a static cache
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Intent intent = signIn(login, password);
        mController = Robolectric.buildActivity(DriverActivity.class, intent).setup();
        activity = mController.get();
        waitUntil(() -> activity.getCurrentFragment() != null
                && !(activity.getCurrentFragment() instanceof SyncDriverProgressFragment));
        // the days up to today, as the dashboard and the daily logs list make them
        RulesHolder.getInstance().initDay();
        return activity;
    }

    /** Closes the activity, so that it no longer takes the app's events in later tests. */
    @After
    public void closeDriver() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** Taps an item of the left menu. */
    protected void menu(int id) {
        activity.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    protected static String day(int daysBack) {
        Calendar calendar = RulesHolder.getInstance().getCalendar();
        calendar.add(Calendar.DATE, -daysBack);
        return DateFormatter.getFormattedDate(calendar);
    }

    /** The signed-in driver's own (not pending) log of the day. */
    protected static DailyLog log(String day) throws Exception {
        return DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where().ne("pending", true)
                .and().eq("day", day).and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).queryForFirst();
    }

    /** The day's entries in time order: state, start and end minute. */
    protected static List<String> states(String day) throws Exception {
        List<DailyLogEntry> entries = new ArrayList<>(log(day).getEntries());
        Collections.sort(entries);
        List<String> result = new ArrayList<>();
        for (DailyLogEntry e : entries) {
            result.add(e.getDriverState() + " " + e.getStartTime() + "-" + e.getEndTime());
        }
        return result;
    }

    /** Replaces the log's entries with the given ones: state, start and end minute, repeated. */
    protected static DailyLog entries(DailyLog log, Object... stateStartEnd) throws Exception {
        DatabaseProvider.getInstance().getDailyLogEntryDao().delete(log.getEntries());
        for (int i = 0; i < stateStartEnd.length; i += 3) {
            DailyLogEntry entry = new DailyLogEntry(log);
            entry.setDriverStatus((DriverState) stateStartEnd[i]);
            entry.setStartTime(((Number) stateStartEnd[i + 1]).longValue());
            entry.setEndTime(((Number) stateStartEnd[i + 2]).longValue());
            DatabaseProvider.getInstance().getDailyLogEntryDao().create(entry);
        }
        DatabaseProvider.getInstance().getDailyLogDao().refresh(log);
        return log;
    }

    /** The content of the dialog the given dialog fragment shows, once it is shown. */
    protected View dialog(Class<? extends DialogFragment> type) {
        final DialogFragment[] found = new DialogFragment[1];
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    found[0] = (DialogFragment) f;
                }
            }
            return found[0] != null;
        });
        Dialog shown = found[0].getDialog();
        return shown.getWindow().getDecorView();
    }

    /** Taps the child of a list at its centre, as a finger would (down, then up). */
    protected static void tap(View parent, View child) {
        int[] p = new int[2];
        int[] c = new int[2];
        parent.getLocationInWindow(p);
        child.getLocationInWindow(c);
        float x = c[0] - p[0] + child.getWidth() / 2f;
        float y = c[1] - p[1] + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitUntil(() -> true);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert shown last, once it shows. */
    protected static void pressAlertButton(int which) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        waitUntil(() -> true);
    }

    /** Delivers a push message of the given notification type, as Firebase hands it to the app. */
    protected void push(String notificationType) {
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage.Builder("fleet@fcm")
                .addData(MessagingService.KEY, notificationType).build());
        waitUntil(() -> true);
    }

    /** Signs in to the stand-in backend as another user, sends one request and signs out; returns the reply. */
    protected String asUser(String login, String password, String method, String path, String body) throws Exception {
        String base = System.getProperty("backend.host") + "/mobile/api/";
        HttpURLConnection auth = (HttpURLConnection) new URL(base + "login").openConnection();
        auth.setRequestMethod("POST");
        auth.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
        String token = read(auth, "{\"isNeedNewToken\":true}").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        HttpURLConnection call = (HttpURLConnection) new URL(base + path).openConnection();
        call.setRequestMethod(method);
        call.setRequestProperty("FleetmgRestToken", token);
        String reply = read(call, body);
        HttpURLConnection logout = (HttpURLConnection) new URL(base + "logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("FleetmgRestToken", token);
        read(logout, "{}");
        return reply;
    }

    private static String read(HttpURLConnection connection, String body) throws Exception {
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
