/*
 * Shows saved inspection image files as square thumbnails and reports the id of a tapped file to
 * an optional pick listener. getView builds a padded ImageView sized from the grid_image_size
 * dimension only when no recycled view is given, then sets the click handler and thumbnail for the
 * row's item on every call.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatracks.driverscreens.inspections.dialogs.PickImageDialog;
import com.syrabex.gorillatracks.services.FilesHelper;

import java.util.List;

/**
 * The adapter with saved image files
 */
public class ImageAdapter extends ArrayAdapter<InspectionFile> {

    /**
     * Receives the id of the tapped file; may be null, in which case taps do nothing.
     */
    private final PickImageDialog.OnPickedImage mOnPickedImage;

    public ImageAdapter(Context context, List<InspectionFile> objects, PickImageDialog.OnPickedImage onPickedImage) {
        super(context, android.R.layout.simple_list_item_1, objects);
        mOnPickedImage = onPickedImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InspectionFile item = getItem(position);
        View v;
        if (convertView == null) {
            // Width and height both come from grid_image_size, so every cell is square.
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_size), getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_size)));
            imageView.setPadding(10, 10, 10, 10);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v = imageView;
        } else {
            v = convertView;
        }
        // Rebound on every call so a recycled view reports its current item
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPickedImage != null) {
                    mOnPickedImage.onPickedImage(item.getId());
                }
            }
        });
        ((ImageView) v).setImageURI(FilesHelper.getImageThumb(getContext(), item));
        return v;
    }
}
