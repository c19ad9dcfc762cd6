/*
 * Shows a grid of images from a locally stored inspection and reports the id of the one the user
 * taps. The inspection is loaded from the database by the id given to create(). Only image files
 * attached to the inspection itself, and not to any of its conditions, are offered. A tap forwards
 * the id to the listener set through setOnDone, if there is one, and closes the dialog.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.ImageAdapter;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;

public class PickImageDialog extends DialogFragment {

    private static final String KEY_INSPECTION_ID = "inspectionId";

    private long mInspectionId;
    /**
     * Optional callback; while it is null, a pick only dismisses the dialog.
     */
    private PickImageDialog.OnPickedImage mOnPickedImage;

    public interface OnPickedImage{
        void onPickedImage(Long fileId);
    }

    public static PickImageDialog create(Long inspectionId) {

        PickImageDialog dialog = new PickImageDialog();

        Bundle args = new Bundle();
        args.putLong(KEY_INSPECTION_ID, inspectionId);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInspectionId = getArguments().getLong(KEY_INSPECTION_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_pick_image, null, false);

        GridView gridView = (GridView)dialogView.findViewById(R.id.lyt_images);
        TextView tvNoImages = (TextView)dialogView.findViewById(R.id.tv_no_images_available);

        try {
            Inspection inspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(mInspectionId);
            // Keyed by file id so the condition pass can remove the same files. Inspection images
            // 1, 2 and 3 with a condition holding image 2 leave 1 and 3.
            HashMap<Long, InspectionFile> filesMap = new HashMap<>();
            if (inspection.getFiles()!=null && !inspection.getFiles().isEmpty() ){
                for(InspectionFile file : inspection.getFiles()){
                    if(file.getFileType()== InspectionFileType.Image){
                        filesMap.put(file.getId(), file);
                    }
                }
            }else{
                // The empty-state text appears only when the inspection has no files at all. If it
                // has files but none survive the filtering, the grid stays visible and empty.
                gridView.setVisibility(View.GONE);
                tvNoImages.setVisibility(View.VISIBLE);
            }

            if(inspection.getConditions()!=null){
                for(InspectionVehicleCondition condition : inspection.getConditions()){
                    if(condition.getFiles()!=null){
                        for (InspectionFile file : condition.getFiles()){
                                if(file.getFileType()== InspectionFileType.Image){
                                    // Removing an id that was never added, such as a non-image or
                                    // a file not on the inspection, does nothing.
                                    filesMap.remove(file.getId());
                                }
                        }
                    }
                }
            }

            // HashMap values have no fixed order, so the grid order can differ from the stored
            // file order.
            gridView.setAdapter(new ImageAdapter(getActivity(), new LinkedList<>(filesMap.values()), new OnPickedImage() {
                @Override
                public void onPickedImage(Long fileId) {
                    if(mOnPickedImage!=null){
                        mOnPickedImage.onPickedImage(fileId);
                    }
                    dismiss();
                }
            }));

        } catch (SQLException e) {
            // On a database error the dialog still opens, but the grid has no adapter.
            e.printStackTrace();
        }


        return new AlertDialog.Builder(getActivity())
        .setTitle("Select image")
        .setCancelable(true)
        .setView(dialogView)
        .create();
    }

    /**
     * Must be set before the user picks. The listener lives only in this field, so it is not kept
     * if the fragment is recreated.
     */
    public void setOnDone(PickImageDialog.OnPickedImage onPickedImage){
        mOnPickedImage = onPickedImage;
    }
}
