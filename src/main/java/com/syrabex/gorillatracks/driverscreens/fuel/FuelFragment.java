/*
 * Screen for recording a fuel purchase. The driver enters amount, odometer and cost, picks a
 * jurisdiction in SearchJurisdictionActivity and attaches a receipt photo taken with the camera.
 * mSelectedJurisdiction and mRecipeFile carry the picker and camera results from onActivityResult
 * to the submit handler, which will not proceed until all five inputs are present. A valid submit
 * stores a FuelInfo row, sends it with SendFuelRequestTask behind a progress indicator and, on
 * success, returns to the driving dashboard. The jurisdiction list is fetched into preferences
 * when the view is created, and it must be cached before the picker opens.
 */
package com.syrabex.gorillatracks.driverscreens.fuel;

import android.Manifest;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.makeramen.roundedimageview.RoundedImageView;
import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatrack.model.network.JurisdictionListResponse;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.fuel.tasks.SendFuelRequestTask;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

public class FuelFragment extends ContentFragment {

    private View mView;
    private EditText mEditAmount;
    private EditText mEditOdometer;
    private EditText mEditCost;
    /**
     * File name, not a path, of the resized receipt image; null means there is no photo, which
     * hides the preview and blocks submit.
     */
    private String mRecipeFile;
    private TextView mEditLocation;
    /**
     * Request code for the jurisdiction picker; onActivityResult uses it to tell that result apart
     * from REQUEST_IMAGE_CAPTURE.
     */
    public final static int ADD_JURISDICTION = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Extra keys shared with the picker: its result Intent must hold a Bundle under
     * SELECTED_JURISDICTION that contains JURISDICTION_KEY and JURISDICTION_NAME.
     */
    public static final String SELECTED_JURISDICTION = "SELECTED_JURISDICTION";
    public static final String JURISDICTION_KEY = "JURISDICTION_KEY";
    public static final String JURISDICTION_NAME = "JURISDICTION_NAME";
    /**
     * Key of the chosen jurisdiction, which is sent with the receipt; the display name goes only
     * into mEditLocation.
     */
    private String mSelectedJurisdiction = null;
    private LinkedHashMap<String, String> jurisdictionList;

