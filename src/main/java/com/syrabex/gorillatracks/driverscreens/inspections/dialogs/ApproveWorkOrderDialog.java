/*
 * Shows a work order's vehicle and trailer details in an alert dialog and lets the user approve or
 * reject the order with notes, open its inspection PDF or browse its inspection photos. create()
 * stores the work order's id, vehicle, inspection and PDF link in the arguments bundle, with the
 * objects as Gson JSON. onCreate reads them back into fields, and onCreateDialog builds the view
 * from those fields, so onCreate must run first. The approve and decline buttons send the decision
 * to the work order service and close the dialog at once. The report link starts a background task
 * that deletes the locally cached PDF, downloads the link and opens it through a chooser, while
 * the photos link hands the inspection's conditions to an image viewer activity.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.fleetlocate.R;
import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.database.TrailerType;
import com.syrabex.gorillatrack.model.database.VehicleType;
import com.syrabex.gorillatrack.model.network.Inspection;
import com.syrabex.gorillatrack.model.network.InspectionFile;
import com.syrabex.gorillatrack.model.network.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.network.Trailer;
import com.syrabex.gorillatrack.model.network.Vehicle;
import com.syrabex.gorillatrack.model.network.WorkOrder;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.ShowInspectionImagesActivity;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.utils.CustomEditText;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumIconMatcher;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.gorillatracks.utils.exceptions.DocumentNotReadyException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ApproveWorkOrderDialog extends DialogFragment {

    /**
     * Argument keys, written by create() and read only in onCreate.
     */
    private static final String KEY_WORKORDER_ID = "workOrderId";
    private static final String KEY_VEHICLE_JSON = "vehicle";
    private static final String KEY_PDF_LINK = "pdfLink";
    private static final String KEY_INSPECTION_JSON = "inspection";
    public static final String CONDITIONS_BUNDLE = "conditionsBundle";
    /**
     * Extra name under which startShowImagesActivity passes the conditions list to the image
     * viewer.
     */
    public static final String KEY_CONDITIONS = "conditions";
    private long mWorkOrderId;
    private Vehicle mVehilce;
    private String mLink;
    private Inspection mInspection;

    /**
     * Packs everything into arguments so the framework can rebuild the dialog. A null inspection
     * is written by Gson as the JSON text null, which onCreate reads back as a null field. The
     * link is stored only when an inspection exists, so mLink stays null otherwise.
     */
    public static ApproveWorkOrderDialog create(WorkOrder workOrder) {

        ApproveWorkOrderDialog dialog = new ApproveWorkOrderDialog();

        Bundle args = new Bundle();

        args.putLong(KEY_WORKORDER_ID, workOrder.getId());
        args.putString(KEY_VEHICLE_JSON, new Gson().toJson(workOrder.getVehicle()));
        if(workOrder.getInspection()!=null)
            args.putString(KEY_PDF_LINK, workOrder.getInspection().getLink());
        args.putString(KEY_INSPECTION_JSON, new Gson().toJson(workOrder.getInspection()));

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Collects file names from the inspection's own files and from failed conditions only, so
     * passed conditions add nothing. The set drops duplicates: inspection files a and b plus a
     * failed condition holding b and c give {a, b, c}. Null file or condition arrays are skipped,
     * which can leave the set empty. The inspection itself must not be null.
     */
    public static Set<String> getAllFilesList(Inspection inspection){
        Set<String> filesList = new HashSet<>();

        if(inspection.getFiles()!=null) {
            for (InspectionFile file :inspection.getFiles()){
                filesList.add(file.getFileName());
            }
        }

        if(inspection.getConditions()!=null) {
            for (InspectionVehicleCondition condition : inspection.getConditions()) {
                if (condition.isFail()) {
                    if (condition.getFiles() != null) {
                        for (InspectionFile file:condition.getFiles()){
                            filesList.add(file.getFileName());
                        }
                    }
                }
            }
        }

        return filesList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the dialog must be built through
        // create().
        mWorkOrderId = getArguments().getLong(KEY_WORKORDER_ID);
        mVehilce = new Gson().fromJson(getArguments().getString(KEY_VEHICLE_JSON), Vehicle.class);
        mLink = getArguments().getString(KEY_PDF_LINK);
        mInspection = new Gson().fromJson(getArguments().getString(KEY_INSPECTION_JSON), Inspection.class);
    }

    /**
     * Starts the PDF task only while the fragment is attached to an activity; the task receives
     * the context so it can find the cached file.
     */
    private View.OnClickListener mLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getActivity()!=null) {
                try{
                    Log.d("APP/REJ_FIX", "Inspection PDF downlading from server");
                    new DownloadPDFAsyncTask().execute(getContext());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getActivity()!=null && mInspection!=null){
                Set<String> filesList = getAllFilesList(mInspection);
                // Opens the viewer only when at least one name was collected and there are
                // conditions to hand it; otherwise an alert says there are no photos.
                if(filesList.size()>0 && mInspection.getConditions()!=null){
                    startShowImagesActivity();
                }else{
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.workorder_dialog_nophotoes_title),
                            getString(R.string.workorder_dialog_nophotoes_message));
                }
            }
        }
    };

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_approve_reject_workorder, null, false);

        ((TextView)dialogView.findViewById(R.id.txt_workorder_id))
                .setText(String.valueOf("WORK ORDER #" + mWorkOrderId));
        // The vehicle rows are filled only when the vehicle JSON decoded to an object; otherwise
        // the layout keeps its defaults.
        if(mVehilce!=null){
            ((TextView)dialogView.findViewById(R.id.txt_car_id)).setText(mVehilce.getName());
            ((TextView)dialogView.findViewById(R.id.txt_car_manufacturer)).setText(mVehilce.getMake());
            ((TextView)dialogView.findViewById(R.id.txt_car_model)).setText(mVehilce.getModel());
            ((TextView)dialogView.findViewById(R.id.txt_car_vin)).setText(mVehilce.getVIN());

            if (mVehilce.getType() != null) {
                // valueOf needs the stored type string to match a VehicleType constant exactly, or
                // it throws IllegalArgumentException.
                VehicleType vehicleType = VehicleType.valueOf(mVehilce.getType());
                ImageView imageView = (ImageView)dialogView.findViewById(R.id.img_vehicle_type);
                imageView.setImageResource(EnumIconMatcher.getIconForVehicleType(vehicleType));
            }
            if (mVehilce.getYear()!= null) {
                TextView textView = (TextView)dialogView.findViewById(R.id.txt_car_year);
                textView.setText(mVehilce.getYear().toString());
            }

            // One row is inflated per trailer. It is inflated against lytTrailers only for its
            // layout params (attach false) and is added explicitly at the end of each pass.
            if(mVehilce.getTrailers()!=null && mVehilce.getTrailers().length>0){
                // trailers layout
                LinearLayout lytTrailers = (LinearLayout)dialogView.findViewById(R.id.lyt_trailers);

                for(Trailer trailer : mVehilce.getTrailers()){
                    View trailerView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.view_trailer_item,
                                    lytTrailers,
                                    false);
                    ((TextView)trailerView.findViewById(R.id.txt_car_id)).setText(trailer.getName());
                    ((TextView)trailerView.findViewById(R.id.txt_car_manufacturer)).setText(trailer.getMake());
                    ((TextView)trailerView.findViewById(R.id.txt_car_model)).setText(trailer.getModel());
                    ((TextView)trailerView.findViewById(R.id.txt_car_vin)).setText(trailer.getVIN());

                    if (trailer.getYear()!= null) {
                        TextView textView = (TextView)trailerView.findViewById(R.id.txt_car_year);
                        textView.setText(trailer.getYear().toString());
                    }

                    if (trailer.getType() != null) {
                        // As with the vehicle, the type string must name a TrailerType constant
                        // exactly.
                        TrailerType vehicleType = TrailerType.valueOf(trailer.getType());
                        ImageView imageView = (ImageView)trailerView.findViewById(R.id.img_trailer_type);
                        imageView.setImageResource(EnumIconMatcher.getIconForTrailer(vehicleType));
                    }

                    lytTrailers.addView(trailerView);
                }
            }
        }


        // The dialog is built before the button listeners so they can capture it and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // The notes field is read when a button is clicked, so the request always carries the
        // latest text.
        CustomEditText notes = (CustomEditText)dialogView.findViewById(R.id.edit_notes);

        dialogView.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When offline, an alert is shown and the dialog stays open, which keeps the typed
                // notes for another try.
                if (NetworkUtils.isOnline(getActivity())) {
                    // The request reports only failures, and the dialog closes at once without
                    // waiting for the server. true means approve.
                    final Context appContext = v.getContext().getApplicationContext();
                    NetworkProvider.getProvider().getWorkOrderService()
                            .approveOrRejectWorkOrder(mWorkOrderId, notes.getText().toString(), true)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> { }, error -> Toast.makeText(appContext,
                                    R.string.error, Toast.LENGTH_LONG).show());
                    dialog.dismiss();
                }else{
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.error),
                            getString(R.string.network_unavailabel_message));
                }
            }
        });
        dialogView.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as accept, but false marks the work order as rejected.
                if (NetworkUtils.isOnline(getActivity())) {
                    final Context appContext = v.getContext().getApplicationContext();
                    NetworkProvider.getProvider().getWorkOrderService()
                            .approveOrRejectWorkOrder(mWorkOrderId, notes.getText().toString(), false)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> { }, error -> Toast.makeText(appContext,
                                    R.string.error, Toast.LENGTH_LONG).show());
                    dialog.dismiss();
                } else {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.error),
                            getString(R.string.network_unavailabel_message));
                }

            }
        });
        // Both links share the listeners above; each one checks that the fragment is still
        // attached before acting.
        dialogView.findViewById(R.id.txt_view_inspect_report).setOnClickListener(mLinkClickListener);
        dialogView.findViewById(R.id.txt_view_inspect_photoes).setOnClickListener(mPhotoClickListener);

        return dialog;
    }

    /**
     * Runs off the main thread. It looks up the local work order record by id and deletes the file
     * named by its stored PDF, so the next step fetches a fresh copy. It then downloads and opens
     * the report. Any exception, including a database error, is printed and swallowed. params[0]
     * is the context passed by the link listener.
     */
    private class DownloadPDFAsyncTask extends AsyncTask<Context, Void, Void>{

        @Override
        protected Void doInBackground(Context... params) {
            try {
                    com.syrabex.gorillatrack.model.database.WorkOrder woModel = DatabaseProvider.getInstance().getWorkOrderDao()
                            .queryForId(mWorkOrderId);
                    if (woModel != null) {
                        if (woModel.getInspectionPdf() != null) {
                            File file = FilesHelper.getFileByName(params[0], woModel.getInspectionPdf());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    downloadAndOpenPDF();

            }catch (Exception e){e.printStackTrace();}
            return null;
        }
    }

    private void downloadAndOpenPDF(){
        // downloads the inspection PDF and opens it
        if(mLink!=null) {
            // This method runs on the task's background thread, so the toast is posted to the UI
            // thread while the download runs on the calling thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "Downloading PDF...", Toast.LENGTH_LONG).show();
                }
            });

            try {
                // downloadPdf returns the saved file's name, which is turned back into a File. If
                // the document is not ready yet, the exception is printed and nothing opens.
                String fileName = SyncDataUtils.downloadPdf(getActivity(), mLink);
                openPDF(FilesHelper.getFileByName(getActivity(), fileName));
            } catch (DocumentNotReadyException e) {
                e.printStackTrace();
            }
        }else{
            // A null link means create() had no inspection or the inspection had no link; the
            // alert must also be posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.workorder_dialog_nopdffile_title),
                            getString(R.string.no_reports_found));
                }
            });
        }
    }

    /**
     * Wraps the file in a content URI from the app's FileProvider, using the package name plus
     * .fileprovider as the authority. The read grant lets the chosen viewer app open the file. If
     * no app handles PDFs, an alert explains this instead.
     */
    private void openPDF(File pdfFile){
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(FileProvider
                        .getUriForFile(getActivity(),
                                getActivity()
                                        .getApplicationContext()
                                        .getPackageName() + ".fileprovider", pdfFile)
                , "application/pdf");
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intent = Intent.createChooser(target, "Open File");
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showAlert(getContext(),
                    getContext().getString(R.string.workorder_dialog_nopdf_title),
                    getContext().getString(R.string.workorder_dialog_nopdf_message));
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Replaces the host activity's fragment container and adds the change to the back stack, so
     * Back returns to the previous screen. commitAllowingStateLoss lets the commit go through even
     * after the activity has saved its state.
     */
    public void startFragmentWithStacking(ContentFragment fragment){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.lyt_fragment_holder, fragment)
                .addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The array is copied into an ArrayList because putParcelableArrayListExtra takes an ArrayList
     * of Parcelables. Every condition is passed, failed or not.
     */
    private void startShowImagesActivity(){
        Intent intent = new Intent(getActivity(), ShowInspectionImagesActivity.class);

        ArrayList<InspectionVehicleCondition> list =
                new ArrayList<>(Arrays.asList(mInspection.getConditions()));
        intent.putParcelableArrayListExtra(KEY_CONDITIONS, list);
        startActivity(intent);
    }
}
