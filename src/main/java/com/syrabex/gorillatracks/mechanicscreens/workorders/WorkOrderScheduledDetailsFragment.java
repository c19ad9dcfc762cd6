/*
 * Shows one repair work order, loaded from the local database by the id in the fragment arguments,
 * and lets a mechanic edit its state, dates, costs, notes, receipt photos and parts. onCreate
 * loads the record, and initViews fills the form and wires the listeners. saveWorkorderData copies
 * the form back into the in-memory work order. Submitting needs a stored signature, writes the
 * record and starts UpdateWorkOrderTask, whose observer rewrites the local part rows and returns
 * to the scheduled list. Receipts, parts and the inspection PDF come back through activity results
 * or download tasks. A receiver registered in onStart and removed in onStop replays the submit
 * once a signature arrives.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.makeramen.roundedimageview.RoundedImageView;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatrack.model.network.InventoryItem;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.helpers.WorkOrderHelper;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.DownloadInspectionPDFTask;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.DownloadReceiptsTasks;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.UpdateWorkOrderTask;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;
import com.syrabex.gorillatracks.utils.exceptions.DocumentNotReadyException;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Nearly every method reads mWorkOrder without a null check, so it must be loaded in onCreate
 * before any view is built.
 */
public class WorkOrderScheduledDetailsFragment extends ContentFragment {
    private View mView;
    private TextView mBeginDateEditText, mEndDateEditText;
    private EditText mNotes, mMileageEdit, mCostEdit, mPartsCost, mLabourCostEdit;

    private Button mAddPartBtn;

    private TextView mPartsNames;

    private LinearLayout mConcernLayout, mCauseLayout, mCorrectionLayout, mNotesLayout;

    private EditText mEditConcern, mEditCause, mEditCorrection;

    private ScrollView mainScrollView;

