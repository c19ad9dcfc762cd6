/*
 * Lets a driver send either today's log to FMCSA or, for DVIR documents, logs to a typed email
 * address, depending on the document type passed to create. onCreate converts today's stored log
 * into the network DailyLog held in mLastLog and fills in co-driver details from the server. For
 * daily logs it also asks the server for the last FMCSA transfer status, then raises or clears
 * data transfer diagnostic and malfunction events. The FMCSA path runs in a fixed order: sync
 * incomplete logs, reverse-geocode the current position, then upload the log with ELD readings and
 * the chosen transfer mode. mLastLog and mSendLogsMode are shared across these asynchronous steps.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.CoDriverResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.FmscaLastDateResponse;
import com.syrabex.gorillatrack.model.network.Position;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.SyncIncompleteLogsTask;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.AlertsToast;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.CustomEditText;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;

/**
 * This fragment is used to send daily logs by email.
 */
public class InspectionsSendByEmailFragment extends ContentFragment {

    /**
     * Argument key holding the ordinal of the DocumentType, which onCreate reads back.
     */
    private static final String KEY_DOCUMENTS_TYPE_TO_SEND = "documentsToSend";

    /**
     * These codes serve two roles: onCreate compares the server's DTCM type against them, and
     * DATA_TRANSFER_DD is also the transfer mode that the send button passes to the FMCSA upload.
     */
    private final static int DATA_TRANSFER_DD = 1;
    private final static int DATA_TRANSFER_MALFUNCTION = 2;
    private final static int NONE = 0;
    /**
     * Today's log in network form; it stays null when the database has no log for today, in which
     * case the co-driver lookup is skipped.
     */
    private DailyLog mLastLog;
    private EditText mEmailEdit;
    /**
     * Holds the notation text, which the FMCSA path requires to be non-empty; it is also the
     * second text value sent with a DVIR email.
     */
    private CustomEditText mEmailNonationEdit;
    private DocumentType mDocumentsToSend;
    /**
     * Written by sendLogsToFmcsa before the log sync starts and read only later when the upload
     * runs, so it carries the mode across the asynchronous chain.
     */
    private int mSendLogsMode = NONE;

