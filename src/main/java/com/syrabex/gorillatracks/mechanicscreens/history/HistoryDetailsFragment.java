/*
 * A read-only details screen for one work order, found in the local database by the id that
 * create() stores in the arguments. onCreate loads the WorkOrder into mWorkOrder, and onCreateView
 * runs initViews, which fills every field from it. Unit number, VIN and the odometer row depend on
 * whether the unit type counts as a trailer or a vehicle. Tapping the inspection report link
 * deletes any stored PDF, downloads it again from the work order's link and saves the new path
 * back to the database. The file is then opened in an external viewer through a FileProvider URI.
 * The options menu is disabled from onStart until onStop.
 */
package com.syrabex.gorillatracks.mechanicscreens.history;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.DownloadInspectionPDFTask;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.exceptions.DocumentNotReadyException;

import io.reactivex.observers.ResourceObserver;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HistoryDetailsFragment extends ContentFragment {

    /**
     * Argument key shared by create(), which writes it, and onCreate(), which reads it.
     */
    private static final String KEY_WORKORDER_ID = "workorderId";

    private TextView mEndDateEditText;
    private TextView mBeginDateEditText;
    private EditText mNotes;
    private NestedScrollView mNotesScrollView, mCauseScrollView, mConcernScrollView, mCorrectionScrollView;
    private EditText mEditConcern, mEditCause, mEditCorrection, mMileageEdit;

    private View mView;
    private ScrollView mainScrollView;
    private ScrollView childScrollView;
    /**
     * Set in onCreate and read by initViews and the PDF handlers; the download callback updates
     * its stored PDF path and persists it.
     */
    private WorkOrder mWorkOrder;

    /**
     * There are three cases. If a stored PDF name exists, that file is deleted and the PDF is
     * downloaded again. If only a link exists, it is downloaded. If neither exists, an alert is
     * shown. Both download paths fetch from getInspectionPdfLink(), so a previously stored file is
     * never opened directly from here.
     */
    private View.OnClickListener mLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {  // the fragment may be detached from its host
                if (mWorkOrder.getInspectionPdf() != null) {
                    deleteExistingInspectionPDf(mWorkOrder.getInspectionPdf());
                    downloadAndShowPDF();
                } else if (mWorkOrder.getInspectionPdfLink() != null) {
                    downloadAndShowPDF();
                } else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.workorder_dialog_nopdffile_title),
                            getString(R.string.no_reports_found));
                }
            }
        }
    };


    /**
     * Factory that passes the id through fragment arguments, which the framework restores when it
     * recreates the fragment.
     */
    public static HistoryDetailsFragment create(long workOrderId) {
        HistoryDetailsFragment fragment = new HistoryDetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(KEY_WORKORDER_ID, workOrderId);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by create(); without them getArguments() would be null.
        long workOrderId = getArguments().getLong(KEY_WORKORDER_ID);
        try {
            // If the query throws SQLException, the stack trace is printed and mWorkOrder keeps
            // its previous value, null for a new fragment.
            mWorkOrder = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(workOrderId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workorder_history_details, container, false);

        initViews(mView);
        return mView;
    }

    private void initViews(View view) {

        TextView workOrderId = (TextView) view.findViewById(R.id.txt_workorder_id);
        // For example, a work order with id 42 shows "WORK ORDER #42".
        workOrderId.setText(String.valueOf("WORK ORDER #" + mWorkOrder.getId()));

        TextView unitNumber = (TextView) view.findViewById(R.id.txt_unit_id);
        TextView serviceType = (TextView) view.findViewById(R.id.txt_vehicle_type);
        serviceType.setText(EnumTitleMatcher.getInstance().getWorkorderServiceTypeText(mWorkOrder.getServiceType()));
        TextView driverName = (TextView) view.findViewById(R.id.txt_driver_name);
        driverName.setText(mWorkOrder.getReporterName());
        TextView vin = (TextView) view.findViewById(R.id.txt_vin);

        // Trailer test: the unit type is non-null and is either empty or differs, ignoring case,
        // from the vehicle asset value. A null unit type therefore takes the vehicle branch.
        if (mWorkOrder.getUnitType() != null && ("".equals(mWorkOrder.getUnitType()) || !mWorkOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))) {
            unitNumber.setText(mWorkOrder.getTrailer().getName());
            vin.setText(mWorkOrder.getTrailer().getVIN());
        } else {
            // The inspection's vehicle takes precedence over the work order's own vehicle. If
            // neither exists, the unit number and VIN keep their layout defaults.
            if (mWorkOrder.getInspection() != null) {
                unitNumber.setText(mWorkOrder.getInspection().getVehicle().getName());
                vin.setText(mWorkOrder.getInspection().getVehicle().getVIN());
            } else if (mWorkOrder.getVehicle() != null) {
                unitNumber.setText(mWorkOrder.getVehicle().getName());
                vin.setText(mWorkOrder.getVehicle().getVIN());
            }
        }


        mNotes = (EditText) view.findViewById(R.id.edit_notes);
        mConcernScrollView = (NestedScrollView) view.findViewById(R.id.concernScrollView);
        mCauseScrollView = (NestedScrollView) view.findViewById(R.id.causeScrollView);
        mCorrectionScrollView = (NestedScrollView) view.findViewById(R.id.correctionScrollView);
        mNotesScrollView = (NestedScrollView) view.findViewById(R.id.notesScrollView);
        mEditConcern = (EditText) view.findViewById(R.id.edit_concern);
        mEditCause = (EditText) view.findViewById(R.id.edit_cause);
        mEditCorrection = (EditText) view.findViewById(R.id.edit_correction);
        mNotes = (EditText) view.findViewById(R.id.edit_notes);
        mMileageEdit = (EditText)view.findViewById(R.id.edit_mileage);
        LinearLayout layoutOdometer = (LinearLayout)view.findViewById(R.id.layout_odometer);

        // Same trailer test as above; trailers hide the odometer row entirely.
        if (mWorkOrder.getUnitType() != null && ("".equals(mWorkOrder.getUnitType()) || !mWorkOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))) {
            layoutOdometer.setVisibility(View.GONE);
        }
        else
        {
            // The mileage field is made non-clickable, cursorless and non-focusable, so it acts as
            // a display only.
            mMileageEdit.setText(mWorkOrder.getMileage());
            mMileageEdit.setClickable(false);
            mMileageEdit.setCursorVisible(false);
            mMileageEdit.setFocusable(false);
            mMileageEdit.setFocusableInTouchMode(false);
        }


        // Tapping a text block's scroll container only makes its EditText focusable again; the
        // text is never saved from this screen.
        mConcernScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditConcern.setFocusable(true);
            }
        });
        mCauseScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditCause.setFocusable(true);
            }
        });
        mCorrectionScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditCorrection.setFocusable(true);
            }
        });
        mNotesScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNotes.setFocusable(true);
            }
        });

        TextView editCost = (TextView) view.findViewById(R.id.edit_cost);
        // A null total cost shows "0", while the labour and parts costs below fall back to "0.0".
        editCost.setText(mWorkOrder.getCost() != null ? mWorkOrder.getCost().toString() : "0");
        List<PartDetails> parts = new ArrayList<PartDetails>();
        if (mWorkOrder.getParts() != null && mWorkOrder.getParts().size() > 0) {
            for (PartDetails partDetail : mWorkOrder.getParts()) {
                // Each part is rebuilt from its id, name, quantity and price into a new list, so
                // the summary below works on copies.
                PartDetails part = new PartDetails(partDetail.getPartId(), partDetail.getPartName(),
                        partDetail.getPartQuantity(), partDetail.getPartPrice());
                parts.add(part);
            }
        }
        final PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        // With parts inventory disabled, the labour cost, parts cost and parts rows are hidden,
        // and no part summary is set.
        if (!preferencesHelper.isPartsInventoryEnabled()) {
            view.findViewById(R.id.lyt_labour_cost).setVisibility(View.GONE);
            view.findViewById(R.id.lyt_parts_cost).setVisibility(View.GONE);
            view.findViewById(R.id.lyt_add_parts).setVisibility(View.GONE);
        } else {
            TextView labourCost = (TextView) view.findViewById(R.id.edit_labour_cost);
            labourCost.setText(mWorkOrder.getLabourCost() != null ? mWorkOrder.getLabourCost().toString() : "0.0");
            TextView partsCost = (TextView) view.findViewById(R.id.edit_parts_cost);
            partsCost.setText(mWorkOrder.getPartsCost() != null ? mWorkOrder.getPartsCost().toString() : "0.0");
            // Summary rules: one part shows its name; two parts show both names joined by a comma
            // with no space; three or more show the first name plus the count of the rest, for
            // example four parts give "Oil and 3 other parts". No parts gives an empty string.
            if (parts.size() > 0){
                if(parts.size() == 1){
                    ((TextView) view.findViewById(R.id.part_names)).setText(parts.get(0).getPartName());
                }
                else if (parts.size() == 2){
                    ((TextView) view.findViewById(R.id.part_names)).setText(parts.get(0).getPartName() + ","+parts.get(1).getPartName());
                }
                else {
                    ((TextView) view.findViewById(R.id.part_names)).setText(parts.get(0).getPartName() + " and " + (parts.size() - 1) + " other parts");
                }
            }
            else{
                ((TextView) view.findViewById(R.id.part_names)).setText("");
            }
        }

        TextView reportedDate  = (TextView) view.findViewById(R.id.txt_reported_date);
        // A missing create date is shown as "-"; otherwise the stored string is parsed and
        // reformatted by DateFormatter.
        if(mWorkOrder.getCreateDate() != null){
            reportedDate.setText(DateFormatter.getDateFormatForTextView(
                    DateFormatter.getDateFromDateStr(mWorkOrder.getCreateDate())));
        }
        else{
            reportedDate.setText("-");
        }
        view.findViewById(R.id.txt_view_inspect_report).setOnClickListener(mLinkClickListener);
        mBeginDateEditText = (TextView) view.findViewById(R.id.edit_begin_date);
        mEndDateEditText = (TextView) view.findViewById(R.id.edit_end_date);
        String beginDate = mWorkOrder.getBeginDate();
        String endDate = mWorkOrder.getEndDate();
        RulesHolder.getInstance().getCalendar();
        // Begin and end dates are filled only when non-null and non-empty; otherwise the views
        // keep their layout text.
        if (isDateInstalled(beginDate)) {
            mBeginDateEditText.setText(DateFormatter.getDateFormatForTextView(
                    DateFormatter.getDateFromDateStr(beginDate)));
        }

        if (isDateInstalled(endDate)) {
            mEndDateEditText.setText(DateFormatter.getDateFormatForTextView(
                    DateFormatter.getDateFromDateStr(endDate)));
        }

        mNotes.setText(mWorkOrder.getNote());
        mEditConcern.setText(mWorkOrder.getConcern());
        mEditCause.setText(mWorkOrder.getCause());
        mEditCorrection.setText(mWorkOrder.getCorrection());
    }

    /**
     * True only for a non-null, non-empty string.
     */
    private boolean isDateInstalled(String date) {
        return !(date == null || date.isEmpty());

    }

    @Override
    public void onStop() {
        super.onStop();
        // Re-enables the menu that onStart disabled while this screen was visible.
        setMenuEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Disables the menu for as long as this screen is started; onStop reverses this.
        setMenuEnabled(false);
    }

    // remove the previously downloaded pdf file, if any
    private void deleteExistingInspectionPDf(String inspectionPdf) {
        // FilesHelper maps the stored name to a File; it is deleted only if it exists, so a
        // missing file is not an error.
        File exitingPDFFile = FilesHelper.getFileByName(getContext(), inspectionPdf);
        if (exitingPDFFile.exists()) {
            exitingPDFFile.delete();
        }
    }

    private void downloadAndShowPDF() {
        // The progress indicator is hidden again in onNext or onError.
        showProgress("Downloading PDF...");
        // The task downloads from the work order's link and emits the local path of the saved
        // file.
        addSubscription(DownloadInspectionPDFTask.createTask(mWorkOrder.getInspectionPdfLink(), getActivity()), new ResourceObserver<String>() {
            @Override
            public void onNext(String pdfPath) {
                // A null path skips the database update but still hides the progress and tries to
                // open whatever PDF name is already stored.
                if (pdfPath != null) {
                    try {
                        mWorkOrder.setInspectionPdf(pdfPath);
                        // update writes the new path to the database, and refresh then reloads the
                        // object from its row.
                        DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                        DatabaseProvider.getInstance().getWorkOrderDao().refresh(mWorkOrder);
                    } catch (DocumentNotReadyException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                hideProgress();
                // The viewer opens for each emitted path, after the progress indicator is hidden.
                showInspectionPDF();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                // On failure only the progress indicator is hidden; no message is shown.
                hideProgress();
            }
        });
    }


    private void showInspectionPDF() {
        // Returns early if the fragment is already detached, which can happen when the download
        // finishes late.
        if (getActivity() == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider" and must match the FileProvider
        // declared for the app, or getUriForFile throws.
        Uri path = FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                FilesHelper.getFileByName(getActivity(), mWorkOrder.getInspectionPdf()));

        intent.setDataAndType(path, "application/pdf");
        // The read grant lets the chosen viewer app open this content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intentShareFile = Intent.createChooser(intent, "Open File");

        try {
            getContext().startActivity(intentShareFile);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showAlert(getContext(), getContext().getString(R.string.workorder_dialog_nopdf_title),
                    getContext().getString(R.string.workorder_dialog_nopdf_message));
        }
    }

    @Override
    public int getTitle() {
        return R.string.fragment_mechanics_history_workorder_details_title;
    }
}
