/*
 * Shows one work order loaded by id from the local database, lets the mechanic pick begin and end
 * dates, and submits it for scheduling. create() puts the id in the arguments, onCreate loads
 * mWorkOrder, and onCreateView fills the labels and wires the listeners; each listener reads or
 * changes that one in-memory object. Picked dates stay in memory until the submit button validates
 * them, stores the object and starts the schedule task, whose observer returns to the work order
 * list. The report link opens a stored PDF through a content URI, downloading it first when only a
 * link is known, and the photo link opens an image screen.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.WorkOrderHelper;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.DownloadInspectionPDFTask;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.ScheduleWorkOrderTask;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.exceptions.DocumentNotReadyException;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Fragment shows details of a new work order and lets the mechanic
 * set its begin and end dates and schedule it
 */
public class WorkOrderNewDetailsFragment extends ContentFragment {

    /**
     * Argument key under which create() stores the id that onCreate reads back.
     */
    private static final String KEY_WORKORDER_ID = "workorderId";

    /**
     * Loaded once in onCreate and shared by every listener and observer below; it stays null if
     * the query throws.
     */
    private WorkOrder mWorkOrder;
    /**
     * Date labels are fields because the picker callbacks change their text and colour after
     * initViews has returned.
     */
    private TextView mBeginDateEditText;
    private TextView mEndDateEditText;


