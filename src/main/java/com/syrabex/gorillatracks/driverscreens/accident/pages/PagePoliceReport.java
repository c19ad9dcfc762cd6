/*
 * Collects the police report for an accident on the final wizard page. The report holds the report
 * number, officer name, phone and badge number, plus one photo. getView fills the four text fields
 * from the stored Accident and builds the photo row through the shared setupImageRow, and
 * saveValues writes the text back. A camera capture started from WizardPage returns in
 * onActivityResult, where the temp file is renamed and resized, a thumbnail is saved and an
 * AccidentImage is linked to the Accident; updateUI then redraws the photo row.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.AccidentImage;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.sql.SQLException;

public class PagePoliceReport extends WizardPage {

    /**
     * Root of the inflated page, kept so updateUI can find the photo row again; null until getView
     * runs.
     */
    private View mView;
    private EditText mNumber;
    private EditText mName;
    private EditText mPhone;
    private EditText mBadge;

    @Override
    public View getView(LayoutInflater inflater, ViewGroup container) {
        mView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_accident_wizard_page_police_report, container, false);
        mNumber = mView.findViewById(R.id.edit_report_number);
        mName = mView.findViewById(R.id.edit_report_officer_name);
        mPhone = mView.findViewById(R.id.edit_officer_phone);
        mBadge = mView.findViewById(R.id.edit_officer_badge_number);

        // Fields are seeded from the in-memory Accident, so values saved earlier reappear when the
        // page is shown again.
        mNumber.setText(getAccident().getReportNumber());
        mName.setText(getAccident().getReportOfficerName());
        mPhone.setText(getAccident().getReportOfficerPhone());
        mBadge.setText(getAccident().getReportOfficerBadgeNumber());

        // The empty Runnable means nothing extra runs before the camera opens.
        setupImageRow(getAccident().getReportImage(), ()->{}, mView.findViewById(R.id.lyt_photo_row));
        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 equals REQUEST_IMAGE_CAPTURE, the code WizardPage uses to launch the camera; a
        // cancelled capture or any other code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Same temp file the camera was told to write into through EXTRA_OUTPUT.
            File tmpFile = FilesHelper.getFullImageTempFile(getContext());
            String fileName = FilesHelper.getFileName();

            Observable<ImageModificationOptions> observer = FilesHelper.renameResizeImageFile(getContext(), tmpFile, fileName, new ImageModificationOptions());
            // A null Observable means resizing could not start, so the photo is dropped with only
            // a log entry.
            if (observer == null) {
                Log.e("Image resize", "failed to create image resize observable");
                return;
            }
            observer.subscribe(new Observer<ImageModificationOptions>() {
                // Set in onNext and read in onComplete, so a database failure shows a toast
                // instead of refreshing the photo row.
                private boolean mAttachFailed;

                @Override
                public void onSubscribe(@NonNull Disposable d) {
                }

                @Override
                public void onNext(@NonNull ImageModificationOptions imageModificationOptions) {
                    try {
                        FilesHelper.saveThumb(getContext(), imageModificationOptions.getImageFile().getName());
                        AccidentImage image = new AccidentImage(imageModificationOptions.getImageFile().getName());

                        // Refresh first so the update writes over current database values rather
                        // than a stale copy, then refresh again so the in-memory Accident matches
                        // what was stored.
                        DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
                        // createIfNotExists returns the persisted row, which carries the id stored
                        // on the Accident as its report image.
                        image = DatabaseProvider.getInstance().getAccidentImageDao().createIfNotExists(image);
                        getAccident().setReportImage(image);
                        DatabaseProvider.getInstance().getAccidentDao().update(getAccident());
                        DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
                    } catch (SQLException e) {
                        mAttachFailed = true;
                        Log.e("Image resize", "failed to attach report image", e);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // A failed resize only prints the trace; onComplete is not reached, so the
                    // photo row stays as it was.
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {
                    if (mAttachFailed) {
                        Toast.makeText(getContext(), "The report photo could not be saved", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        updateUI(LayoutInflater.from(getContext()));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    @Override
    protected void updateUI(LayoutInflater inflater) throws SQLException {
        // Skips the redraw when getView has not yet inflated the page.
        if (mView != null) {
            setupImageRow(getAccident().getReportImage(), () -> {}, mView.findViewById(R.id.lyt_photo_row));
        }
    }

    @Override
    public Page getPrevPage() {
        return Page.WITNESSES;
    }

    @Override
    public Page getNextPage() {
        // No page follows; together with isLast this marks the end of the wizard.
        return null;
    }

    @Override
    public boolean saveValues(boolean kitMode) {
        try {
            // Reloading first keeps columns this page does not edit, such as a report image linked
            // after a capture, from being overwritten by an older in-memory copy; only the four
            // text fields are then replaced.
            DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
            getAccident().setReportOfficerName(mName.getText().toString());
            getAccident().setReportOfficerPhone(mPhone.getText().toString());
            getAccident().setReportOfficerBadgeNumber(mBadge.getText().toString());
            getAccident().setReportNumber(mNumber.getText().toString());
            DatabaseProvider.getInstance().getAccidentDao().update(getAccident());
            DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        // Returns true only when the database write succeeded.
        return true;
    }

    @Override
    public boolean isLast() {
        return true;
    }
}