    /**
     * Keeps at most two fraction digits and no forced integer digit: 12.5 becomes "12.5", 3.456
     * becomes "3.46" and 0.25 becomes ".25". US symbols keep the separator a dot on every device,
     * so the text can be parsed back by Double.valueOf in formatCost(String).
     */
    private static DecimalFormat decimalFormat=new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));

    private WorkOrder mWorkOrder;

    /**
     * Set once receipts are added, deleted or returned from the detail page. It is passed to
     * UpdateWorkOrderTask, and it stops initViews from overwriting the in-memory list with the
     * stored one when the view is rebuilt.
     */
    private boolean mRecipeFileChanged;
    /**
     * Receipt image names, or http URLs that still need downloading; the last entry is the one
     * shown as the thumbnail.
     */
    private ArrayList<String> mRecipeFile;
    private View mSectionView;

    /**
     * State picked in the switcher, starting from the stored state; saveWorkorderData writes it
     * into the work order.
     */
    private WorkOrderState mCurrState = WorkOrderState.SCHEDULED;

    /**
     * Request codes that route results in onActivityResult to the camera, parts and receipt-detail
     * branches.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int ADD_PARTS_REQUEST = 2;
    private static final int SHOW_IMAGE_REQUEST = 11;

    private ScrollView childScrollView;

    /**
     * Saves and submits only when WorkOrderHelper.isCorrectDate accepts the begin, end and create
     * dates; otherwise it shows the bad-date alert. mOnSignature also calls this with a null view,
     * so the body must not use v.
     */
    private View.OnClickListener mButtonSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            if (WorkOrderHelper.isCorrectDate(mWorkOrder.getBeginDate(), mWorkOrder.getEndDate(),
                    mWorkOrder.getCreateDate())) { saveWorkorder(true); } else {
                DialogHelper.showAlert(getActivity(), getString(R.string.workorder_dialog_bad_date_title),
                        getString(R.string.workorder_dialog_bad_date_message));
            }
        }
    };


    /**
     * Needs an inspection with at least one file. The form is saved into memory first so that
     * unsaved edits survive opening ShowImagesFragment.
     */
    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            if (mWorkOrder.getInspection() == null ||
                    Inspection.getAllFilesList(mWorkOrder.getInspection()).size() <= 0) {
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.workorder_dialog_nophotoes_title),
                        getString(R.string.workorder_dialog_nophotoes_message));
                return;
            }
            saveWorkorder(false);
            startFragmentWithStacking(ShowImagesFragment.create(mWorkOrder.getInspection().getId()));
        }
    };

    /**
     * Registered through DialogSignature.registerLIstener in onStart. Any broadcast it receives
     * replays the submit click, so a submit that was stopped for a missing signature resumes
     * without a second tap.
     */
    private BroadcastReceiver mOnSignature = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }
            mButtonSubmitClickListener.onClick(null);
        }
    };

    /**
     * Copies the form into memory if still attached, then prefers an already stored PDF, falls
     * back to downloading from the link, and otherwise alerts that no report exists.
     */
    private View.OnClickListener mLinkClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (getActivity() != null) {
                saveWorkorder(false);
            }

            if (mWorkOrder.getInspectionPdf() != null) {
                showInspectionPDF();
            } else if (mWorkOrder.getInspectionPdfLink() != null) {
                downloadAndShowPDF();
            } else {
                DialogHelper.showAlert(getActivity(), getString(R.string.workorder_dialog_nopdffile_title),
                        getString(R.string.no_reports_found));
            }

        }
    };

    /**
     * Handles the result of UpdateWorkOrderTask. On true, the local part rows are rebuilt from
     * mPartsList. On false or on an error, the record is flagged for resend and persisted. Each
     * path then opens the scheduled list, except that an error path whose update throws stays on
     * this screen.
     */
    private ResourceObserver<? super Boolean> getOnScheduledObserver() {
        return new ResourceObserver<Boolean>() {
            @Override
            public void onComplete() {
                hideProgress();
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();

                hideProgress();

                if(mWorkOrder != null){
                    mWorkOrder.setResend(true);
                    try {
                        DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                        startFragment(new WorkOrderScheduledFragment());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if(aBoolean){
                    //Delete the Parts from workorder and add again based on latest update
                    try {
                        // Deletes every PartDetails row whose idWorkOrder matches, so the rows
                        // re-created below are exactly the submitted list with no leftovers. If
                        // the delete throws, the inserts still run.
                        DeleteBuilder<PartDetails, Long> deleteBuilder = DatabaseProvider.getInstance().
                                getPartsDao().deleteBuilder();
                        Where<PartDetails, Long> where = deleteBuilder.where();
                        where.eq("idWorkOrder", mWorkOrder.getId());
                        deleteBuilder.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    for (PartDetails currParts : mPartsList) {
                        try {
                            // Sets the back-reference before insert so each row gets this work
                            // order's foreign key.
                            currParts.setWorkorder(mWorkOrder);
                            DatabaseProvider.getInstance().getPartsDao().createIfNotExists(currParts);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Reloading the work order makes getParts reflect the rows just inserted.
                        // mPartsList is then rebuilt from fresh PartDetails objects rather than
                        // the loaded rows.
                        DatabaseProvider.getInstance().getWorkOrderDao().refresh(mWorkOrder);

                        mPartsList.clear();

                        if (mWorkOrder.getParts() != null && mWorkOrder.getParts().size() > 0) {
                            for (PartDetails currPart : mWorkOrder.getParts()) {
                                PartDetails partDetails = new PartDetails(currPart.getPartId(), currPart.getPartName(),
                                        currPart.getPartQuantity(), currPart.getPartPrice());
                                mPartsList.add(partDetails);
                            }
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    startFragment(new WorkOrderScheduledFragment());
                }else if(mWorkOrder != null){
                    mWorkOrder.setResend(true);
                    try {
                        DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                        startFragment(new WorkOrderScheduledFragment());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * With isSubmit false, the form is copied into mWorkOrder in memory only and nothing is
     * written to the database, but a missing signature still opens the signature dialog. With
     * isSubmit true, the copy happens after the signature check, then the record is updated,
     * refreshed and sent.
     */
    private void saveWorkorder(boolean isSubmit) {
        if (!isSubmit) {
            saveWorkorderData();
        }

        PreferencesHelper pref = new PreferencesHelper(getActivity());

        String signa = pref.getCurrentSignature();
        // A null or empty stored signature blocks saving; the dialog's broadcast brings control
        // back through mOnSignature.
        if(signa == null || signa.length() <= 0){
            //Incase signature is not present, get user to sign before saving
            DialogSignature newFragment = new DialogSignature();
            newFragment.show(getFragmentManager(), DialogSignature.class.getName());
            return;
        }

        if (isSubmit) {
            try {
                // The logged state comes from mWorkOrder, which the switcher callback has already
                // set, so it matches the state about to be saved.
                FirebaseUtils.logEvent("WorkOrderScheduledDetailsFragment", "Changed repair status of " + mWorkOrder.getId() +
                        " to " + mWorkOrder.getState(), "changed_repair_status");

                if (mWorkOrder.getState() == WorkOrderState.COMPLETED) {
                    FirebaseUtils.logEvent("WorkOrderScheduledDetailsFragment", "Completed Work Order " +
                            mWorkOrder.getId(), "completed_work_order");

                }

                saveWorkorderData();
                DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                // The task receives only the id, so the row is written and re-read first, making
                // the task work from the persisted values.
                DatabaseProvider.getInstance().getWorkOrderDao().refresh(mWorkOrder);

                showProgress();

                // The changed-receipts flag tells the task whether the receipt list was edited,
                // and the current mPartsList supplies the parts to send.
                addSubscription(UpdateWorkOrderTask.createTask(mWorkOrder.getId(), mRecipeFileChanged,
                        getActivity(), mPartsList), getOnScheduledObserver());

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the total cost in one of two ways. With parts inventory on, it is labour plus parts:
     * parts "12.5" and labour "30" give 42.5. With it off, the total is parsed from the cost
     * field. If labour does not parse, the total keeps whatever parsed before the failure, for
     * example 12.5 with labour 0.0. An unparseable cost field leaves the total at 0.0 and resets
     * the field to "0.0".
     */
    private void saveWorkorderData() {
        mWorkOrder.setState(mCurrState);
        String str = mCostEdit.getText().toString();
        Double cost = 0.0, labourCost = 0.0, partsCost =0.0;

        PreferencesHelper pref = new PreferencesHelper(getActivity());

        if(pref.isPartsInventoryEnabled()){
            try {
                partsCost = formatCost(mPartsCost.getText().toString());
                labourCost = formatCost(mLabourCostEdit.getText().toString());
                cost = labourCost + partsCost;
            } catch (NumberFormatException e) {
                try {
                    cost = labourCost + partsCost;
                } catch (NumberFormatException e2) {
                    mCostEdit.setText("0.0");
                }
            }
        }else {
            try {
                cost = formatCost(str);
            } catch (NumberFormatException e) {
                try {
                    cost = formatCost(str);
                } catch (NumberFormatException e2) {
                    mCostEdit.setText("0.0");
                }
            }
        }

        // All three cost fields are written on every save; with inventory off, labour and parts
        // stay 0.0. Mileage is copied from its field even when the odometer row is hidden.
        mWorkOrder.setCost(cost);
        mWorkOrder.setLabourCost(labourCost);
        mWorkOrder.setPartsCost(partsCost);
        mWorkOrder.setNote(mNotes.getText().toString());
        mWorkOrder.setConcern(mEditConcern.getText().toString());
        mWorkOrder.setCause(mEditCause.getText().toString());
        mWorkOrder.setCorrection(mEditCorrection.getText().toString());
        mWorkOrder.setMileage(mMileageEdit.getText().toString());
    }

    /**
     * Stores the id under KEY_WORKORDER_ID, which onCreate reads back; use this instead of the
     * bare constructor.
     */
    public static WorkOrderScheduledDetailsFragment create(long workorderId) {
        WorkOrderScheduledDetailsFragment noFleetFragment = new WorkOrderScheduledDetailsFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_WORKORDER_ID, workorderId);
        noFleetFragment.setArguments(args);
        return noFleetFragment;
    }

    /**
     * True when Double.parseDouble accepts the text, which includes forms such as "1e3" or text
     * with surrounding spaces; a null argument throws instead of returning false.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }


    /**
     * Loads the record before any view exists, because initViews reads it straight away. A record
     * with no state starts the switcher at SCHEDULED.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        long workorderId = extras.getLong(KEY_WORKORDER_ID);

        try {
            mWorkOrder = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(workorderId);
            mCurrState = mWorkOrder.getState() != null ? mWorkOrder.getState() : WorkOrderState.SCHEDULED;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workorder_scheduled_details, container, false);
        initViews(mView);
        final ScrollView scrollView = mView.findViewById(R.id.workOrderScrollView);
       // Starts the screen at the header instead of at whichever field took focus.
       scrollView.fullScroll(View.FOCUS_UP);
        return mView;
    }

    /**
     * Fills every field from mWorkOrder and wires the listeners. The order matters: mPartsList is
     * created here, before the inventory branch reads it.
     */
    @SuppressWarnings("ConstantConditions")
    private void initViews(View view) {
        ((TextView) view.findViewById(R.id.txt_workorder_id)).
                setText(String.valueOf("WORK ORDER #" + mWorkOrder.getId()));
        TextView txtUnitId = view.findViewById(R.id.txt_unit_id);
        ((TextView) view.findViewById(R.id.txt_vehicle_type)).
                setText(EnumTitleMatcher.getInstance().
                        getWorkorderServiceTypeText(mWorkOrder.getServiceType()));
        ((TextView) view.findViewById(R.id.txt_driver_name)).setText(mWorkOrder.getReporterName());

        TextView txtVinText = view.findViewById(R.id.txt_vin);

        // Any non-null unit type other than the vehicle asset value, compared without case and
        // including an empty string, shows the trailer's name and VIN. A null type uses the
        // vehicle branch, which prefers the inspection's vehicle over the work order's own. With
        // neither, both fields keep their layout text.
        if (mWorkOrder.getUnitType()!=null && (mWorkOrder.getUnitType()==null || "".equals(mWorkOrder.getUnitType()) ||
                !mWorkOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))) {
            txtUnitId.setText(mWorkOrder.getTrailer().getName());
            txtVinText.setText(mWorkOrder.getTrailer().getVIN());
        } else {
            if (mWorkOrder.getInspection() != null) {
                txtUnitId.setText(
                        mWorkOrder.getInspection().getVehicle().getName());
                txtVinText.setText(mWorkOrder.getInspection().getVehicle().getVIN());
            } else if (mWorkOrder.getVehicle() != null) {
                txtUnitId.setText(mWorkOrder.getVehicle().getName());
                txtVinText.setText(mWorkOrder.getVehicle().getVIN());
            }
        }
        mainScrollView = view.findViewById(R.id.workOrderScrollView);
        // Lets the scroll view itself hold focus when no child takes it, which onResume relies on
        // when clearing the notes focus.
        mainScrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mainScrollView.setFocusable(true);
        mainScrollView.setFocusableInTouchMode(true);
        mConcernLayout = view.findViewById(R.id.lyt_concern);
        mCauseLayout = view.findViewById(R.id.lyt_cause);
        mCorrectionLayout = view.findViewById(R.id.lyt_correction);
        mNotesLayout = view.findViewById(R.id.lyt_notes);
        mEditConcern = view.findViewById(R.id.edit_concern);
        mEditCause = view.findViewById(R.id.edit_cause);
        mEditCorrection = view.findViewById(R.id.edit_correction);
        mNotes = view.findViewById(R.id.edit_notes);
        // Makes the whole row a tap target: it focuses the inner field and puts the cursor after
        // the existing text. The next three rows do the same.
        mConcernLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditConcern.requestFocus();
                mEditConcern.setSelection(mEditConcern.getText().length());
            }
        });

        mCauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditCause.requestFocus();
                mEditCause.setSelection(mEditCause.getText().length());
            }
        });
        mCorrectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditCorrection.requestFocus();
                mEditCorrection.setSelection(mEditCorrection.getText().length());
            }
        });
        mNotesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNotes.requestFocus();
                mNotes.setSelection(mNotes.getText().length());
            }
        });


        mMileageEdit = view.findViewById(R.id.edit_mileage);


        // Uses the same unit-type test as above: trailers hide the odometer row, and vehicles show
        // the stored mileage as read-only.
        if(mWorkOrder.getUnitType()!=null && (mWorkOrder.getUnitType()==null || "".equals(mWorkOrder.getUnitType()) ||
                !mWorkOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))){
            LinearLayout layOdometer = view.findViewById(R.id.layout_odometer);
            layOdometer.setVisibility(View.GONE);

        } else {
            mMileageEdit.setText(mWorkOrder.getMileage());
            mMileageEdit.setClickable(false);
            mMileageEdit.setCursorVisible(false);
            mMileageEdit.setFocusable(false);
            mMileageEdit.setFocusableInTouchMode(false);
        }

        mCostEdit = view.findViewById(R.id.edit_cost);
        // A null, zero or negative stored cost shows as "0.0".
        mCostEdit.setText(formatCost(mWorkOrder.getCost()));

        PreferencesHelper pref = new PreferencesHelper(getActivity());

        // With inventory on, the total is derived from labour plus parts by the labour watcher, so
        // direct edits to it are blocked.
        if(pref.isPartsInventoryEnabled()){
            mCostEdit.setClickable(false);
            mCostEdit.setCursorVisible(false);
            mCostEdit.setFocusable(false);
            mCostEdit.setFocusableInTouchMode(false);
        }
        mLabourCostEdit =view.findViewById(R.id.edit_labour_cost);

        // Only takes the stored receipts if this instance has not changed them, so local edits
        // survive a rebuilt view.
        if (!mRecipeFileChanged) {
            mRecipeFile = mWorkOrder.getRecipeImage();
        }

        setaddRecipeClickListener(view.findViewById(R.id.lyt_photo_row));
        mSectionView = view.findViewById(R.id.lyt_photo_row);

        boolean containedHttp = false;
        // If any entry is an http URL, the download callback renders the receipts; otherwise they
        // are rendered now. The list must be non-null here.
        for (String currImage : mRecipeFile) {
            if (currImage.contains("http")) {
                downloadReceipts();
                containedHttp = true;
                break;
            }
        }

        if (!containedHttp) {
            updateRecipeControls(mSectionView);
        }

        TextView txtCreateDate = view.findViewById(R.id.txt_reported_date);

        String dateStr = mWorkOrder.getCreateDate();
        if (dateStr != null) {
            txtCreateDate.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(dateStr)));
        } else {
            txtCreateDate.setText("-");
        }

        ImageView imgNew, imgWait, imgProgress, imgDone;
        imgNew = view.findViewById(R.id.img_new);
        imgWait = view.findViewById(R.id.img_wait);
        imgProgress = view.findViewById(R.id.img_progress);
        imgDone = view.findViewById(R.id.img_done);

        // Only the es_ES, es_US and es_MX locales get the Spanish state images; every other locale
        // keeps the layout's images.
        if (Locale.getDefault().toString().equalsIgnoreCase("es_ES") || Locale.getDefault().toString().equalsIgnoreCase("es_US")
                || Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
            imgNew.setImageResource(R.drawable.ic_state_new_spanish);
            imgWait.setImageResource(R.drawable.ic_state_wait_spanish);
            imgProgress.setImageResource(R.drawable.ic_state_progress_spanish);
            imgDone.setImageResource(R.drawable.ic_state_done_spanish);
        }

        // Index of the state image to preselect, -1 if none
        int selectedState = -1;
        if (mWorkOrder.getState() != null) {
            // The switch maps state to image index 0 to 3; a state outside these four leaves -1.
            switch (mWorkOrder.getState()) {
                case SCHEDULED: selectedState = 0; break;
                case AWAITING_PARTS: selectedState = 1; break;
                case IN_PROGRESS: selectedState = 2; break;
                case COMPLETED: selectedState = 3; break;
            }
        }

        // The selection callback maps the index back to a state and writes it into the work order
        // at once, so it is already set before any save.
        TextViewSwitcher.create(new View[]{
                imgNew, imgWait, imgProgress, imgDone
        }, selectedState, new TextViewSwitcher.OnSelected() {
            @Override
            public void onItemSelected(int pos) {
                switch (pos) {
                    case 0: mCurrState = WorkOrderState.SCHEDULED; break;
                    case 1: mCurrState = WorkOrderState.AWAITING_PARTS; break;
                    case 2: mCurrState = WorkOrderState.IN_PROGRESS; break;
                    case 3: mCurrState = WorkOrderState.COMPLETED; break;
                }
                mWorkOrder.setState(mCurrState);
            }

            @Override
            public void onSameItem(int pos) {
                return;
            }
        });
        View txtShowInspectReport = view.findViewById(R.id.txt_view_inspect_report);
        txtShowInspectReport.setOnClickListener(mLinkClickListener);

        View txtShowPhotos = view.findViewById(R.id.txt_view_inspect_photoes);
        txtShowPhotos.setOnClickListener(mPhotoClickListener);

        mBeginDateEditText = view.findViewById(R.id.edit_begin_date);
        mEndDateEditText = view.findViewById(R.id.edit_end_date);

        View btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(mButtonSubmitClickListener);
        String beginDate = mWorkOrder.getBeginDate();
        String endDate = mWorkOrder.getEndDate();
        // Default date for the pickers when no valid date is stored yet.
        final Calendar calendar = RulesHolder.getInstance().getCalendar();
        if (WorkOrderHelper.isDateInstalled(beginDate)) {
            mBeginDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(beginDate)));
        }
        mBeginDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the stored begin date when WorkOrderHelper.isDateInstalled accepts it,
                // and on the default calendar otherwise.
                Calendar chooseDate = calendar;
                if (WorkOrderHelper.isDateInstalled(mWorkOrder.getBeginDate())) {
                    chooseDate = DateFormatter.getDateFromDateStr(mWorkOrder.getBeginDate());
                }

                int year = chooseDate.get(Calendar.YEAR);
                int month = chooseDate.get(Calendar.MONTH);
                int day = chooseDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        com.pt.sdk.R.style.Theme_AppCompat_Light_Dialog_Alert, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Builds a year-month-day string; the picker's month is zero-based, so
                        // index 8 becomes "09", and single-digit days get a leading zero, so 5
                        // becomes "05".
                        String dateStr = year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-"
                                + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;

                        mWorkOrder.setBeginDate(dateStr);
                        mBeginDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(dateStr)));

                        // Switches the field to the main black text colour once a date is chosen.
                        mBeginDateEditText.setTextColor(getResources().getColor(R.color.main_black));
                    }
                }, year, month, day);
                datePickerDialog.show();
            }


        });

        if (WorkOrderHelper.isDateInstalled(endDate)) {
            mEndDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(endDate)));
        }
        // Same flow as the begin date, but reading and writing the end date.
        mEndDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chooseDate = calendar;
                if (WorkOrderHelper.isDateInstalled(mWorkOrder.getEndDate())) {
                    chooseDate = DateFormatter.getDateFromDateStr(mWorkOrder.getEndDate());
                }

                int year = chooseDate.get(Calendar.YEAR);
                int month = chooseDate.get(Calendar.MONTH);
                int day = chooseDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        com.pt.sdk.R.style.Theme_AppCompat_Light_Dialog_Alert, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String dateStr = year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-"
                                + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;

                        mWorkOrder.setEndDate(dateStr);
                        mEndDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(dateStr)));

                        mEndDateEditText.setTextColor(getResources().getColor(R.color.main_black));
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        mAddPartBtn = view.findViewById(R.id.btn_add_part);
        mPartsNames = view.findViewById(R.id.part_names);
        mPartsCost = view.findViewById(R.id.edit_parts_cost);

        // Working copy of the parts, built as new PartDetails objects from id, name, quantity and
        // price, so later edits do not touch the rows loaded with the work order.
        mPartsList = new ArrayList<>();

        if (mWorkOrder.getParts() != null && mWorkOrder.getParts().size() > 0) {
            for (PartDetails currPart : mWorkOrder.getParts()) {
                PartDetails partDetails = new PartDetails(currPart.getPartId(), currPart.getPartName(), currPart.getPartQuantity(),
                        currPart.getPartPrice());
                mPartsList.add(partDetails);
            }
        }

        // Saves the form first, then sends the work order id and the current list inside a nested
        // bundle. The literal keys here match PART_LIST_BUNDLE and PART_LIST, which
        // onActivityResult reads.
        mAddPartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save Workorder before Add Part
                saveWorkorder(false);
                Intent intent = new Intent(getActivity(), ShowPartsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("workorderId", mWorkOrder.getId());
                bundle.putSerializable("partList", mPartsList);
                intent.putExtra("partListBundle", bundle);
                startActivityForResult(intent, ADD_PARTS_REQUEST);
            }
        });

        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());

        // Fills labour and parts costs, then summarises the parts: one gives its name, two give
        // "A,B", and four give "A and 3 other parts". The watcher is attached only after the
        // labour text is set, so filling the form does not recompute the total.
        if(preferencesHelper.isPartsInventoryEnabled()){
            mLabourCostEdit.setText(formatCost(mWorkOrder.getLabourCost()).toString());
            mPartsCost.setText(formatCost(mWorkOrder.getPartsCost()).toString());

            if (mPartsList != null && mPartsList.size() > 0) {

                if (mPartsList.size() == 1) {
                    mPartsNames.setText(formatText(mPartsList.get(0).getPartName()));
                } else if (mPartsList.size() == 2) {
                    mPartsNames.setText(formatText(mPartsList.get(0).getPartName()) + "," +
                            formatText(mPartsList.get(1).getPartName()));
                } else {
                    mPartsNames.setText(formatText(mPartsList.get(0).getPartName()) + " and " +
                            (mPartsList.size() - 1) + " other parts");
                }
            } else {
                mPartsNames.setText("");
            }

            setTextWatcherForLabourCost();
        } else {
            // With inventory off, the labour, parts and add-parts rows are hidden, and the total
            // stays directly editable.
            view.findViewById(R.id.lyt_labour_cost).setVisibility(View.GONE);
            view.findViewById(R.id.lyt_parts_cost).setVisibility(View.GONE);
            view.findViewById(R.id.lyt_add_parts).setVisibility(View.GONE);
        }

        mNotes.setText(mWorkOrder.getNote());
        mEditConcern.setText(mWorkOrder.getConcern());
        mEditCause.setText(mWorkOrder.getCause());
        mEditCorrection.setText(mWorkOrder.getCorrection());

        // Debug dump of the loaded work order and its linked inspection and vehicle.
        ConnectionLog.d("R&M ", mWorkOrder.toString());
        if (mWorkOrder.getInspection() != null) {
            ConnectionLog.d("R&M ", mWorkOrder.getInspection().toString());
            if (mWorkOrder.getInspection().getVehicle() != null)
                ConnectionLog.d("R&M ", mWorkOrder.getInspection().getVehicle().toString());
        }
        if (mWorkOrder.getVehicle() != null) ConnectionLog.d("R&M ", mWorkOrder.getVehicle().toString());
    }

    /**
     * Parts list that the form edits. onActivityResult replaces it with ShowPartsActivity's
     * result, and it is sent to UpdateWorkOrderTask on submit.
     */
    private ArrayList<PartDetails> mPartsList;

    public static final String KEY_WORKORDER_ID = "workorderId";

    public static final String PART_LIST = "partList";

    public static final String PART_LIST_BUNDLE = "partListBundle";


    /**
     * Each resume clears focus from the notes field, jumps to the top and moves focus to the
     * labour cost field.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mNotes.hasFocus()) {
            mNotes.clearFocus();
        }
                ScrollView scrollView = mView.findViewById(R.id.workOrderScrollView);
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.scrollTo(0,0);
                mLabourCostEdit.requestFocus();
    }

    /**
     * Each labour edit recomputes the total as the parts field plus labour, counting blank or
     * non-numeric labour as 0.0: parts "12.5" and typed "30" set the total to "42.5".
     */
    private void setTextWatcherForLabourCost(){
        mLabourCostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                Log.d("LabourCost TextWatcher", text);
                double partsCost = 0.0, labourCost, cost;
                if (mPartsCost.getText().toString() != null) {
                    partsCost = formatCost(mPartsCost.getText().toString());
                }

                if (s != null && s.toString().trim().length() != 0 && isNumeric(s.toString().trim())) {
                    labourCost = formatCost(s.toString().trim());
                } else {
                    labourCost = 0.0;
                }

                cost = partsCost + labourCost;

                mCostEdit.setText(formatCost(cost));
            }
        });
    }


    /**
     * Fetches the remote receipts behind a progress dialog. On success it re-reads the list from
     * the work order and renders it; on error it only hides the progress, and the receipt block is
     * not rendered.
     */
    private void downloadReceipts() {
        showProgress(getString(R.string.downloading_receipts));
        addSubscription(DownloadReceiptsTasks.createTask(mWorkOrder, mRecipeFile, getActivity()),
                new ResourceObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        hideProgress();
                        mRecipeFile = mWorkOrder.getRecipeImage();
                        updateRecipeControls(mSectionView);

                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Saves the form before leaving for the camera, then asks for the camera permission.
     */
    private void setaddRecipeClickListener(View mView) {
        mView.findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWorkorder(false);
                checkCameraPermissions();
            }
        });
    }

    /**
     * Shows the newest receipt as a thumbnail. A single receipt gets a delete button. Several get
     * a "+N" badge with N one less than the count, so four receipts show "+3", and no delete
     * button. An empty or null list hides the block; tapping the thumbnail opens the detail page.
     */
    private void updateRecipeControls(View mView) {

        if (getActivity() == null) {
            return;
        }

        if (mRecipeFile == null || mRecipeFile.isEmpty()) {
            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.lyt_photo).setVisibility(View.GONE);
            return;
        }

        // The last entry is shown because new captures are appended to the end.
        final String imageName = mRecipeFile.get(mRecipeFile.size() - 1);
        mView.findViewById(R.id.receipt_line_item).findViewById(R.id.lyt_photo).setVisibility(View.VISIBLE);
        ((RoundedImageView) mView.findViewById(R.id.receipt_line_item).findViewById(R.id.img_photo))
                .setImageURI(FilesHelper.getImageThumb(getActivity(), imageName));

        if (mRecipeFile.size() == 1) {

            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.imageCount).setVisibility(View.GONE);
            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.image_count_bg).setVisibility(View.GONE);

            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.deleteView).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.deleteView).findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecipeFileChanged = true;
                    // Index 0 is the only entry in this branch; re-rendering then takes the empty
                    // path and hides the block.
                    mRecipeFile.remove(0);
                    updateRecipeControls(mView);
                }
            });

        } else {

            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.image_count_bg).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.imageCount).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.receipt_line_item).findViewById(R.id.deleteView).setVisibility(View.GONE);
            int count = mRecipeFile.size() - 1;
            String countText = String.format(Locale.getDefault(), "+%d", count);
            ((TextView) mView.findViewById(R.id.receipt_line_item).findViewById(R.id.imageCount)).setText(countText);
        }
        mView.findViewById(R.id.receipt_line_item).findViewById(R.id.lyt_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageDetailsPage();
            }
        });
    }

    /**
     * Saves the form and hands the full receipt list to the detail page; its result comes back
     * under SHOW_IMAGE_REQUEST.
     */
    private void startImageDetailsPage() {
        saveWorkorder(false);
        Intent intent = new Intent(getActivity(), ReceiptImageDetailsActivity.class);
        intent.putStringArrayListExtra(IMAGE_LIST, mRecipeFile);
        startActivityForResult(intent, SHOW_IMAGE_REQUEST);
    }

    public static final String IMAGE_LIST = "imageList";

    /**
     * Handles three request codes independently: camera capture, the receipt detail page and the
     * parts picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (getActivity() == null) {
                return;
            }

            // The camera wrote into this temp file, which checkCameraPermissions passed as
            // EXTRA_OUTPUT.
            File file = FilesHelper.getFullImageTempFile(getActivity());

            String fileName = FilesHelper.getFileName();

            // Renames the capture to a fresh name and resizes it; a null observable is only
            // logged.
            Observable<ImageModificationOptions> observable = FilesHelper.renameResizeImageFile(
                    getContext(),
                    file,
                    fileName,
                    new ImageModificationOptions()
            );

            if (observable == null) {
                Log.e("Image resize", "failed to create image resize observable");
            } else {
                observable.subscribe(new Observer<ImageModificationOptions>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ImageModificationOptions imageModificationOptions) {

                        try {
                            // The thumbnail is saved first, so updateRecipeControls can load it
                            // through FilesHelper.getImageThumb.
                            FilesHelper.saveThumb(getActivity(), imageModificationOptions.getImageFile().getName());

                            if(mRecipeFile == null){
                                mRecipeFile = new ArrayList<>();
                            }
                            mRecipeFile.add(imageModificationOptions.getImageFile().getName());
                            mRecipeFileChanged = true;
                            updateRecipeControls(mView.findViewById(R.id.lyt_photo_row));

                            // The flag is always set just above, so the new list is always put on
                            // the work order.
                            if (mRecipeFileChanged) {
                                mWorkOrder.setRecipeImage(mRecipeFile);
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        return;
                    }
                });
            }

        }

        // isAdded guards the view lookups. The changed flag is set before the extras check, so a
        // result without extras still marks receipts as changed.
        if (requestCode == SHOW_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && isAdded()) {
            mRecipeFileChanged = true;

            if (data.getExtras() == null) {
                return;
            }


            // The returned list replaces the local one; a missing list becomes empty and hides the
            // receipt block.
            mRecipeFile = data.getExtras().getStringArrayList(IMAGE_LIST);

            if (mRecipeFile == null) {
                mRecipeFile = new ArrayList<>();
            }

            updateRecipeControls(mView.findViewById(R.id.lyt_photo_row));
            if (mRecipeFileChanged) {
                mWorkOrder.setRecipeImage(mRecipeFile);
            }
        }
        if (requestCode == ADD_PARTS_REQUEST && resultCode == Activity.RESULT_OK) {
            if (getActivity() == null) {
                return;
            }
            if (data.getExtras() == null) {
                return;
            }


            Bundle bundle = data.getBundleExtra(PART_LIST_BUNDLE);
            mPartsList = (ArrayList<PartDetails>) bundle.getSerializable(PART_LIST);
            double totalPartCost = 0.0;

            // Sums price times quantity: 2 × 10.0 plus 1 × 5.25 gives 25.25, shown as "25.25". An
            // empty or missing list resets the names, the parts field and the stored parts cost.
            if (mPartsList != null && mPartsList.size() > 0) {

                if (mPartsList.size() == 1) {
                    mPartsNames.setText(mPartsList.get(0).getPartName());
                } else if (mPartsList.size() == 2) {
                    mPartsNames.setText(mPartsList.get(0).getPartName() + "," +
                            mPartsList.get(1).getPartName());
                } else {
                    mPartsNames.setText(mPartsList.get(0).getPartName() + " and " +
                            (mPartsList.size() - 1) + " other parts");
                }
                double partCost = 0.0;
                for (PartDetails currPart : mPartsList) {
                    int quantity = currPart.getPartQuantity();
                    double price = currPart.getPartPrice() * quantity;
                    partCost = partCost + price;
                }

                totalPartCost = totalPartCost + partCost;

                // Formats with decimalFormat directly, so a cost below one shows without a leading
                // zero, such as ".5".
                mPartsCost.setText(String.valueOf(decimalFormat.format(partCost)));
                mWorkOrder.setPartsCost(partCost);
            } else {
                mPartsNames.setText("");
                mPartsCost.setText("0.0");
                mWorkOrder.setPartsCost(0.0);
            }

            double total = 0.0;

            // Adds labour only when its field is numeric: 25.25 plus labour "30" gives a total of
            // 55.25.
            total = totalPartCost + (isNumeric(mLabourCostEdit.getText().toString())
                    ? formatCost(mLabourCostEdit.getText().toString()) : 0.0);

            mCostEdit.setText(formatCost(total));
            mWorkOrder.setCost(total);
            // Only updates the work order in memory; the part rows in the database are replaced
            // after a successful submit.
            mWorkOrder.setParts(mPartsList);
        }
    }

    /**
     * Pairs with onStart: the menu is re-enabled and the signature receiver is unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        setMenuEnabled(true);

        if (getActivity() != null) {
            getActivity().unregisterReceiver(mOnSignature);
        }
    }

    /**
     * Disables the menu while this screen shows and registers the receiver that resumes a submit
     * after signing.
     */
    @Override
    public void onStart() {
        super.onStart();

        setMenuEnabled(false);

        if (getActivity() != null) {
            DialogSignature.registerLIstener(getActivity(), mOnSignature);
        }
    }

    /**
     * Requests CAMERA through TedPermission. Once granted, it starts a capture into the shared
     * temp file; without a camera app it shows an alert. A denial does nothing here beyond
     * TedPermission's denied message.
     */
    private void checkCameraPermissions() {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                    File photoFile = FilesHelper.getFullImageTempFile(getActivity());

                    // The authority is the package name plus ".fileprovider", as FileProvider
                    // requires it to match the provider declared for the app; showInspectionPDF
                    // uses the same authority.
                    Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    // On these API levels, each app that can handle the capture is granted read
                    // and write access to the URI explicitly, so the chosen camera can write the
                    // file.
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
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.error),
                            getString(R.string.camera_not_found)
                    );
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }

        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionListener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

    /**
     * Hides the keyboard and, in the background, sends the work order's current parts as a
     * WorkOrderInventory. These are mPartsList after a parts result, otherwise the loaded parts.
     * It returns false right away without waiting for the upload.
     */
    @Override
    public boolean onBackPress(boolean canByPass) {
        if (getActivity() != null) {
            KeyboardHelper.hideKeyboard(getActivity());
        }
        WorkOrderInventory partsInventory = new WorkOrderInventory();
        partsInventory.setId(mWorkOrder.getId());
        List<InventoryItem> partsList = new ArrayList<>();
        for (PartDetails part : mWorkOrder.getParts()) {
            InventoryItem inventoryItem = new InventoryItem(part.getPartId(), part.getPartQuantity(),
                    part.getPartName(), part.getPartPrice());
            partsList.add(inventoryItem);
        }
        partsInventory.setParts(partsList);
        new SavePartTask().execute(partsInventory);
        return false;
    }

    /**
     * Turns a null part name into an empty string for the summary text.
     */
    private String formatText(String txt) {
        if (txt == null) {
            return "";
        }
        return txt;
    }

    /**
     * Sends one inventory on a background thread; any exception is printed and swallowed, and no
     * result is reported back.
     */
    private class SavePartTask extends AsyncTask<WorkOrderInventory, Void, Void> {
        @Override
        protected Void doInBackground(WorkOrderInventory... workOrderInventories) {

            try {
                NetworkProvider.getProvider().executeCall(NetworkProvider.getProvider().getWorkOrderService().
                        saveInventoryParts(workOrderInventories[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Null, zero or negative values display as "0.0"; others use decimalFormat, so 12.5 gives
     * "12.5" and 0.25 gives ".25".
     */
    private String formatCost(Double cost) {
        if (cost == null || cost <= 0.0) {
            return "0.0";
        }
        return decimalFormat.format(cost).toString();
    }

    /**
     * Null or empty text counts as 0.0. Other text goes to Double.valueOf, which ignores
     * surrounding whitespace but throws NumberFormatException on non-numeric input, so callers
     * catch the exception or check isNumeric first.
     */
    private Double formatCost(String cost) {
        if (cost == null || cost.isEmpty()) {
            cost = "0.0";
        }
        return Double.valueOf(cost);
    }

    /**
     * Downloads the inspection PDF and stores the returned file name on the work order, then opens
     * the viewer. A null name skips the store, but the viewer is still opened.
     * DocumentNotReadyException and SQLException are printed, and the viewer still opens. A failed
     * download only hides the progress.
     */
    private void downloadAndShowPDF() {
        showProgress("Downloading PDF...");

        addSubscription(DownloadInspectionPDFTask.createTask(
                mWorkOrder.getInspectionPdfLink(), getActivity()),
                new ResourceObserver<String>() {
                    @Override
                    public void onNext(String string) {
                        if (string != null) {
                            try {
                                mWorkOrder.setInspectionPdf(string);
                                DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                                DatabaseProvider.getInstance().getWorkOrderDao().refresh(mWorkOrder);
                            } catch (DocumentNotReadyException f) {
                                f.printStackTrace();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        hideProgress();
                        showInspectionPDF();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {
                    }
                });


    }

    /**
     * Wraps the stored PDF file in a content URI with a read grant and offers a chooser titled
     * "Open File"; if no app can open it, an alert is shown instead.
     */
    private void showInspectionPDF() {
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        uri = FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext().getPackageName() + ".fileprovider", FilesHelper.getFileByName(getActivity(), mWorkOrder.getInspectionPdf()));
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent pdfIntent = Intent.createChooser(intent, "Open File");
        try {
            getContext().startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showAlert(getContext(),
                    getContext().getString(R.string.workorder_dialog_nopdf_title),
                    getContext().getString(R.string.workorder_dialog_nopdf_message));
        }
    }

    /**
     * Title resource for this screen.
     */
    @Override
    public int getTitle() {
        return R.string.fragment_mechanics_scheduled_workorder_details_title;
    }
}