    /**
     * Submit runs only when WorkOrderHelper.isCorrectDate accepts the begin and end dates against
     * the create date; otherwise an alert explains the bad date and nothing is stored or sent.
     */
    private View.OnClickListener mButtonSubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (WorkOrderHelper.isCorrectDate(mWorkOrder.getBeginDate(), mWorkOrder.getEndDate(), mWorkOrder.getCreateDate())) {
                try {
                    // The task is given only the id, not the object, so the work order with its
                    // picked dates is written to the database first; if that write throws, the
                    // trace is printed, no progress shows and no task starts.
                    DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);

                    // Progress stays visible until the observer's onNext or onError hides it.
                    showProgress();
                    addSubscription(ScheduleWorkOrderTask.createTask(mWorkOrder.getId()), getOnScheduledObserver());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // getActivity() is null once the fragment is detached, and the alert needs an
                // activity to show in.
                if (getActivity() != null) {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.workorder_dialog_bad_date_title), getString(R.string.workorder_dialog_bad_date_message));
                }
            }
        }
    };


    /**
     * Any result other than a confirmed schedule (false from onNext, or an error) marks the work
     * order for resending in the SCHEDULED state it was meant to get, and stores it before
     * returning to the list. If the store fails, the screen stays open with progress hidden.
     */
    private ResourceObserver<? super Boolean> getOnScheduledObserver() {
        return new ResourceObserver<Boolean>() {

            // Nothing is done on completion; all handling happens in onNext and onError.
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                if (mWorkOrder != null) {
                    mWorkOrder.setState(WorkOrderState.SCHEDULED);
                    mWorkOrder.setResend(true);
                    try {
                        DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                        startFragment(new WorkOrderNewFragment());
                    } catch (SQLException sqlExcpt) {
                        sqlExcpt.printStackTrace();
                    }
                }
            }

            @Override
            public void onNext(Boolean isScheduled) {
                hideProgress();
                // A true value leaves the work order as it is and returns straight to the list
                // without another store.
                if (isScheduled) {
                    startFragment(new WorkOrderNewFragment());
                } else {
                    if (mWorkOrder != null) {
                        mWorkOrder.setState(WorkOrderState.SCHEDULED);
                        mWorkOrder.setResend(true);
                        try {
                            DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                            startFragment(new WorkOrderNewFragment());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        };
    }

    /**
     * Puts the work order id in the fragment arguments, which Android restores when it recreates
     * the fragment, so onCreate reloads the same row.
     */
    public static WorkOrderNewDetailsFragment create(long workorderId) {
        WorkOrderNewDetailsFragment fragment = new WorkOrderNewDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_WORKORDER_ID, workorderId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getLong gives 0 when the key is absent.
        long workorderId = getArguments().getLong(KEY_WORKORDER_ID);

        try {
            mWorkOrder = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(workorderId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workorder_details, container, false);
        initViews(v);

        return v;
    }

    private void initViews(View root) {
        ((TextView) root.findViewById(R.id.txt_workorder_id)).setText(String.valueOf("WORK ORDER #" + mWorkOrder.getId()));
        TextView unitIdEditText = (TextView) root.findViewById(R.id.txt_unit_id);
        TextView vehicleTypeEditText = (TextView) root.findViewById(R.id.txt_vehicle_type);
        TextView driverNameText = (TextView) root.findViewById(R.id.txt_driver_name);
        TextView vinEditText = (TextView) root.findViewById(R.id.txt_vin);

        // The trailer branch is taken only when a unit type is set and differs, ignoring case,
        // from the vehicle value; an empty string counts as differing. A null unit type, or one
        // equal to the vehicle value, takes the vehicle branch.
        if (mWorkOrder.getUnitType() != null && (mWorkOrder.getUnitType() == null || "".equals(mWorkOrder.getUnitType())
                || !mWorkOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))) {
            unitIdEditText.setText(mWorkOrder.getTrailer().getName());
            vinEditText.setText(mWorkOrder.getTrailer().getVIN());
        } else {
            // The inspection's vehicle wins over the work order's own vehicle; with neither, the
            // unit and VIN labels keep their layout text.
            if (mWorkOrder.getInspection() != null) {
                unitIdEditText.setText(mWorkOrder.getInspection().getVehicle().getName());
                vinEditText.setText(mWorkOrder.getInspection().getVehicle().getVIN());
            } else if (mWorkOrder.getVehicle() != null) {
                unitIdEditText.setText(mWorkOrder.getVehicle().getName());
                vinEditText.setText(mWorkOrder.getVehicle().getVIN());
            }
        }

        // The label held in vehicleTypeEditText receives the service type title; stateName is
        // reused below for the state title.
        String stateName = EnumTitleMatcher.getInstance().getWorkorderServiceTypeText(mWorkOrder.getServiceType());
        vehicleTypeEditText.setText(stateName);

        driverNameText.setText(mWorkOrder.getReporterName());
        TextView reportedDateText = (TextView) root.findViewById(R.id.txt_reported_date);
        // A missing create date shows "-" rather than being parsed.
        if (mWorkOrder.getCreateDate() != null) {
            reportedDateText.setText(DateFormatter.getDateFormatForTextView(
                    DateFormatter.getDateFromDateStr(mWorkOrder.getCreateDate())));
        } else {
            reportedDateText.setText("-");
        }

        stateName = EnumTitleMatcher.getInstance().getWorkorderStateText(mWorkOrder.getState());
        ((TextView) root.findViewById(R.id.txt_status)).setText(stateName);


        root.findViewById(R.id.txt_view_inspect_report).setOnClickListener(mLinkClickListener);
        root.findViewById(R.id.txt_view_inspect_photoes).setOnClickListener(mPhotoClickListener);

        mBeginDateEditText = (TextView) root.findViewById(R.id.edit_begin_date);
        mEndDateEditText = (TextView) root.findViewById(R.id.edit_end_date);
        View submitButton = root.findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(mButtonSubmitClickListener);

        final String beginDate = mWorkOrder.getBeginDate();
        final String endDate = mWorkOrder.getEndDate();
        // Fallback date for both pickers when no date is set yet; the listeners only read it.
        final Calendar calendar = RulesHolder.getInstance().getCalendar();

        // Only a date that WorkOrderHelper.isDateInstalled accepts is shown; otherwise the label
        // keeps its layout text.
        if (WorkOrderHelper.isDateInstalled(beginDate)) {
            mBeginDateEditText.setText(DateFormatter.getDateFormatForTextView(
                    DateFormatter.getDateFromDateStr(beginDate)));
        }

        mBeginDateEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the stored begin date, which may already come from an
                // earlier pick, or else on the fallback calendar.
                Calendar tempCalendar = calendar;
                if (WorkOrderHelper.isDateInstalled(mWorkOrder.getBeginDate())) {
                    tempCalendar = DateFormatter.getDateFromDateStr(mWorkOrder.getBeginDate());
                }

                int year = tempCalendar.get(Calendar.YEAR);
                int monthOfYear = tempCalendar.get(Calendar.MONTH);
                int dayOfMonth = tempCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        com.pt.sdk.R.style.Theme_AppCompat_Light_Dialog_Alert, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added, and month and day are
                        // zero-padded: monthOfYear 2 and dayOfMonth 5 end the string in "-03-05".
                        // The same string is parsed back for the label below.
                        String date = "" + year + "-" + (monthOfYear + 1 < 10 ? "0" : "") + (monthOfYear + 1) + "-" +
                                (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                        // Only the in-memory object changes here; the database gets the date when
                        // submit or a PDF download stores the work order.
                        mWorkOrder.setBeginDate(date);

                        mBeginDateEditText.setText(DateFormatter.getDateFormatForTextView(
                                DateFormatter.getDateFromDateStr(date)));
                        // Black text marks the label as filled, replacing the colour the layout
                        // gives it.
                        mBeginDateEditText.setTextColor(getResources().getColor(R.color.main_black));
                    }
                }, year, monthOfYear, dayOfMonth);

                datePickerDialog.show();
            }
        });


        if (WorkOrderHelper.isDateInstalled(endDate)) {
            mEndDateEditText.setText(DateFormatter.getDateFormatForTextView(
                    DateFormatter.getDateFromDateStr(endDate)));
        }

        mEndDateEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the begin-date picker: opens on the stored end date when one is set,
                // else on the fallback calendar.
                Calendar tempCalendar = calendar;
                if (WorkOrderHelper.isDateInstalled(mWorkOrder.getEndDate())) {
                    tempCalendar = DateFormatter.getDateFromDateStr(mWorkOrder.getEndDate());
                }

                int year = tempCalendar.get(Calendar.YEAR);
                int monthOfYear = tempCalendar.get(Calendar.MONTH);
                int dayOfMonth = tempCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        com.pt.sdk.R.style.Theme_AppCompat_Light_Dialog_Alert, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String date = "" + year + "-" + (monthOfYear + 1 < 10 ? "0" : "") + (monthOfYear + 1) + "-" +
                                (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                        // As with the begin date, only the in-memory object changes until the work
                        // order is stored.
                        mWorkOrder.setEndDate(date);

                        mEndDateEditText.setText(DateFormatter.getDateFormatForTextView(
                                DateFormatter.getDateFromDateStr(date)));
                        mEndDateEditText.setTextColor(getResources().getColor(R.color.main_black));
                    }
                }, year, monthOfYear, dayOfMonth);

                datePickerDialog.show();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Re-enables the menu that onStart turned off.
        setMenuEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu stays off only while this screen is started, pairing with the call in onStop.
        setMenuEnabled(false);
    }

    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                // Photos open only when the work order has an inspection with at least one file;
                // the image screen is stacked so Back returns here.
                if (mWorkOrder.getInspection() != null && Inspection.getAllFilesList(mWorkOrder.getInspection()).size() > 0) {
                    startFragmentWithStacking(ShowImagesFragment.create(mWorkOrder.getInspection().getId()));
                } else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.workorder_dialog_nophotoes_title),
                            getString(R.string.workorder_dialog_nophotoes_message));
                }
            }
        }
    };


    private View.OnClickListener mLinkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (getActivity() != null) {

                // A stored file name is opened directly, a link alone is downloaded first, and
                // with neither an alert says no report exists.
                if (mWorkOrder.getInspectionPdf() != null) {
                    showInspectionPDF();
                } else if (mWorkOrder.getInspectionPdfLink() != null) {
                    // Download file
                    downloadAndShowPDF();
                } else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.workorder_dialog_nopdffile_title),
                            getString(R.string.no_reports_found));
                }
            }
        }
    };

    private void downloadAndShowPDF() {
        showProgress("Downloading PDF...");
        // The task downloads from the stored link and emits the local file name.
        addSubscription(DownloadInspectionPDFTask.createTask(mWorkOrder.getInspectionPdfLink(), getActivity()), new ResourceObserver<String>() {
            @Override
            public void onNext(String fileName) {
                if (fileName != null) {
                    try {
                        // Storing the name lets the next tap open the local copy without
                        // downloading again. The whole in-memory object is written, so any picked
                        // dates are stored too; a failure is only printed.
                        mWorkOrder.setInspectionPdf(fileName);
                        DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                        DatabaseProvider.getInstance().getWorkOrderDao().refresh(mWorkOrder); // update cached relations
                    } catch (DocumentNotReadyException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Progress is hidden and the viewer opened after each emitted value, whether or
                // not a name came back.
                hideProgress();
                showInspectionPDF();
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed download only hides progress; no message is shown and the work order is
                // unchanged.
                hideProgress();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void showInspectionPDF() {
        // The activity is needed for the provider authority and the file lookup, so a detached
        // fragment does nothing.
        if (getActivity() == null) {
            return;
        }

        Uri pdfUri;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The authority is the app package name plus ".fileprovider"; getUriForFile throws if no
        // provider with that authority is declared for the app.
        pdfUri = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getApplicationContext()
                        .getPackageName() + ".fileprovider",
                FilesHelper.getFileByName(getActivity(), mWorkOrder.getInspectionPdf())
        );

        intent.setDataAndType(pdfUri, "application/pdf");
        // The read grant lets the chosen viewer app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is always shown, even when only one app can open PDFs.
        Intent chooser = Intent.createChooser(intent, "Open File");
        try {
            getContext().startActivity(chooser);
        } catch(ActivityNotFoundException exc) {
            DialogHelper.showAlert(getContext(), getContext().getString(R.string.workorder_dialog_nopdf_title),
                    getContext().getString(R.string.workorder_dialog_nopdf_message));
        }

    }

    @Override
    public int getTitle() {
        return R.string.fragment_mechanics_new_workorder_details_title;
    }

}