    /**
     * Creates a new instance of the InspectionsSendByEmailFragment fragment.
     */
    public static InspectionsSendByEmailFragment create(DocumentType docType) {
        // The type is stored as its ordinal and mapped back through DocumentType.values(), so
        // reordering the enum would change what saved arguments mean.
        InspectionsSendByEmailFragment fragment = new InspectionsSendByEmailFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_DOCUMENTS_TYPE_TO_SEND, docType.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments fall back to ordinal 0, the enum's first constant.
        mDocumentsToSend = DocumentType.values()[this.getArguments().getInt(KEY_DOCUMENTS_TYPE_TO_SEND, 0)];

        try {
            PreferencesHelper prefs = new PreferencesHelper(getActivity());
            com.syrabex.gorillatrack.model.database.DailyLog todayLog = RulesHolder.getInstance().getDailyLogForToday();
            // The stored log is converted using the last saved time zone and cycle type.
            mLastLog = todayLog == null ? null : DailyLog.createFromDB(todayLog, prefs.getLastTimeZone(), prefs.getLastCycleType());
            // The co-driver fetch runs only when there is a log to receive the names.
            if (mLastLog != null) fetchCoDriverList(mLastLog.getDay());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (mDocumentsToSend == DocumentType.DAILY_LOG)  {
            showProgress();
            // Only the daily log path checks the server's last FMCSA transfer result; progress
            // stays visible until either callback hides it.
            NetworkProvider.getProvider().getInspectionService().getLastFMCSADate(new ApiCallback<FmscaLastDateResponse>() {
                @Override
                public void onSuccess(FmscaLastDateResponse data) {
                    hideProgress();
                    // A null body, or an answer arriving after the screen was left, leaves the
                    // diagnostic and malfunction state unchanged.
                    if (data == null || getActivity() == null) {
                        return;
                    }
                    // The type code is matched against the int constants. 0 clears an existing
                    // data transfer malfunction, and 1 records an orange data diagnostic event. 2
                    // records a compliance malfunction, reports it and shows an alert, while any
                    // other code changes nothing.
                    switch (data.getDtcmType()) {
                        case NONE:
                            //clear the DTCM malfunction if exists
                            DrivingFragmentHelper.clearDataTransferMalfuncitonIfExists(getActivity());
                            break;
                        case DATA_TRANSFER_DD:
                            //add the DTCM Data diagnostic event
                            RulesHolder.getInstance().
                                    addDataDiagnosticEvent(
                                            ViolationType.DATA_TRANSFER_DATA_DIAGNOSTIC,
                                            AlertSeverity.ORANGE
                                    );
                            Log.i("DD", "added Data Transfer Diaganostic Event");

                            //log event
                            DrivingFragmentHelper.logMalfunctionEvent(
                                    EldMalfunctionCode.DATA_TRANSFER_DATA_DIAGNOSTIC,
                                    true,
                                    getActivity());

                            break;
                        case DATA_TRANSFER_MALFUNCTION:
                            //add DTCM malfunction event
                            RulesHolder.getInstance().addMalfunctionViolation(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION);
                            MalfunctionLog.d(MalfunctionLogType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, "Data Transfer Compliance Malfunction", "");
                            // Reporting is limited by the sent-date check in
                            // sendDataTransferMalfunctionToServer.
                            sendDataTransferMalfunctionToServer(getActivity());
                            Log.i("Malfunction", "added Data Transfer Malfunction Event");
                            //log event
                            DrivingFragmentHelper.logMalfunctionEvent(
                                    EldMalfunctionCode.DATA_TRANSFER_COMPLIANCE_MALFUNCTION,
                                    true,
                                    getActivity());
                            //show alert toast
                            AlertsToast toast = new AlertsToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.lyt_alerts));
                            toast.showDTCMViolation();
                            break;
                    }
                }

                @Override
                public void onFailure(ApiError apiError) {
                    // On failure only the message is logged, and the diagnostic and malfunction
                    // state stay as they were.
                    hideProgress();
                    Log.e("Error", apiError.getMessage());
                }
            });
        }
    }

    /**
     * Sends the compliance malfunction to the server unless the stored sent date equals today's
     * date formatted from the rules calendar. A stored date equal to today's formatted string
     * skips the call, and any other stored value sends it.
     */
    private static void sendDataTransferMalfunctionToServer(Context context) {
        String currentDay = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        String date = preferencesHelper.getDataTransferMalfunctionSentDate();
        if (!date.equals(currentDay)) {
            RulesHolder.getInstance().sendMalfunctionToServer(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inf = LayoutInflater.from(getActivity());
        // The layout is inflated through the activity's inflater rather than the one passed in.
        View root = inf.inflate(R.layout.fragment_inspections_send_by_email, container, false);

        mEmailEdit = (EditText) root.findViewById(R.id.edit_email);
        mEmailNonationEdit = (CustomEditText) root.findViewById(R.id.edit_email_subject);
        root.findViewById(R.id.btn_send).setOnClickListener(mOnSend);

        // The daily log path does not use an email address, so its input area is hidden and the
        // click handler skips the address check for it.
        if (mDocumentsToSend == DocumentType.DAILY_LOG) {
            root.findViewById(R.id.lyt_email).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public int getTitle() {
        // A DAILY_LOG type always gets its own title; other types use the flex user title when
        // that preference is set, and the default title otherwise.
        if (mDocumentsToSend != null) {
            switch (mDocumentsToSend) {
                case DAILY_LOG:
                    return R.string.fragment_inspections_send_logs_by_email;
            }
        }

        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        if(preferencesHelper.getIsFlexUser()){
            return R.string.email_logs;
        }
        
        return R.string.fragment_inspections_send_by_email;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu is disabled while this screen is visible and re-enabled in onStop.
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    private View.OnClickListener mOnSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The email address is validated only for non-daily-log types; a failed check shows
            // the error alert below instead of sending.
            if ((mDocumentsToSend == DocumentType.DAILY_LOG) || CredentialsHelper.checkLoginString(mEmailEdit.getText().toString().trim())) {
                // Types other than DAILY_LOG and DVIR pass the address check but send nothing.
                switch (mDocumentsToSend) {
                    case DAILY_LOG:
                        String fmcsaNotation = mEmailNonationEdit.getText() == null ? null : mEmailNonationEdit.getText().toString();
                        // FMCSA uploads need a non-empty notation; an empty or null one shows an
                        // alert and sends nothing.
                        if (fmcsaNotation != null && !fmcsaNotation.isEmpty()) {
                            // Always starts the sync, geocode and upload chain with the
                            // DATA_TRANSFER_DD mode.
                            sendLogsToFmcsa(DATA_TRANSFER_DD);
                        } else {
                            DialogHelper.showAlert(
                                    getActivity(),
                                    getString(R.string.notation_heading),
                                    getString(R.string.empty_notation_alert_for_fmcsa)
                            );
                        }

                        break;
                    case DVIR:
                        showProgress();
                        // DVIR sends the trimmed address, the notation field text and today's log,
                        // which may be null; the observer reports the result.
                        addSubscription(NetworkProvider.getProvider().getInspectionService().sendLogsToEmail(mEmailEdit
                                .getText().toString().trim(), mEmailNonationEdit.getText().toString(), mLastLog), getOnSendObserver());
                        break;
                }
            } else {
                if (getActivity() != null) {
                    DialogHelper.showAlert(
                            getActivity(),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_fail_send_title),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_fail_email_send_message)
                    );
                }
            }
        }
    };

    /**
     * A successful email send hides progress and shows a confirmation dialog if the fragment is
     * still attached; an error only hides progress, with no message.
     */
    private ResourceObserver<? super BaseResponse> getOnSendObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse baseResponse) {
                hideProgress();
                if (getActivity() != null) {
                    DialogHelper.showAlert(
                            getActivity(),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_ok_send_title),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_ok_email_send_message)
                    );
                }
            }
        };
    }

    /**
     * Observer for the FMCSA upload. onNext shows the same success dialog as the email send,
     * onComplete records the send and today's date in the connection log, and an error only hides
     * progress.
     */
    private ResourceObserver<? super BaseResponse> getSendToFmcsaObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {
                ConnectionLog.d("Sent logs to FMCSA", "Successful");
                ConnectionLog.d("Sent logs to FMCSA date", DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()));
            }

            @Override
            public void onNext(BaseResponse baseResponse) {
                hideProgress();
                if (getActivity() != null) {
                    DialogHelper.showAlert(
                                    getActivity(),
                                    getActivity().getString(R.string.fragment_inspections_send_dialog_ok_send_title),
                                    getActivity().getString(R.string.fragment_inspections_send_dialog_ok_email_send_message)
                            );
                }
            }
        };
    }

    /**
     * Observer for the log sync. Only completion moves on to geocoding and then the upload, so a
     * sync error ends the chain after hiding progress.
     */
    private Observer<? super BaseResponse> getLogSyncObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {
                hideProgress();
                // Geocoding runs on a new thread and delivers on the main thread, where the
                // address subscriber starts the upload.
                GetGeoInfoTask.createTask(getActivity()).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(getAddressSubscriber());
            }

            @Override
            public void onNext(BaseResponse baseResponse) {
                hideProgress();
            }
        };
    }

    /**
     * Each address emitted starts an upload with it; a geocoding error or an empty result sends
     * nothing, since onError and onComplete do nothing.
     */
    private Observer<? super GetGeoInfoTask.GeoAddress> getAddressSubscriber() {
        return new Observer<GetGeoInfoTask.GeoAddress>() {
            @Override
            public void onNext(GetGeoInfoTask.GeoAddress value) {
                invokEmailLogsToFmcsaApi(value.value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        };
    }

    /**
     * The mode is stored first so that the upload, which runs after sync and geocoding finish,
     * reads the value chosen here.
     */
    private void sendLogsToFmcsa(int mode) {
        this.mSendLogsMode = mode;
        showProgress();
        SyncIncompleteLogsTask.create(getActivity()).
                subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(getLogSyncObserver());
    }

    /**
     * Offers transfer modes from the send_logs_to_fmcsa_modes array with the first item
     * preselected. The tapped item's position is passed straight through as the mode, so the array
     * order must match the mode codes. Cancel only dismisses the dialog.
     */
    private void showDataTransferOptionsDialog() {
        if (getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(
                            R.array.send_logs_to_fmcsa_modes, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendLogsToFmcsa(which);
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setTitle(R.string.mode_of_transfer)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Builds the FMCSA upload from today's log, the last ELD readings and the current position,
     * and sends it with the mode stored in mSendLogsMode.
     */
    private void invokEmailLogsToFmcsaApi(Address geocodedLocation) {
        PreferencesHelper preferences = new PreferencesHelper(getContext());

        // For ELD or AOBRD users, an empty ELD auth value on today's log, when there is one, is
        // filled with the connected device address before sending.
        if (preferences.getUseEld() || preferences.getIsAOBRD()) {
            // An auth value that is already present is kept.
            if (mLastLog != null && TextUtils.isEmpty(mLastLog.getEldAuthValue())) {
                String authValue = EldService.getDeviceAddress(getContext());
                Log.d("CSV", "CURRENT ELD AUTH IS EMPTY, SETTING CURRENT ELD AUTH VALUE: " + authValue);
                mLastLog.setEldAuthValue(authValue);
            }
        }

        // ELD readings of -1 are sent as 0, both in the position and in the request. For example,
        // an odometer of -1 becomes 0, while 12345 passes through unchanged.
        EldData data = EldService.getLastData(getActivity());

        // Without a tracked location, longitude and latitude are sent as 0.0. The vehicle comes
        // from the current user and the time from the rules calendar.
        Position position = Position.newPosition(
                RulesHolder.getInstance().getCurrentUser().getVehicle().getId(),
                PositionTrackerService.sCurrentLocation != null ? PositionTrackerService.sCurrentLocation.getLongitude() : 0.0,
                PositionTrackerService.sCurrentLocation != null ? PositionTrackerService.sCurrentLocation.getLatitude() : 0.0,
                RulesHolder.getInstance().getCalendar().getTimeInMillis(),
                RulesHolder.getInstance().getCurrentState().getNetworkName(),
                data.getOdometer() != -1 ? data.getOdometer() : 0,
                data.getEngineHours() != -1 ? data.getEngineHours() : 0
        );

        // The geocoded location is attached only when geocoding returned an address.
        if (geocodedLocation != null && position != null) {
            position.setGeocodedLocation(RulesHolder.getLocationFromAddress(geocodedLocation));
        }

        addSubscription(
                NetworkProvider.getProvider().getInspectionService().sendCsvLogsToEmail(
                        mEmailNonationEdit.getText().toString(),
                        mLastLog,
                        data.getEngineHours() != -1 ? data.getEngineHours() : 0,
                        data.getOdometer() != -1 ? data.getOdometer() : 0,
                        position,
                        mSendLogsMode
                ),
                getSendToFmcsaObserver()
        );
    }

    /**
     * Looks up the co-driver for the given day and the current user's vehicle. It does nothing
     * when offline, or when there is no current user id, no stored user or no vehicle.
     */
    private void fetchCoDriverList(String day) {
        if (NetworkUtils.isOnline(getActivity())) {
            Long userId = RulesHolder.getInstance().getCurrentUserId();
            if (userId != null) {
                try {
                    User user = DatabaseProvider
                            .getInstance()
                            .getUserDao()
                            .queryForId(userId);
                    if (user != null) {
                        Vehicle currentVehicle = user.getVehicle();
                        if (currentVehicle != null) {
                            showProgress();
                            // Progress shows during the call. On success the first co-driver is
                            // copied into mLastLog, and on failure the error goes to handleError
                            // only while the fragment is still added.
                            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCoDriverService().getCoDriversList(day, currentVehicle.getId()), new ApiCallback<CoDriverResponse[]>() {
                                @Override
                                public void onSuccess(CoDriverResponse[] data) {
                                    hideProgress();
                                    setCoDriverDetailsInLog(data);
                                }

                                @Override
                                public void onFailure(ApiError apiError) {
                                    hideProgress();
                                    if (isAdded()) {
                                        handleError(apiError);
                                    }
                                }
                            });
                        }
                    }
                } catch (SQLException sqlEx) {
                    sqlEx.printStackTrace();
                    // A database error shows a generic error alert.
                    DialogHelper.showAlert(getActivity(), getActivity().getString(R.string.error),
                            getString(R.string.gen_error_message));
                }
            }
        }
    }

    /**
     * Only the first entry is used, and a null or empty array leaves the log unchanged. This runs
     * only when mLastLog is non-null, because onCreate fetches co-drivers only then.
     */
    private void setCoDriverDetailsInLog(CoDriverResponse[] data) {
        if (data != null && data.length > 0) {
            mLastLog.setmCodriverFirstName(data[0].getFirstName());
            mLastLog.setmCodriverLastName(data[0].getLastName());
            // The id is widened to long for the log.
            mLastLog.setmCoDriverId(((long) data[0].getId()));
        }
    }
}
