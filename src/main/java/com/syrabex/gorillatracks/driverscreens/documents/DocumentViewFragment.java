/*
 * Shows one saved document, read by its database id: date, thumbnail, location and, for delivery
 * receipts, the customer name and job. create stores the id in arguments, onCreate reads it back,
 * and onCreateView queries the document DAO and fills the layout. The side menu is disabled
 * between onStart and onStop.
 */
package com.syrabex.gorillatracks.driverscreens.documents;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.network.DocumentCategory;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;

import java.sql.SQLException;

public class DocumentViewFragment extends ContentFragment {
    private static final String ID = "id";
    private long mId;

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    public static DocumentViewFragment create(Long id) {
        DocumentViewFragment result = new DocumentViewFragment();
        Bundle args = new Bundle();
        // The Long is unboxed here, so passing null throws NullPointerException.
        args.putLong(ID, id);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mId = getArguments().getLong(ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_view_document, container, false);
        try {
            // The row is read on the calling thread each time the view is created.
            EldDocument eldDocument = DatabaseProvider.getInstance().getEldDocumentDao().queryForId(mId);
            ((TextView) result.findViewById(R.id.txt_date)).setText(DateFormatter.formatDateAndTimeWithOptionalTimeZone(eldDocument, getContext()));
            ImageView imageView =  (ImageView)  result.findViewById(R.id.img_document);
            Uri thumb = FilesHelper.getImageThumb(getActivity(), eldDocument.getFileName());
            imageView.setImageURI(thumb);

            ((TextView) result.findViewById(R.id.txt_location)).setText(eldDocument.getLocation());

            // Documents in other categories hide both customer rows, as the create screen does.
            if (eldDocument.getCategory().equals(DocumentCategory.DELIVERY_RECEIPT)) {
                ((TextView)result.findViewById(R.id.tv_customer_name)).setText(eldDocument.getCustomerName());
                ((TextView)result.findViewById(R.id.tv_job_name)).setText(eldDocument.getCustomerJob());
            } else {
                result.findViewById(R.id.layout_customer_name).setVisibility(View.GONE);
                result.findViewById(R.id.layout_customer_job).setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            // A query failure is only logged. The layout is still returned with any fields that
            // were filled before the failure.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_documents_view_title;
    }
}
