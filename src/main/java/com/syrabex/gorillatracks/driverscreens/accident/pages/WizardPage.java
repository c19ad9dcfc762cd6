/*
 * Base class for accident wizard pages. It holds the Accident being edited, a sub-item id, the
 * Context, and a handler through which a page opens sub pages, dialogs and activities via its
 * host. Subclasses build their view, name the neighbouring pages and save their values.
 * setupImageRow gives them a shared photo row showing either a thumbnail with a delete button or
 * an add button. Adding a photo checks the camera permission, points the camera at a FileProvider
 * URI for the temp image file and launches it with REQUEST_IMAGE_CAPTURE, so the result arrives in
 * the page's onActivityResult.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.makeramen.roundedimageview.RoundedImageView;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.AccidentImage;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.utils.DialogHelper;

import java.sql.SQLException;
import java.util.List;

public abstract class WizardPage {

    /**
     * Request code for the camera launch; PagePoliceReport checks the same value, written as 1, in
     * onActivityResult.
     */
    protected static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * No-op handler returned by getOnSubItem when none was set, so pages can call it without null
     * checks; navigation, dialogs and camera launches then silently do nothing.
     */
    protected static final OnSubItemShow sFakeSub = new OnSubItemShow() {

        @Override
        public void showSubPage(Page page, Long id) {

        }

        @Override
        public void showDialog(DialogFragment dialog) {

        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {

        }
    };

    private Accident mAccident;
    /**
     * Id of the sub item this page works on; stays 0 unless setSubId is called.
     */
    private long mSubId;

    private OnSubItemShow mOnSubItem;
    private Context mContext;

    /**
     * Set accident object
     *
     * @param accident Accident
     */
    public final void setAccident(Accident accident) {
        mAccident = accident;
    }

    /**
     * Set sub Item composite Id
     *
     * @param subId Id
     */
    public final void setSubId(long subId) {
        mSubId = subId;
    }

    /**
     * Set show sub item handler
     *
     * @param subItem Handler
     */
    public final void setSubItemHandler(OnSubItemShow subItem) {
        mOnSubItem = subItem;
    }

    /**
     * The image argument decides the state: non-null shows its thumbnail and a delete button, null
     * shows only the add button. onBeforeAskForImage runs after permission is granted, just before
     * the camera intent is built.
     */
    protected void setupImageRow(AccidentImage image, Runnable onBeforeAskForImage, View view) {
        if (image != null) {
            view.findViewById(R.id.btn_add_photo).setVisibility(View.GONE);
            view.findViewById(R.id.lyt_photo).setVisibility(View.VISIBLE);
            RoundedImageView imgView = ((RoundedImageView) view.findViewById(R.id.img_photo));
            imgView.setImageURI(FilesHelper.getImageThumb(getContext(), image));

            view.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Deletes the image row, then refreshes the accident and calls updateUI;
                        // the base updateUI is empty, so the row redraws only in subclasses that
                        // override it.
                        DatabaseProvider.getInstance().getAccidentImageDao().delete(image);
                        DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
                        updateUI(LayoutInflater.from(getContext()));

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        else {
            view.findViewById(R.id.btn_add_photo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lyt_photo).setVisibility(View.GONE);

            view.findViewById(R.id.btn_add_photo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCameraPermissions(onBeforeAskForImage, v);
                }
            });
        }

    }

    public Accident getAccident() {
        return mAccident;
    }

    public long getSubId() {
        return mSubId;
    }

    public OnSubItemShow getOnSubItem() {
        // Falls back to sFakeSub so callers never receive null.
        return (mOnSubItem == null) ? sFakeSub : mOnSubItem;
    }


    public final Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public abstract View getView(@SuppressWarnings("SameParameterValue") LayoutInflater inflater,
                                 @SuppressWarnings("SameParameterValue") ViewGroup container);

    /**
     * Redraw hook called after an image is deleted; empty by default.
     */
    protected void updateUI(LayoutInflater inflater) throws SQLException {
    }

    public boolean isFirst() {
        return false;
    }

    public boolean isLast() {
        return false;
    }

    public void backProcess() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    public abstract Page getPrevPage();
    public abstract Page getNextPage();
    /**
     * Returns whether the values were stored; PagePoliceReport returns false on a database error.
     */
    public abstract boolean saveValues(boolean kitMode);

    private void checkCameraPermissions(Runnable onBeforeAskForImage, View v) {

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                onBeforeAskForImage.run();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can handle image capture, an alert is shown instead of launching.
                if (cameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    // The authority is the application package name plus .fileprovider and must
                    // match the app's declared FileProvider; the target is the same temp file read
                    // back after capture.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", FilesHelper.getFullImageTempFile(getContext()));
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // On Lollipop and older, read and write access to the URI is also granted
                    // explicitly to each activity that can handle the intent.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                    // Launched through the handler; with sFakeSub nothing starts and no result
                    // returns.
                    getOnSubItem().startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                }
                else {
                    DialogHelper.showAlert(v.getContext(), v.getContext().getString(R.string.error), v.getContext().getString(R.string.camera_not_found));
                }
            }

            // The denied message is handed to TedPermission below; the page itself takes no action
            // on denial.
            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {

            }


        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getContext().getResources().getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.CAMERA)
                .check();

    }
}