    private View.OnClickListener mOnSubmit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click can arrive after the fragment has detached, when getActivity() is null and
            // neither a dialog nor the task could be started.
            if (getActivity() == null) {
                return;
            }
            // The blank checks use trimmed text, so an amount of three spaces counts as empty and
            // shows the alert instead of saving.
            if (!mEditAmount.getText().toString().trim().isEmpty()
                    && !mEditOdometer.getText().toString().trim().isEmpty()
                    && !mEditCost.getText().toString().trim().isEmpty()
                    && mSelectedJurisdiction!=null
                    && mRecipeFile != null) {

                FuelInfo fuelInfo = new FuelInfo(
                        DoublesHelper.parseNotNull(mEditAmount.getText().toString()),
                        DoublesHelper.parseNotNull(mEditOdometer.getText().toString()),
                        DoublesHelper.parseNotNull(mEditCost.getText().toString()),
                        mSelectedJurisdiction,
                        mRecipeFile,
                        RulesHolder.getInstance().getCurrentUser());

                try {

                    // ORMLite's createIfNotExists inserts the row unless one with the same id
                    // already exists, and returns the stored object. refresh then reloads that row
                    // from the database, so values set on insert are present before sending.
                    FuelInfo fi = DatabaseProvider.getInstance().getFuelInfoDao().createIfNotExists(fuelInfo);
                    DatabaseProvider.getInstance().getFuelInfoDao().refresh(fi);

                    // Progress stays visible until the observer from getOnSendingDoneObserver
                    // hides it in onNext or onError.
                    showProgress();
                    addSubscription(
                            SendFuelRequestTask.create(
                                    fi, getActivity()),
                            getOnSendingDoneObserver());

                } catch (SQLException e) {
                    // A database failure stops the submit here with a toast, and nothing is sent.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else {
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.fragment_fuel_dialog_title),
                        getString(R.string.fragment_fuel_dialog_message));
            }
        }
    };

    private final View.OnClickListener mOnJurisdiction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // States are cached by loadJurisdictionData, so a tap before that request succeeds
            // only shows a toast.
            PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());
            if (preferencesHelper.getStates() == null) {
                Toast.makeText(getActivity(), R.string.error_message_states_sync, Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(getActivity(), SearchJurisdictionActivity.class);
                startActivityForResult(i, ADD_JURISDICTION);
            }
        }
    };

    /**
     * Handles the send result. An error only hides the progress, with no message, and leaves the
     * form filled for another try. A success logs an analytics event with amount, cost and
     * odometer, hides the progress and opens the dashboard.
     */
    private ResourceObserver<? super FuelInfo> getOnSendingDoneObserver() {
        return new ResourceObserver<FuelInfo>() {
            @Override
            public void onError(Throwable e) {
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
            }

            @Override
            public void onNext(FuelInfo o) {
                // Logged before the detach check, so the event is recorded even when the fragment
                // is already gone.
                FirebaseUtils.logEvent("FuelFragment",
                        String.format("Created fuel receipt, fuel amount: %s, cost: %s, odometer: %s",
                                o.getFuelAmount(), o.getCost(), o.getOdometer()),
                        "created_fuel_receipt");
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                startFragment(DrivingFragment.getDashboard());
            }

            @Override
            public void onComplete() {

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Started before inflation; the network reply arrives asynchronously and writes the states
        // into preferences.
        loadJurisdictionData();
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fuel, container, false);

        mEditAmount = mView.findViewById(R.id.edit_amount);
        mEditOdometer = mView.findViewById(R.id.edit_odometer);
        mEditCost = mView.findViewById(R.id.edit_cost);
        mEditLocation = mView.findViewById(R.id.edit_location);

        mView.findViewById(R.id.layout_jurisdiction).setOnClickListener(mOnJurisdiction);
        mView.findViewById(R.id.btn_submit).setOnClickListener(mOnSubmit);
        View rcptControls = mView.findViewById(R.id.lyt_photo_row);
        // Renders the photo row from mRecipeFile, which is a field and so can already be set when
        // the view is recreated.
        updateRecipeControls(rcptControls);
        return mView;
    }


    /**
     * Switches the photo row between two states. With a receipt, the add button hides and the
     * thumbnail shows, along with a delete button that clears mRecipeFile and re-renders the same
     * section. Without a receipt, the add button starts the permission and camera flow. Listeners
     * are set again on each render.
     */
    private void updateRecipeControls(final View section) {
        if (getActivity() == null) {
            return;
        }
        if (mRecipeFile != null) {
            section.findViewById(R.id.btn_add_photo).setVisibility(View.GONE);
            section.findViewById(R.id.lyt_photo).setVisibility(View.VISIBLE);
            ((RoundedImageView) section.findViewById(R.id.img_photo)).setImageURI(FilesHelper.getImageThumb(getActivity(), mRecipeFile));
            section.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecipeFile = null;
                    updateRecipeControls(section);
                }
            });

        } else {
            section.findViewById(R.id.btn_add_photo).setVisibility(View.VISIBLE);
            section.findViewById(R.id.lyt_photo).setVisibility(View.GONE);
            section.findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCameraPermissions();
                }
            });
        }
    }

    /**
     * Fetches the jurisdiction list only when preferences hold none, and stores the response data
     * as JSON. A failure is ignored, so the next onCreateView tries again; once a list is cached,
     * it is never fetched again here.
     */
    private void loadJurisdictionData() {
        final PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());
        if (preferencesHelper.getStates() == null) {
            NetworkProvider.getProvider().getFuelService().getJurisdictionList(new ApiCallback<JurisdictionListResponse>() {
                @Override
                public void onSuccess(JurisdictionListResponse response) {
                    if (response != null) {
                        Log.d(FuelFragment.class.getName(), "Saving Jurisdiction");
                        preferencesHelper.setStates(new Gson().toJson(response.getData()));
                    }
                }

                @Override
                public void onFailure(ApiError error) {

                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera wrote the full image into the temp file passed as EXTRA_OUTPUT in
        // checkCameraPermissions, so the same file is looked up again here and resized under a new
        // name.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (getActivity() == null) {
                return;
            }
            File file = FilesHelper.getFullImageTempFile(getActivity());
            String destFileName = FilesHelper.getFileName();

            Observable<ImageModificationOptions> resizeObservable = FilesHelper.renameResizeImageFile(getContext(), file, destFileName, new ImageModificationOptions());

            // A null observable means the resize could not be set up; the photo is dropped and
            // mRecipeFile keeps its previous value.
            if (resizeObservable == null) {
                Log.e("Image resize", "failed to create image resize observable");
            } else {

                resizeObservable.subscribe(new Observer<ImageModificationOptions>() {


                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ImageModificationOptions imageOptions) {

                        try {
                            // The thumbnail is saved before mRecipeFile is set, so a
                            // NullPointerException from saveThumb leaves the previous receipt
                            // state in place.
                            FilesHelper.saveThumb(getActivity(), imageOptions.getImageFile().getName());
                            mRecipeFile = imageOptions.getImageFile().getName();
                            updateRecipeControls(mView.findViewById(R.id.lyt_photo_row));

                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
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
            }
        }
        // Checked independently of the image branch, since each result carries only one request
        // code.
        if(requestCode == ADD_JURISDICTION && resultCode == Activity.RESULT_OK){
            // The extras are checked before the Bundle under SELECTED_JURISDICTION is read; the
            // key is kept for submit and the name is shown to the driver.
            if (getActivity() == null || data.getExtras() == null) {
                return;
            }
            Bundle result  = data.getBundleExtra(SELECTED_JURISDICTION);
            mEditLocation.setText(result.getString(JURISDICTION_NAME));
            mSelectedJurisdiction = result.getString(JURISDICTION_KEY);
        }
    }

    private void checkCameraPermissions() {
        // Runs only once CAMERA is granted; a denial does nothing beyond showing TedPermission's
        // denied message.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no activity to handle ACTION_IMAGE_CAPTURE the intent cannot start, so an
                // alert is shown instead.
                if (!(takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)) {
                   DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.camera_not_found));
                } else {
                    // The authority is the package name plus .fileprovider and must match the
                    // FileProvider declared in the manifest, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri photoUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                            FilesHelper.getFullImageTempFile(getContext()));

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    // On API 21 and below, the code also grants read and write on the Uri directly
                    // to every package that can handle the intent, since there the intent flags
                    // alone may not reach the camera app for an EXTRA_OUTPUT Uri.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        List<ResolveInfo> resolvedIntentActivities = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                            String packageName = resolvedIntentInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    
                    // The result comes back to onActivityResult under REQUEST_IMAGE_CAPTURE.
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {

            }
        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

    @Override
    public int getTitle() {
        return R.string.fragment_fuel_title;
    }
}
