/*
 * Runs the screen for one inspection, where the driver attaches photos and audio recordings and
 * sees the inspection's stored files in a list. The inspection id travels through the fragment
 * arguments: create writes it, onCreate reads it, and every database lookup here uses it. A photo
 * goes through an external camera app that writes into a temp file; onActivityResult then renames
 * and resizes that file, saves a thumbnail, inserts an Image record and refreshes the list.
 * Recording inserts a Sound record before asking the sound service to record. The service's state
 * broadcasts, received only between onStart and onStop, swap the start and stop buttons and show
 * the elapsed position.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.TracksAdapter;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.sound.FullStateInfo;
import com.syrabex.gorillatracks.services.sound.ServiceState;
import com.syrabex.gorillatracks.services.sound.SoundServiceActions;
import com.syrabex.gorillatracks.services.sound.SoundServiceHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class InspectionsVehicleFragment extends ContentFragment {


    /**
     * Request code passed to startActivityForResult in takePhoto and checked in onActivityResult,
     * so that only the camera result is processed.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final String KEY_INSPECTION_ID = "inspectionId";

    private ListView list;
    private Long mInspectionId;
    private TracksAdapter mAdapter;
    private TextView mRecordText;
    private View mBtnStartRecording;
    private View mBtnStopRecording;

    /**
     * putLong unboxes the id, so a null inspectionId throws a NullPointerException here instead of
     * producing a fragment without an id.
     */
    public static InspectionsVehicleFragment create(Long inspectionId){
        InspectionsVehicleFragment fragment = new InspectionsVehicleFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(KEY_INSPECTION_ID, inspectionId);
        fragment.setArguments(bundle);

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so that mInspectionId is set before onCreateView runs its first
        // database query.
        mInspectionId = getArguments().getLong(KEY_INSPECTION_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_inspection_vehicle, container, false);

        view.findViewById(R.id.btn_photo).setOnClickListener(mOnPhoto);

        mRecordText = (TextView)view.findViewById(R.id.txt_recording);
        mBtnStartRecording = view.findViewById(R.id.btn_record);
        mBtnStopRecording = view.findViewById(R.id.btn_stop_record);

        list = (ListView)view.findViewById(R.id.list);
        mAdapter = new TracksAdapter(getActivity());
        // Must come after list and mAdapter are assigned, because updateSoundList dereferences
        // both; it fills the adapter from the database before the adapter is attached.
        updateSoundList();
        list.setAdapter(mAdapter);

        view.findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same DONE action as the stop button, then leaves the screen with
                // back().
                SoundServiceHelper.doAction(SoundServiceActions.DONE, getActivity());
                back();
            }
        });

        view.findViewById(R.id.btn_stop_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundServiceHelper.doAction(SoundServiceActions.DONE, getActivity());
                // startRecording already inserted the Sound record, so this refresh only reloads
                // the files and shows the list if it was hidden because it was empty.
                updateSoundList();
            }
        });

        view.findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission already granted, recording starts at once; otherwise
                // checkPermissions asks for it and, on grant, calls startRecording itself.
                if(TedPermission.isGranted(getContext(), Manifest.permission.RECORD_AUDIO)) {
                    startRecording();
                }else {
                    checkPermissions(Manifest.permission.RECORD_AUDIO);
                }
            }
        });
        return  view;
    }

    public Long getInspectionId() {
        return mInspectionId;
    }

    private View.OnClickListener mOnPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // checkPermissions acts on a grant only for RECORD_AUDIO, so after the camera
            // permission is granted, the photo starts on the user's next tap.
            if(TedPermission.isGranted(getContext(), Manifest.permission.CAMERA)){
                takePhoto();
            }else {
                checkPermissions(Manifest.permission.CAMERA);
            }
        }
    };

    /**
     * Reloads the inspection by mInspectionId and gives its files to the adapter, then hides the
     * list with GONE when the adapter has no rows. A SQLException is only logged, so the list
     * keeps its previous contents.
     */
    private void updateSoundList(){
        try {
            Inspection inspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(mInspectionId);
            mAdapter.setFiles(inspection.getFiles());
            list.setVisibility(mAdapter.getCount() == 0? View.GONE : View.VISIBLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful camera result, and only while the fragment is attached,
        // because the temp file lookup below needs an activity.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && getActivity() != null) {
            // Same temp file that takePhoto passed as EXTRA_OUTPUT, so this is where the camera
            // app wrote the full-size photo.
            File tempImageFile = FilesHelper.getFullImageTempFile(getActivity());


            // One generated name serves both as the target of the rename and as the name stored in
            // the database record, which keeps the two in step.
            final String fileName = FilesHelper.getFileName();


            try {
                Inspection inspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(mInspectionId);
                // The record is built here but inserted only in onNext, so a failed resize leaves
                // no Image row pointing at a missing file.
                final InspectionFile inspectionFile = new InspectionFile(fileName, InspectionFileType.Image, inspection);

                Observable<ImageModificationOptions> modificationOptionsObservable = FilesHelper.renameResizeImageFile(getContext(),
                        tempImageFile, fileName, new ImageModificationOptions());

                // Without an observable nothing is resized or recorded, and the photo stays in the
                // temp file.
                if(modificationOptionsObservable == null)
                    Log.e("Image resize", "failed to create image resize observable");
                else modificationOptionsObservable.subscribe(new Observer<ImageModificationOptions>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ImageModificationOptions imageFile) {
                            // Thumbnail first, then the database row, then the list refresh. A
                            // NullPointerException or SQLException skips the remaining steps and
                            // is only logged.
                            try {
                                //create thumb
                                FilesHelper.saveThumb(getActivity(), imageFile.getImageFile().getName());

                                //first save the record
                                DatabaseProvider.getInstance().getInspectionFileDao().createIfNotExists(inspectionFile);

                                //add new file to the list
                                updateSoundList();
                            } catch (NullPointerException | SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
            } catch (SQLException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public int getTitle() {
        return R.string.fragment_inspections_vehicle_title;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The menu is disabled while this screen is started and enabled again here.
        setMenuEnabled(true);
        if(getActivity() == null)
            return;
        // Pairs with the registration in onStart. Both steps are skipped when no activity is
        // attached.
        getActivity().unregisterReceiver(mSoundState);
    }



    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
        if(getActivity() == null)
            return;
        // From here until onStop, mSoundState receives the sound service's state broadcasts.
        SoundServiceHelper.registerStateListener(mSoundState, getActivity());
    }


    /**
     * Drives the recording controls from the service state. RECORDING shows the stop button and
     * the running label; any other state shows the start button. In the other states the label
     * keeps the last text it was given.
     */
    private BroadcastReceiver mSoundState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FullStateInfo info = SoundServiceHelper.getInfoFromIntent(intent);

            if(info.getState().equals(ServiceState.RECORDING)){
                mBtnStartRecording.setVisibility(View.GONE);
                mBtnStopRecording.setVisibility(View.VISIBLE);
                // The label is the recording string followed by the service's position, formatted
                // by DateFormatter.convertMinutesToTimeString.
                mRecordText.setText(getString(R.string.fragment_inspection_logbook_recording) + " " + DateFormatter.convertMinutesToTimeString(info.getPosition()));
            }else {
                mBtnStartRecording.setVisibility(View.VISIBLE);
                mBtnStopRecording.setVisibility(View.GONE);
            }
        }
    };



    /**
     * Requests one runtime permission through TedPermission. A grant is followed up only for
     * RECORD_AUDIO, by starting the recording. A denial does nothing here apart from the denied
     * message configured below.
     */
    private void checkPermissions(final String permission){
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO))
                    startRecording();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }

        };

        TedPermission.with(getContext()).setPermissionListener(permissionListener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(permission).check();
    }

    /**
     * The Sound record is inserted before the service is told to record. If the query or the
     * insert throws a SQLException, the recording never starts.
     */
    public void startRecording(){

        final String fileName = FilesHelper.getAudioFileName();

        try {
            Inspection inspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(mInspectionId);
            InspectionFile inspectionFile = new InspectionFile(fileName, InspectionFileType.Sound, inspection);
            //first save the record
            DatabaseProvider.getInstance().getInspectionFileDao().createIfNotExists(inspectionFile);
            SoundServiceHelper.startRecording(fileName, getActivity());
        } catch (java.sql.SQLException e ) {
            e.printStackTrace();
        }
    }


    /**
     * Launches the camera app with an output URI pointing at the shared temp file;
     * onActivityResult then picks the photo up from that file.
     */
    public void takePhoto() {
        if (getActivity() == null)
            return;

        // When no activity can handle the capture intent, an alert is shown instead of launching.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Uri of the temp file where the photo should go
            Uri photoUri = FileProvider.getUriForFile(getActivity(),
                    getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                    FilesHelper.getFullImageTempFile(getContext()));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // On SDK 21 and below, read and write access to the output URI is also granted
            // explicitly to every activity that resolves the intent, in addition to the intent
            // flags.
            if (Build.VERSION.SDK_INT <= 21) {
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.camera_not_found));
        }

    }
}
