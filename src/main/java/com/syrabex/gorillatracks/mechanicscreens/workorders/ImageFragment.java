/*
 * Shows one inspection photo page with its info text and a "page of count" label. The two create
 * methods fill the same arguments except for the image source. The database model supplies a local
 * file name under FILE, and the network model supplies a link under URL. onCreateView loads the
 * local file with Picasso when a file name exists; otherwise it shows the progress bar and passes
 * the link to SyncDataUtils.loadWithPicasso.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

public class ImageFragment extends Fragment {
    private static final String FILE = "file";
    private static final String PAGE = "page";
    private static final String INFO = "info";
    private static final String COUNT = "count";
    private static final String URL = "url";

    private String mFileName;
    private int mCount;
    private int mPageNum;
    private String mInfo;
    private String mFileLink;

    /**
     * Uses the first file of the condition's file collection, so that collection must not be empty
     * or next() throws.
     */
    public static ImageFragment create(InspectionVehicleCondition vehicleCondition, int pageNumber, int count) {
        ImageFragment fragment = new ImageFragment();
        Bundle arguments = new Bundle();

        InspectionFile inspectionFile = vehicleCondition.getFiles().iterator().next();
        arguments.putString(FILE, inspectionFile.getFilename());
        arguments.putInt(PAGE, pageNumber);
        arguments.putString(INFO, vehicleCondition.getInfo());
        arguments.putInt(COUNT, count);

        fragment.setArguments(arguments);
        return fragment;
    }

    public static ImageFragment create(com.syrabex.gorillatrack.model.network.InspectionVehicleCondition vehicleCondition, int pageNumber, int count) {
        ImageFragment fragment = new ImageFragment();
        Bundle arguments = new Bundle();

        // Network conditions expose their files as an array, which is wrapped so the first
        // element's link can be read. No FILE argument is stored, and that later selects the
        // remote branch.
        arguments.putString(URL, Arrays.asList(vehicleCondition.getFiles()).iterator().next().getLink());

        arguments.putInt(PAGE, pageNumber);
        arguments.putString(INFO, vehicleCondition.getInfo());
        arguments.putInt(COUNT, count);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each factory stores only one of FILE and URL, so the other reads back as null here.
        mFileName = getArguments().getString(FILE);
        mCount = getArguments().getInt(COUNT);
        mPageNum = getArguments().getInt(PAGE);
        mInfo = getArguments().getString(INFO);
        mFileLink = getArguments().getString(URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.page_image, container, false);

        ((TextView)root.findViewById(R.id.txt_info)).setText(mInfo);

        ((TextView)root.findViewById(R.id.txt_page)).setText(getString(R.string.txt_images_progress, mPageNum, mCount));

        // The progress bar is made visible only for remote loads; the local branch leaves it as
        // the layout defines it.
        if (mFileName != null) {
            Picasso.get().load(FilesHelper.getFileByName(getActivity(), mFileName))
                    .into((ImageView) root.findViewById(R.id.img_photo));
        } else {
            ((ProgressBar) root.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
            SyncDataUtils.loadWithPicasso(getActivity(),
                    (ImageView) root.findViewById(R.id.img_photo),
                    (ProgressBar) root.findViewById(R.id.progress_bar),
                    mFileLink);
        }

        return root;
    }

}
