/*
 * Shows a countdown dialog that switches the driver to on-duty, either when the user confirms or
 * automatically when the countdown ends, unless the user cancels first. A static field holds the
 * most recently created instance so other code can reach it through getInstance or
 * stopAndDismissTimer. onCreateDialog keeps the activity screen on, builds the countdown and
 * starts it. Each tick records the remaining seconds and posts a text update, and the finish posts
 * goOnDuty plus a dismissal through the same Handler.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public class SwitchToOnDutyDialog extends DialogFragment {

    /**
     * Overwritten by every create call and cleared in onDestroy or stopAndDismissTimer.
     */
    private static SwitchToOnDutyDialog mTimerDialog;

    private CountDownTimer mTimer;
    private TextView mTimerText;
    /**
     * startTimer builds the countdown from this value, and each tick lowers it. Starting at 60
     * gives a 60000 ms countdown.
     */
    private int mLeftSeconds = 60;
    private Handler mHandler;

    private static final String KEY_LOCATION = "location";

    public static SwitchToOnDutyDialog create(String location){
        mTimerDialog = new SwitchToOnDutyDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_LOCATION,location);
        mTimerDialog.setArguments(bundle);
        return mTimerDialog;
    }

    public static SwitchToOnDutyDialog getInstance(){
        return mTimerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("ONDUTY","creating");

        // The Handler binds to the thread running onCreateDialog, so posted text updates and
        // goOnDuty run there.
        mHandler = new Handler();
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_eld_onduty, null, false);
        mTimerText = (TextView) content.findViewById(R.id.txt_time_left);
        // The flag goes on the activity window, not the dialog's, so the screen stays on during
        // the countdown. goOnDuty later keeps or clears it.
        WindowManager.LayoutParams at = getActivity().getWindow().getAttributes();
        at.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getActivity().getWindow().setAttributes(at);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .create();

        content.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is stopped before goOnDuty so onFinish cannot fire and switch state a
                // second time.
                stopTimer();
                goOnDuty();
                dialog.dismiss();
            }


        });

        content.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                dialog.dismiss();
            }
        });

        // startTimer only constructs the countdown; resumeTimer actually starts it, so both calls
        // are needed.
        startTimer();
        resumeTimer();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back press or outside touch also stops the countdown, so no automatic
        // on-duty switch happens.
        stopTimer();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        // Clears the static reference only if it still points here, so a newer instance from
        // create is left reachable.
        if (mTimerDialog == this) {
            mTimerDialog = null;
        }
        super.onDestroy();
    }

    private void goOnDuty() {
        if (getActivity() != null) {
            // After switching, the screen stays on only while plugged in; otherwise the keep-on
            // flag set in onCreateDialog is removed.
            if (RulesHolder.getInstance().isPluggedIn()) {
                WindowManager.LayoutParams at = getActivity().getWindow().getAttributes();
                at.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getActivity().getWindow().setAttributes(at);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Passes the location given to create, which may be null. The cast below requires the host
        // activity to be a DriverActivity.
        DrivingDialogHelper.goOnDuty(getContext(), getArguments().getString(KEY_LOCATION));
        if(getActivity() != null) {
            ((DriverActivity) getActivity()).updateState(DriverState.OnDuty);
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = null;
    }

    private void resumeTimer() {
        if (mTimer != null) {
            mTimer.start();
        }
    }

    private void startTimer() {
        stopTimer();

        // Total length is mLeftSeconds × 1000 ms, with one tick per 1000 ms.
        mTimer = new CountDownTimer(mLeftSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates; for example, 59400 ms left shows as 59.
                mLeftSeconds = (int) (millisUntilFinished / 1000);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTimerText.setText(String.valueOf(mLeftSeconds));
                    }
                });
            }

            @Override
            public void onFinish() {
                // Cleared so a later stopTimer does not try to cancel a timer that has already
                // finished.
                mTimer = null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ONDUTY","go onduty");
                        goOnDuty();
                        try {
                            // Dismissing is skipped when the fragment is no longer added. The
                            // catch covers dismissals attempted after the fragment state has been
                            // saved, which throw IllegalStateException.
                            if (isAdded()) {
                                dismiss();
                            }

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Lets code without a reference to the dialog stop the countdown before it fires and close the
     * dialog. Failures are logged rather than thrown.
     */
    public static void stopAndDismissTimer() {
        try {
            if (mTimerDialog != null) {
                mTimerDialog.stopTimer();
                mTimerDialog.dismiss();
                mTimerDialog = null;
            }
        } catch (Exception e) {
            ConnectionLog.e(SwitchToOnDutyDialog.class.getSimpleName(), "Unable to dismiss dialog: " + e.getMessage());
        }

    }
}
