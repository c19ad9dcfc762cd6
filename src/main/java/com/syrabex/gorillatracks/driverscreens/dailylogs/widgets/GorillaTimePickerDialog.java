/*
 * Shows a stock time picker dialog and then resizes its window to a fixed size in dip, capped at
 * 95% of the screen on each axis. show builds and displays the dialog, then applies the size from
 * getRectInPx. getRectInPx converts the fixed dip sizes through convertDipToPx and keeps the
 * smaller of each one and the scaled screen size.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class GorillaTimePickerDialog {

    private static final float SCALE = 0.95f;
    private static final int WIDTH_DIP = 680;
    private static final int HEIGHT_DIP = 380;

    public static Dialog show(Activity activity, TimePickerDialog.OnTimeSetListener listener,
                              int hourOfDay, int minute, boolean is24HourView) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                activity, listener,  hourOfDay, minute, is24HourView);
        // The window is resized only after show(), so the new layout applies to the window that is
        // on screen.
        timePickerDialog.show();

        Rect dialogRect = getRectInPx(activity);
        timePickerDialog.getWindow().setLayout(
                dialogRect.width(),
                dialogRect.height());
        return timePickerDialog;
    }

    private static Rect getRectInPx(Activity activity) {
        // Limit the dialog to a fixed size, but no more than a share of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // At density 2.0, 680 dip becomes 1360 px. On a screen 1080 px wide the cap is 1080 * 0.95
        // = 1026, so the width is 1026.
        int width = (int) Math.min(metrics.widthPixels * SCALE, convertDipToPx(activity, WIDTH_DIP));
        int height = (int) Math.min(metrics.heightPixels * SCALE, convertDipToPx(activity, HEIGHT_DIP));
        return new Rect(0, 0, width, height);
    }

    private static int convertDipToPx(Context context, float dip) {
        // Get the screen's density scale
        final float scale;
        scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero, so 380 dip at density 1.5 gives 570 px.
        return (int) (dip * scale);
    }

}
