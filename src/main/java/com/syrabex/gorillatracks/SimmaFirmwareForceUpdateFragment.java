/*
 * Shows a forced firmware update screen for the connected ELD device and runs the update on a
 * worker thread. Hardware and software versions come from the fragment arguments in onCreate.
 * onCreateView then shows the progress bar, hides the host's alert area and starts the update at
 * once. When the device is connected, the ELD service is turned off and a helper connects to the
 * stored device address, reporting back through callbacks that post result dialogs to the UI
 * thread. Failure and not-connected lead to the driving screen, success leads to settings, and
 * back presses are refused throughout.
 */
package com.syrabex.gorillatracks;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.eld.EldInfoFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SettingsFragment;
import com.syrabex.gorillatracks.helpers.SimmaOTAUpdateHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public class SimmaFirmwareForceUpdateFragment extends ContentFragment {

    /**
     * Set only when attached to a DriverActivity; onCreate reads the arguments only when this is
     * non-null.
     */
    private Activity mContext;
    /**
     * Passed to the update helper as the target software version; stays 0 when the argument is
     * absent or not read.
     */
    private int mSoftwareVersion;
    /**
     * Only used by getDeviceType to choose the device type string.
     */
    private int mHardwareVersion;


    private ProgressBar mProgressBar;
    private TextView mProgressTitle;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The menu is switched off on attach, matching the refused back press below.
        setMenuEnabled(false);

        if (activity instanceof DriverActivity) {
            mContext = activity;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a host other than DriverActivity both versions stay 0, which later gives device
        // type AOBRD.
        if (mContext != null) {
            Bundle args = getArguments();
            if (args != null) {
                mHardwareVersion = args.getInt("hardware", 0);
                mSoftwareVersion = args.getInt("software", 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = getView(inflater, container);

        TextView deviceType = (TextView)view.findViewById(R.id.txt_device_type);
        setDeviceTypeText(deviceType);

        mProgressTitle = (TextView) view.findViewById(R.id.txt_progress_title);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Progress is visible from the start, because the update begins before this view is
        // returned.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressTitle.setText("Update in progress...");

        // Looks up the alert area in the host activity's layout, not in this fragment's view, and
        // hides it during the update.
        ViewGroup llAlerts = getActivity().findViewById(R.id.lyt_alerts);
        llAlerts.setVisibility(View.GONE);

        // The worker-thread callbacks later touch mProgressBar and mProgressTitle, so both are
        // assigned above before the update starts.
        updateSimmaFirmWare();

        return view;
    }

    /**
     * Inflates with the activity's inflater rather than the one passed in; subclasses can override
     * it to supply another layout.
     */
    protected View getView(LayoutInflater inflater, ViewGroup container) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_simma_firmware_force_update, container, false);
    }

    /**
     * Maps the saved hardware key to a label; a protocol other than these three cases leaves the
     * layout's default text.
     */
    private void setDeviceTypeText(TextView textView) {
        int savedHardWare = Vehicle.getHardwareDeviceKey(getActivity());
        InterfaceProtocol selectedProtocol = InterfaceProtocol.fromId(savedHardWare);
        switch (selectedProtocol) {
            case Simma:
                textView.setText(getString(R.string.hardware_type_prime8));
                break;
            case Geometris:
                textView.setText(getString(R.string.hardware_type_prime8_connect));
                break;
            case IOSIX:
                textView.setText(getString(R.string.hardware_type_prime8_compact));
                break;
        }
    }

    private void updateSimmaFirmWare() {

        // Uses the service's last known status; any status other than CONNECTED only shows the
        // info alert.
        if (EldService.getLastStatus(getActivity()) == EldStatus.CONNECTED) {
            Log.d("SIMMA_OTA", "updateSimmaFirmWare -----> EldService.getLastStatus(getActivity()) == EldStatus.CONNECTED");
            // The ELD service is disabled and flagged off before the helper opens its own
            // connection to the same address.
            if (EldService.getEldApplicationInstance() != null)
                EldService.getEldApplicationInstance().disable();
            EldService.setEldEnabled(getActivity(), false);

            // Read on the UI thread and captured as final for use in the worker thread.
            final String address = EldService.getDeviceAddress(getActivity());

            // Connecting and flashing run off the UI thread; all view changes in the callbacks are
            // posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    EldInfoFragment.OnSimmaFirmwareUpdate onSimmaFirmwareUpdate = new EldInfoFragment.OnSimmaFirmwareUpdate() {
                        @Override
                        public void startUpdate() {
                            showProgress(getString(R.string.updating));
                        }

                        @Override
                        public void doUpdate() {

                        }

                        @Override
                        public void showFailureDialog() {
                            Log.d("SIMMA_OTA", "showFailureDialog");
                            hideProgress();
                            Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    mProgressTitle.setVisibility(View.INVISIBLE);

                                    showFailureAlert();
                                }
                            });

                        }

                        @Override
                        public void showSuccessDialog() {
                            Log.d("SIMMA_OTA", "showSuccessDialog");
                            Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The OTA-started flag is cleared only on the success path.
                                    EldService.setSimmaOTAStarted(false);
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    mProgressTitle.setVisibility(View.INVISIBLE);

                                    // The qualified call reaches the fragment's own
                                    // showSuccessDialog, not this callback method of the same
                                    // name.
                                    SimmaFirmwareForceUpdateFragment.this.showSuccessDialog();
                                }
                            });

                        }
                    };

                    // Example: hardware version 0x3C gives "ELD"; the default 0 gives "AOBRD".
                    String deviceType = getDeviceType();

                    SimmaOTAUpdateHelper simmaOTAUpdateHelper = new SimmaOTAUpdateHelper(
                            getActivity(),
                            onSimmaFirmwareUpdate,
                            deviceType,
                            mSoftwareVersion);

                    // A null result from connectDevice means no socket was opened, so the failure
                    // alert is shown and updateFirmware is never called.
                    if (simmaOTAUpdateHelper.connectDevice(address, false) == null) {
                        Log.d("SIMMA_OTA", "socket == null -----> Update Failed");
                        // Called on the worker thread; showFailureAlert posts its dialog to the UI
                        // thread itself.
                        showFailureAlert();
                    } else {
                        Log.d("SIMMA_OTA", "updateFirmware called");
                        simmaOTAUpdateHelper.updateFirmware();
                    }
                }
            }).start();
        } else {
            // When not connected, only an info alert appears. Its OK button leads to the driving
            // screen, as after a failed update.
            DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.please_connect),
                    new Runnable() {
                        @Override
                        public void run() {
                            startFragment(new DrivingFragment());
                        }
                    });
        }
    }

    /**
     * Callable from the worker thread because it posts to the UI thread; the activity is checked
     * again inside the posted task since the fragment may detach in between.
     */
    private void showFailureAlert() {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        DialogHelper.showAlert(getActivity(),
                                getString(R.string.error),
                                getString(R.string.firmware_update_failed),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // OK on the failure alert returns to the driving screen.
                                        startFragment(new DrivingFragment());
                                    }
                                });
                    } else {
                        ConnectionLog.w("CONNECTION", "ACTIVITY IS NULL");
                    }
                }
            });

        } else {
            ConnectionLog.w("CONNECTION", "ACTIVITY IS NULL");
        }
    }

    /**
     * Shows its dialog directly, so it must run on the UI thread; its only caller posts it there.
     * OK leads to the settings screen.
     */
    private void showSuccessDialog() {
        if (getActivity() != null) {
            DialogHelper.showAlert(getActivity(),
                    getString(R.string.info),
                    getString(R.string.firmware_updated_msg), new Runnable() {
                        @Override
                        public void run() {
                            startFragment(new SettingsFragment());
                        }
                    });

        } else {
            ConnectionLog.w("CONNECTION", "ACTIVITY IS NULL");
        }
    }

    /**
     * Any hardware version other than 0x3C, including the default 0, maps to AOBRD.
     */
    private String getDeviceType() {

        String deviceType = "AOBRD";
        if (mHardwareVersion == 0x3C)
            deviceType = "ELD";

        return deviceType;
    }

    @Override
    public boolean onBackPress(boolean byButton) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), R.string.back_btn_disabled_message, Toast.LENGTH_SHORT).show();
        else {
            Log.w("CONNECTION", "ACTIVITY IS NULL");
        }
        return true;

    }

    @Override
    public int getTitle() {
        return R.string.fragment_simma_update_title;
    }

}
