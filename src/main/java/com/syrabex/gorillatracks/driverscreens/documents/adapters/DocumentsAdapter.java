/*
 * Binds a list of EldDocument records to list rows, each showing a thumbnail, a formatted date, a
 * location and a delete control. getView inflates listitem_elddoc for new rows and stores a
 * ViewHolder in the view tag, so recycled rows reuse both. A tap on a row's delete view passes
 * that row's position to the OnItemRemoveClick given through setOnItemRemoveClick, so the listener
 * has to be set before any delete is tapped.
 */
package com.syrabex.gorillatracks.driverscreens.documents.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;

import java.util.List;
import java.util.Locale;

public class DocumentsAdapter extends ArrayAdapter<EldDocument> {

    private OnItemRemoveClick mOnItemRemoveClick;

    public DocumentsAdapter(final Context context, final List<EldDocument> documents) {
        super(context, android.R.layout.two_line_list_item, documents);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View result;

        // Only a newly inflated row gets a holder; a recycled view already carries the holder set
        // in this branch, which the cast below relies on.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            result = inflater.inflate(R.layout.listitem_elddoc, parent, false);

            ViewHolder holder = new ViewHolder(result);
            result.setTag(holder);
        } else {
            result = convertView;
        }

        EldDocument document = getItem(position);
        ViewHolder holder = (ViewHolder) result.getTag();

        // The thumbnail is looked up from the document's file name on every bind, since a recycled
        // row may have shown another document.
        holder.mDocument.setImageURI(FilesHelper.getImageThumb(getContext(), document.getFileName()));
        holder.mDate.setText(DateFormatter.formatDateAndTimeWithOptionalTimeZone(document, getContext()));
        holder.mLocation.setText(document.getLocation());

        // The listener is replaced on every bind so a recycled row reports its current position
        // rather than the position it was first built for.
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d(DocumentsAdapter.class.getSimpleName(), "DELETE ELD DOCUMENT!");
                mOnItemRemoveClick.onItemRemoveClick(position);
            }
        });

        // Must run after the date and location are set, because it copies their current text.
        holder.generateDocumentInfoText();

        return result;
    }

    /**
     * Keeps the row's child views so the findViewById lookups run once per inflated row.
     */
    static class ViewHolder {
        private final TextView mLocation;
        private final ImageView mDocument;
        private final TextView mDate;
        private final TextView mDelete;
        private final TextView mDocumentInfo;

        public ViewHolder(View view) {
            mLocation = (TextView) view.findViewById(R.id.txt_location);
            mDocument = (ImageView) view.findViewById(R.id.img_document);
            mDate = (TextView) view.findViewById(R.id.txt_date);
            mDelete = (TextView) view.findViewById(R.id.txt_delete);
            mDocumentInfo = (TextView) view.findViewById(R.id.txt_undo);
        }

        public void generateDocumentInfoText() {
            // With date text D and location text L, the info view shows D on one line and L on the
            // next.
            mDocumentInfo.setText(String.format(Locale.US, "%s\n%s", mDate.getText(), mLocation.getText()));
        }
    }

    public void setOnItemRemoveClick(final OnItemRemoveClick onItemRemoveClick) {
        mOnItemRemoveClick = onItemRemoveClick;
    }
}
