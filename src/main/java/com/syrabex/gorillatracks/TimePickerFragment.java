/*
 * Shows a time picker in an alert dialog and reports the chosen hour and minute to a listener.
 * createFragment stores the start time in the arguments, keeps the listener and context in fields
 * and shows the dialog; onCreateDialog then builds the picker from those arguments. The picker's
 * change listener keeps mHour and mMinute current, OK passes them on, and Cancel only dismisses.
 */
package com.syrabex.gorillatracks;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.pt.sdk.R;

/**
 * Time picker widget
 */
public class TimePickerFragment extends DialogFragment {

    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";

    private Context mContext;
    /**
     * Hold the picker's current value; seeded from the arguments and updated on every change.
     */
    private int mHour, mMinute;
    private OnTimeSetListener mListener;

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hour, int minute);
    }

    /**
     * Listener and context are kept only in fields, not in the arguments. Hour and minute survive
     * the fragment being recreated; the context then falls back to the host activity, but the
     * listener is lost.
     */
    public void createFragment(Activity activity, Context context, OnTimeSetListener listener, int hour, int minute) {
        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        mListener = listener;
        setArguments(args);

        mContext = context;

        // onCreateDialog reads the arguments without a null check, so they are set before show is
        // called.
        show(activity.getFragmentManager(), "Time picker");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int hour = args.getInt(ARG_HOUR);
        final int minute = args.getInt(ARG_MINUTE);
        mHour = hour;
        mMinute = minute;
        // Falls back to the host activity when no context was stored, as after the fragment is
        // recreated.
        if (mContext == null) {
            mContext = getActivity();
        }
        final TimePicker timePicker = new TimePicker(mContext);

        // Example: opened at 14:30 and moved to 9:05, OK reports hour 9 and minute 5.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
            }
        });
        // 12- or 24-hour display follows the device's system setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));

        int style;
        // Lollipop and later use the light alert theme; older versions use the dark one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            style = R.style.Theme_AppCompat_Light_Dialog_Alert;
        } else {
            style = R.style.Theme_AppCompat_Dialog_Alert;
        }

        // setHour and setMinute exist from API 23; older versions use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        AlertDialog dialog = new AlertDialog.Builder(mContext, style)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener, OK just closes the dialog.
                        if (mListener != null) {
                            mListener.onTimeSet(timePicker, mHour, mMinute);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(timePicker)
                .create();

        return dialog;
    }
}
