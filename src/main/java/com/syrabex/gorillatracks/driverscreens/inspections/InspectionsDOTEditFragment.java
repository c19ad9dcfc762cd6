/*
 * Shows the screen for one stored DOT inspection that is in progress. The inspection id comes in
 * through the arguments bundle that create builds, and onCreate reads it back. The buttons lead to
 * post-processing, vehicle inspection, logbook review, and sending logs by email or fax. The
 * post-processing and vehicle handlers first drop sound attachments whose files are missing or
 * under 100 bytes. onStart disables the menu and stops sound playback, and onStop enables the menu
 * again. A back press asks for confirmation and deletes the inspection when its saved params lack
 * an "acceptable" entry.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.GetDocumentsTask;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.sound.SoundServiceHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InspectionsDOTEditFragment extends ContentFragment {
    /**
     * Bundle key under which create stores the inspection id and onCreate reads it back.
     */
    private static final String KEY_INSPECTION_ID = "inspectionId";
    /**
     * Id of the inspection being edited, set in onCreate. It is set to null once the user accepts
     * a back-press confirmation, and after that onBackPress lets navigation proceed without asking
     * again.
     */
    private Long mInspectionId;

    /**
     * Prunes broken sound attachments, then starts playback of the inspection's tracks if it had
     * any sound file, then opens the post-processing edit screen.
     */
    private View.OnClickListener mOnPostprocess = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (getActivity() == null) {
                return;
            }

            Inspection inspection;
            try {
                inspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(mInspectionId);
                // Set for every Sound-type file, including ones removed below, so playback is
                // requested whenever the inspection had a sound attachment at all.
                boolean isSound = false;
                List<InspectionFile> removeFiles = new LinkedList<>();
                if (inspection != null && inspection.getFiles() != null) {
                    for (InspectionFile f : inspection.getFiles()) {
                        if (f.getFileType().equals(InspectionFileType.Sound)) {
                            // A recording counts as broken when its file is absent or shorter than
                            // 100 bytes. For example, a 60-byte file has its record queued for
                            // removal and the file itself deleted.
                            if (!FilesHelper.getFileByName(getActivity(), f.getFilename()).exists() || FilesHelper.getFileByName(getActivity(), f.getFilename()).length() < 100) {
                                removeFiles.add(f);
                                if (FilesHelper.getFileByName(getActivity(), f.getFilename()).exists()) {
                                    FilesHelper.getFileByName(getActivity(), f.getFilename()).delete();
                                }
                            }
                            isSound = true;
                        }
                    }
                }
                // Removes the collected records in one batch after the loop. The list is empty
                // when every sound file passed the check or the inspection was not found.
                DatabaseProvider.getInstance().getInspectionFileDao().delete(removeFiles);
                if (isSound) {
                    SoundServiceHelper.startPlayingTracksOfInspection(mInspectionId, getActivity());

                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Reached even after a SQLException, so the edit screen opens whether or not the
            // cleanup succeeded.
            startFragmentWithStacking(InspectionsEditFragment.create(mInspectionId, true));
        }
    };
    private View.OnClickListener mEmailLogs = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The email screen is opened for DVIR documents only.
            startFragmentWithStacking(InspectionsSendByEmailFragment.create(DocumentType.DVIR));
        }
    };
    private View.OnClickListener mFaxLogs = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startFragmentWithStacking(new InspectionsSendByFaxFragment());
        }
    };
    /**
     * Runs the same broken-sound cleanup as post-processing but starts no playback, then opens the
     * vehicle inspection screen for this inspection.
     */
    private View.OnClickListener mStartVehicle = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (getActivity() == null) {
                return;
            }

            Inspection inspection;
            try {
                inspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(mInspectionId);
                List<InspectionFile> removeFiles = new LinkedList<>();
                if (inspection != null && inspection.getFiles() != null) {
                    for (InspectionFile f : inspection.getFiles()) {
                        if (f.getFileType().equals(InspectionFileType.Sound)) {
                            if (!FilesHelper.getFileByName(getActivity(), f.getFilename()).exists() || FilesHelper.getFileByName(getActivity(), f.getFilename()).length() < 100) {
                                removeFiles.add(f);
                                if (FilesHelper.getFileByName(getActivity(), f.getFilename()).exists()) {
                                    FilesHelper.getFileByName(getActivity(), f.getFilename()).delete();
                                }
                            }
                        }
                    }
                }
                DatabaseProvider.getInstance().getInspectionFileDao().delete(removeFiles);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Runs even when the database query failed, so vehicle inspection is never blocked by
            // the cleanup.
            startFragmentWithStacking(InspectionsVehicleFragment.create(mInspectionId));
        }
    };
    /**
     * Refreshes documents through GetDocumentsTask behind a progress indicator. It then opens the
     * logbook list for daily logs, DVIR, DOT and incomplete daily logs.
     */
    private View.OnClickListener mStartLogs = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() == null) {
                return;
            }
            showProgress();
            addSubscription(GetDocumentsTask.create(getActivity(), false),
                    new ResourceObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean o) {
                            hideProgress();
                            startFragmentWithStacking(LogbooksFragment.create(DocumentType.DAILY_LOG, DocumentType.DVIR, DocumentType.DOT, DocumentType.INCOMPLETE_DAILY_LOG));
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            // The same screen opens on error, so a failed refresh does not block
                            // navigation.
                            startFragmentWithStacking(LogbooksFragment.create(DocumentType.DAILY_LOG, DocumentType.DVIR, DocumentType.DOT, DocumentType.INCOMPLETE_DAILY_LOG));
                        }

                        // Navigation is driven by onNext or onError, so completion needs no
                        // action.
                        @Override
                        public void onComplete() {

                        }
                    });
        }
    };

    /**
     * inspectionId must be non-null, because putLong unboxes it. Storing it in the arguments lets
     * the id survive when the fragment is recreated.
     */
    public static InspectionsDOTEditFragment create(Long inspectionId) {
        InspectionsDOTEditFragment fragment = new InspectionsDOTEditFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_INSPECTION_ID, inspectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getLong returns a primitive that is boxed here, so mInspectionId is non-null after
        // onCreate until a back-press confirmation clears it.
        mInspectionId = arguments.getLong(KEY_INSPECTION_ID);
    }

    @Override
    public boolean onBackPress(boolean fromToolbar) {
        // A null id means the user already confirmed leaving, so the menu is enabled again and
        // false lets the default back handling run.
        if (mInspectionId == null) {
            setMenuEnabled(true);
            return false;
        }

        final Inspection mInspection;

        try {
            mInspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(mInspectionId);
        } catch (SQLException e) {
            // If the inspection cannot be queried, the screen is left without any prompt.
            setMenuEnabled(true);
            e.printStackTrace();
            return false;
        }
        Map<String, String> params = InspectionPagesHelper.getParams(mInspection);

        // Without an "acceptable" entry the inspection is treated as unfinished, and confirming
        // deletes it from the database before going back.
        if (!params.containsKey("acceptable")) {
            DialogHelper.askConfirm(getActivity(),
                    getString(R.string.dialog_confirm_inspection_done),
                    getString(R.string.dialog_confirm_inspection_message_dismiss),
                    getString(R.string.dialog_confirm_inspection_ok_dismiss), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DatabaseProvider.getInstance().getInspectionDao().delete(mInspection);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            mInspectionId = null;
                            back();
                        }
                    });
        } else {
            DialogHelper.askConfirm(getActivity(),
                    getString(R.string.dialog_confirm_inspection_done),
                    getString(R.string.dialog_confirm_inspection_message_done),
                    getString(R.string.dialog_confirm_inspection_ok_done), new Runnable() {
                        @Override
                        public void run() {
                            // Here the saved inspection is kept. Clearing the id makes the next
                            // onBackPress call return false at once.
                            mInspectionId = null;
                            back();
                        }
                    });
        }
        // True consumes this back press while the dialog is open. Leaving happens only through a
        // confirm callback.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lf = LayoutInflater.from(getActivity());

        View view = lf.inflate(R.layout.fragment_inspection_dot_running, container, false);
        View startBtn = view.findViewById(R.id.btn_start_postprocess);
        startBtn.setOnClickListener(mOnPostprocess);

        View emailBtn = view.findViewById(R.id.btn_email_logs);
        emailBtn.setOnClickListener(mEmailLogs);
        // Flex users see different texts on the email button, the logs section header and the info
        // line.
        if (new PreferencesHelper(getActivity()).getIsFlexUser()) {
            ((TextView) view.findViewById(R.id.btn_email_logs)).setText(getText(R.string.email_logs));

        }
        view.findViewById(R.id.btn_fax_logs).setOnClickListener(mFaxLogs);

        view.findViewById(R.id.btn_inspect_vehicle).setOnClickListener(mStartVehicle);
        view.findViewById(R.id.btn_inspect_logbooks).setOnClickListener(mStartLogs);


        if (new PreferencesHelper(getActivity()).getIsFlexUser()) {
            ((TextView) view.findViewById(R.id.inspect_logs)).setText(getText(R.string.inspect_logs));
            ((TextView) view.findViewById(R.id.txt_info)).setText(getText(R.string.fragment_inspections_dot_edit_info_flex));

        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        KeyboardHelper.hideKeyboard(getActivity());
        InspectionPagesHelper.init(getActivity());


        // The menu stays disabled while the inspection is open. onStop and the back-press exit
        // paths enable it again.
        setMenuEnabled(false);
        if (getActivity() != null) {
            // Stops any running playback when the screen starts. Post-processing restarts it for
            // this inspection's own tracks.
            SoundServiceHelper.stop(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    @Override
    public int getTitle() {
        return R.string.fragment_inspections_dot_edit_title;
    }
}
