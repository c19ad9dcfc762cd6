package com.syrabex.gorillatracks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrabex.gorillatracks.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example (README): Robolectric is the host. It creates GorillaApplication from the
 * manifest, the stand-in backend serves the app, the launcher LoginActivity comes up, and what the
 * screen shows is printed. With -Dstart.login=... -Dstart.password=... it signs in and prints the
 * screen of the role activity the app opens.
 */
public class StartExample extends AppTest {

    @Test
    public void start() {
        LoginActivity activity = startLoginActivity();
        print(activity);
        String login = System.getProperty("start.login");
        if (login != null) {
            Intent intent = signIn(activity, login, System.getProperty("start.password", ""));
            Activity role = Robolectric.buildActivity(roleActivity(intent), intent).setup().get();
            waitUntil(() -> true);
            print(role);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> roleActivity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println(indent + view.getClass().getSimpleName() + id + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
