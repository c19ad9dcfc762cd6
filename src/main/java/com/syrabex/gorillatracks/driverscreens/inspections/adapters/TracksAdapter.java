/*
 * Lists an inspection's audio tracks and images as numbered rows, images with a thumbnail.
 * setFiles turns the files into FileInfo entries, numbering images and sounds separately, swaps in
 * the new list and notifies; getView then shows either the sound or the image layout for each row.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatracks.driverscreens.inspections.objects.FileInfo;
import com.syrabex.gorillatracks.services.FilesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The adapter for inspection audio and images track
 */
public class TracksAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Empty until setFiles is called, so getCount starts at 0.
     */
    private List<FileInfo> mItems = Collections.emptyList();

    public TracksAdapter(Context context) {
        mContext = context;
    }

    /**
     * Both counters start at 1 and follow the collection's iteration order; e.g. image, sound,
     * image gives image 1, track 1, image 2. Any type other than Image is numbered as a sound.
     */
    public void setFiles(Collection<InspectionFile> files) {
        List<FileInfo> items = new ArrayList<>(files.size());
        int mCurSoundNum = 1;
        int mCurImageNum = 1;
        for (InspectionFile file : files) {
            FileInfo fileInfo;
            if (file.getFileType().equals(InspectionFileType.Image)) {
                fileInfo = new FileInfo(FilesHelper.getImageThumb(mContext, file), mCurImageNum);
                mCurImageNum++;
            } else {
                fileInfo = new FileInfo(mCurSoundNum);
                mCurSoundNum++;
            }
            items.add(fileInfo);
        }
        // The list is replaced as a whole, never changed in place.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.listitem_track, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        FileInfo file = (FileInfo) getItem(position);
        // Only Sound shows the track layout; any other type takes the image layout with its
        // thumbnail.
        if (file.getFileType().equals(InspectionFileType.Sound)) {
            holder.mModeSound.setVisibility(View.VISIBLE);
            holder.mModeImage.setVisibility(View.GONE);
            // The label is the track string, a space, and the number.
            holder.mSoundText.setText(mContext.getString(R.string.fragment_inspection_logbook_track) + " " + file.getNum());
        } else {
            holder.mModeSound.setVisibility(View.GONE);
            holder.mModeImage.setVisibility(View.VISIBLE);
            holder.mImageText.setText(mContext.getString(R.string.fragment_inspection_logbook_image) + " " + file.getNum());
            holder.mImage.setImageURI(file.getImageFile());
        }

        return convertView;
    }

    /**
     * Caches the row's views; stored as the tag so recycled rows skip lookups.
     */
    private static class Holder {
        View mModeSound;
        View mModeImage;
        TextView mSoundText;
        TextView mImageText;
        ImageView mImage;

        public Holder(View rootView) {
            mModeSound = rootView.findViewById(R.id.lyt_sound);
            mModeImage = rootView.findViewById(R.id.lyt_image);
            mSoundText = (TextView) rootView.findViewById(R.id.txt_name);
            mImageText = (TextView) rootView.findViewById(R.id.txt_label);
            mImage = (ImageView) rootView.findViewById(R.id.img_photo);
        }
    }
}
