package com.syrabex.gorillatracks.testing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.app.fleetlocate.R;
import com.google.firebase.FirebaseApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syrabex.gorillatracks.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Base of the tests that run the app against the stand-in backend: one port for the JVM (the
 * app reads it from the backend.host property when GorillaApplication starts), a fresh backend
 * for each test, the permissions the app asks for granted, and waiting on the main looper while
 * network calls finish on their threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static int sPort;
    protected Backend backend;

    @BeforeClass
    public static void pointAppAtBackend() throws IOException {
        if (sPort == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                sPort = socket.getLocalPort();
            }
        }
        System.setProperty("backend.host", "http://127.0.0.1:" + sPort);
    }

    @Before
    public void startBackend() throws IOException {
        backend = createBackend(sPort).start();
        // activities of earlier tests stay registered on the default EventBus: start a fresh one
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // on a device Firebase's manifest provider does this; Robolectric starts no providers
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A test that needs other data overrides this, e.g. with new Backend(port, changed json). */
    protected Backend createBackend(int port) throws IOException {
        return new Backend(port);
    }

    @After
    public void stopBackend() {
        backend.stop();
        // the app's database helper is process-wide: close it, however often a restart in the
        // test opened it, so that the next test's app opens its own
        OpenHelperManager.releaseHelper();
        try {
            Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
            count.setAccessible(true);
            if (count.getInt(null) > 0) {
                count.setInt(null, 1);
                OpenHelperManager.releaseHelper();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds (network replies arrive on other threads).
     * The 30 s limit leaves room for a busy CI host; a step normally takes well under a second.
     */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The launcher activity, started as the app starts it, with its login form shown. */
    public static LoginActivity startLoginActivity() {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.btn_login) != null);
        return activity;
    }

    /** Types the credentials into the login form and presses the login button. */
    public static void typeCredentialsAndLogin(Activity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.edit_login)).setText(login);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signs in from the start, accepts the terms, and returns the intent of the role activity the app opens. */
    public static Intent signIn(String login, String password) {
        return signIn(startLoginActivity(), login, password);
    }

    public static Intent signIn(final LoginActivity activity, String login, String password) {
        typeCredentialsAndLogin(activity, login, password);
        waitUntil(() -> activity.findViewById(R.id.btn_accept) != null);
        activity.findViewById(R.id.btn_accept).performClick();
        final org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = app.getNextStartedActivity()) != null);
        return started[0];
    }

    /** Signs in a user with both roles and picks one on the role screen: btn_role_driver or btn_role_mechanic. */
    public static Intent signInChoosing(String login, String password, int role) {
        final LoginActivity activity = startLoginActivity();
        typeCredentialsAndLogin(activity, login, password);
        waitUntil(() -> activity.findViewById(R.id.btn_accept) != null);
        activity.findViewById(R.id.btn_accept).performClick();
        waitUntil(() -> activity.findViewById(role) != null && activity.findViewById(role).isShown());
        activity.findViewById(role).performClick();
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    public static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
