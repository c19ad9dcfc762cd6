/*
 * Groups documents by day in an expandable list: each day string is a group and its children are
 * the documents mapped to that day. Group headers show weekday and date, except the first group,
 * which gets a current-day title when its day equals today's date from RulesHolder, worded for
 * DVIR or log by the type of its first document. Child rows show a label chosen by document type,
 * and a tap is forwarded as group and child positions to an optional PDF listener, which can read
 * the document back through getDocument. The day list and map are held by reference and replaced
 * or emptied through setdata and clear.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.network.DocumentCategory;
import com.syrabex.gorillatracks.driverscreens.inspections.OnPdfListener;
import com.syrabex.gorillatracks.driverscreens.inspections.wrappers.DocumentWrapper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LogBooksAdapter extends BaseExpandableListAdapter {

    /**
     * Sets group order; every entry needs a list in mDocuments, since lookups use the map result
     * directly.
     */
    private List<String> mDays = new LinkedList<>();
    private Map<String, List<Document>> mDocuments = new HashMap<>();

    private final Context mContext;
    /**
     * Receives taps on child rows; while null, taps are ignored.
     */
    private OnPdfListener mPdfListener = null;

    public LogBooksAdapter(Context context, List<String> days, Map<String, List<Document>> docs) {
        mContext = context;
        mDays = days;
        mDocuments = docs;
    }

    @Override
    public int getGroupCount() {
        return mDays.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return mDocuments.get(mDays.get(i)).size();
    }

    @Override
    public Object getGroup(int i) {
        return mDays.get(i);
    }

    /**
     * Lets a listener turn the positions it got from onPdf back into a document.
     */
    public Document getDocument(int i, int j) {
        return (Document) getChild(i, j);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDocuments.get(mDays.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one number, e.g. group 2, child 5 gives 2005.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids derive from positions, so they change whenever the data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {
        // Inflates a fresh header on each call; the recycled view is not reused.
        View v = LayoutInflater.from(mContext).inflate(R.layout.list_groupitem_docs, viewGroup, false);

        if (groupPosition == 0) {
            // Reads the first child of group 0, so that group's list must not be empty.
            Document doc = (Document) getChild(groupPosition, 0);
            if (doc != null && doc.getType() == DocumentType.DVIR) {
                // Compared as strings, so group keys must use the same format that
                // getFormattedDate produces.
                if (getGroup(groupPosition).toString().equals(DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()))) {
                    ((TextView) v.findViewById(R.id.txt_day)).setText(R.string.current_day_dvir_title);
                } else {
                    ((TextView) v.findViewById(R.id.txt_day)).setText(DateFormatter.getDayOfTheWeekAndDate(
                            DateFormatter.getDateFromDateStr(getGroup(groupPosition).toString())));
                }
            } else {
                if (getGroup(groupPosition).toString().equals(DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()))) {
                    ((TextView) v.findViewById(R.id.txt_day)).setText(R.string.current_day_log_title);
                } else {
                    ((TextView) v.findViewById(R.id.txt_day)).setText(DateFormatter.getDayOfTheWeekAndDate(
                            DateFormatter.getDateFromDateStr(getGroup(groupPosition).toString())));
                }
            }
        } else {
            ((TextView) v.findViewById(R.id.txt_day)).setText(DateFormatter.getDayOfTheWeekAndDate(
                    DateFormatter.getDateFromDateStr(getGroup(groupPosition).toString())));
        }
        return v;
    }


    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean b, View convertView, ViewGroup viewGroup) {
        // Also inflated fresh on each call; convertView is ignored.
        View v = LayoutInflater.from(mContext).inflate(R.layout.list_groupitem_docs_listview, viewGroup, false);

        TextView txtDocType = (TextView) v.findViewById(R.id.txt_type);
        TextView txtTime = (TextView) v.findViewById(R.id.txt_time);
        TextView txtLocation = (TextView) v.findViewById(R.id.txt_location);

        Document doc = (Document) getChild(groupPosition, childPosition);
        // Weekday and date of the group, used as the time text for rows that are not daily logs.
        String day = DateFormatter.getDayOfTheWeekAndDate(DateFormatter
                .getDateFromDateStr(getGroup(groupPosition).toString()));


        // Daily logs, complete or incomplete, show only the label with the time view hidden.
        if ((DocumentType.DAILY_LOG == doc.getType()) || (DocumentType.INCOMPLETE_DAILY_LOG == doc.getType())) {
            txtDocType.setText(mContext.getString(R.string.doc_type_dailylog));
            txtTime.setVisibility(View.GONE);
        } else if (DocumentType.DAILY_DOC == doc.getType()) {
            // The cast requires every DAILY_DOC document to be a DocumentWrapper; its category and
            // location fill the row.
            DocumentWrapper wrapper = (DocumentWrapper) doc;
            txtDocType.setText(getFileName(wrapper.getCategory()));
            txtLocation.setText(wrapper.getLocation());

            txtTime.setText(day);
        } else {
            // Any other type, including DVIR, falls through to this branch.
            txtDocType.setText(mContext.getString(R.string.doc_type_dvir));
            txtTime.setText(day);
        }

        // Clicks are handled on the row view itself, since isChildSelectable below returns false.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPdfListener != null) {
                    mPdfListener.onPdf(groupPosition, childPosition);
                }
            }
        });

        return v;

    }

    /**
     * Maps a category to its localized title; a category not listed gives an empty string.
     */
    private String getFileName(DocumentCategory docCategory) {
        switch (docCategory) {
            case BILL_OF_LADING:
                return mContext.getResources().getString(R.string.logbooks_document_bill_of_lading_title);
            case DELIVERY_RECEIPT:
                return mContext.getResources().getString(R.string.logbooks_document_delivery_receipt_title);
            case DISPATCH_RECORD:
                return mContext.getResources().getString(R.string.logbooks_document_dispatch_record_title);
            case RECEIPT:
                return mContext.getResources().getString(R.string.logbooks_document_receipt_title);
            case WEIGHT_TICKET:
                return mContext.getResources().getString(R.string.logbooks_document_weight_ticket_title);
            case COMMUNICATION_RECORD:
                return mContext.getResources().getString(R.string.logbooks_document_communication_record_title);
            case DAILY_ELD_OTHER:
                return mContext.getResources().getString(R.string.logbooks_document_daily_eld_other_title);
            case DAILY_OTHER:
                return mContext.getResources().getString(R.string.logbooks_document_daily_other_title);
            default:
                return "";
        }
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    public void setPdfListener(OnPdfListener pdfListener) {
        mPdfListener = pdfListener;
    }

    /**
     * Empties the previously held list and map when different ones replace them, then keeps the
     * new references without copying and refreshes. The old objects are the ones the caller passed
     * in earlier, so they are emptied for the caller too. Passing the same objects again skips the
     * clearing, so a caller that changed them in place can call this just to refresh.
     */
    public void setdata(List<String> days, Map<String, List<Document>> docs) {
        if (mDays != days) {
            mDays.clear();
        }
        if (mDocuments != docs) {
            mDocuments.clear();
        }
        mDays = days;
        mDocuments = docs;

        this.notifyDataSetChanged();
    }

    /**
     * Empties the held collections in place without notifying the list view.
     */
    public void clear() {
        mDays.clear();
        mDocuments.clear();
    }
}
