/*
 * Lists inspections as rows and lets the user open unsigned ones for editing. The second
 * constructor merges in DVIR documents that have no matching inspection by building placeholder
 * inspections for them, then sorts the merged list in reverse of Inspection's natural order.
 * getView marks each row as signed and synced or as pending, attaches an edit click only to
 * pending rows, and prints the weekday plus year, date and time.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatracks.ContentFragmentHolder;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsEditFragment;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The adapter for fragment with inspection list
 */
public class InspectionsAdapter extends ArrayAdapter<Inspection> {
    /**
     * Marker passed to singAndSend for placeholder inspections built from documents.
     */
    private static final String FAKE_ID = "--fake--";

    private final ContentFragmentHolder mHolder;
    /**
     * Forwarded to InspectionsEditFragment.create when a row is opened.
     */
    private final boolean mDriver;

    public InspectionsAdapter(Context context, List<Inspection> objects, ContentFragmentHolder holder, boolean driver) {
        super(context, android.R.layout.simple_list_item_1, objects);
        mHolder = holder;
        mDriver = driver;
    }

    public InspectionsAdapter(Context context, List<Inspection> objects, List<Document> mDocs, ContentFragmentHolder holder, boolean driver) {
        super(context, android.R.layout.simple_list_item_1, concatLists(objects, mDocs));
        mHolder = holder;
        mDriver = driver;
    }


    /**
     * Copies all inspections, then adds a placeholder for each DVIR document whose day and time
     * match no inspection; other document types are skipped. Example: one inspection and two DVIR
     * documents, one sharing its day and time, gives two rows.
     */
    private static List<Inspection> concatLists(List<Inspection> inspections, List<Document> documents) {
        List<Inspection> ret = new ArrayList<>();
        ret.addAll(inspections);
        for (Document document : documents) {
            if (document.getType() != DocumentType.DVIR) {
                continue;
            }
            boolean found = false;
            for (Inspection inspection : inspections) {
                if (inspection.getDay().equals(document.getDay()) && inspection.getTime().equals(document.getTime())) {
                    found = true;
                }
            }
            if (!found) {
                // The placeholder takes the document's day and time plus the current user and that
                // user's vehicle from RulesHolder.
                Inspection inspection = new Inspection(InspectionType.DVIR, document.getDay(), document.getTime(), RulesHolder.getInstance().getCurrentUser(), RulesHolder.getInstance().getCurrentUser().getVehicle());
                inspection.singAndSend(FAKE_ID);
                ret.add(inspection);
            }
        }

        // Sorting then reversing yields descending natural order; the first constructor leaves its
        // list unsorted.
        Collections.sort(ret);
        Collections.reverse(ret);
        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_inspection, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Inspection dvir = getItem(position);
        if (dvir.isSigned()) {
            // Cleared explicitly because a recycled view may still hold the listener of an
            // unsigned row.
            convertView.setOnClickListener(null);
            holder.mSignDone.setVisibility(View.VISIBLE);
            holder.mSigning.setVisibility(View.GONE);
            holder.mSyncDone.setVisibility(View.VISIBLE);
            holder.mSyncing.setVisibility(View.GONE);
        } else {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the edit screen for this row's inspection id through the holder's
                    // stacking navigation.
                    mHolder.startFragmentWithStacking(InspectionsEditFragment.create(dvir.getId(), mDriver));
                }
            });
            holder.mSyncDone.setVisibility(View.GONE);
            holder.mSignDone.setVisibility(View.GONE);
            holder.mSyncing.setVisibility(View.VISIBLE);
            holder.mSigning.setVisibility(View.VISIBLE);
        }

        // The day string is parsed to a calendar; the second text reads as year, formatted date, a
        // comma and the formatted time.
        final Calendar calendar = DateFormatter.getDateFromDateStr(dvir.getDay());
        holder.mWeekDay.setText(DateFormatter.getDayOfWeek(calendar, getContext()));
        holder.mDay.setText(String.format("%s %s, %s", "" + calendar.get(Calendar.YEAR), DateFormatter.getFormattedDate(calendar, getContext()), DateFormatter.getFormattedTime(dvir.getTime())));

        return convertView;
    }


    /**
     * Caches the row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        TextView mDay;
        TextView mWeekDay;
        View mSigning;
        View mSyncing;
        View mSignDone;
        View mSyncDone;

        public ViewHolder(View root) {
            mDay = (TextView) root.findViewById(R.id.txt_date);
            mWeekDay = (TextView) root.findViewById(R.id.txt_day);
            mSigning = root.findViewById(R.id.lyt_not_signed);
            mSyncing = root.findViewById(R.id.lyt_not_synced);
            mSignDone = root.findViewById(R.id.lyt_signed);
            mSyncDone = root.findViewById(R.id.lyt_synced);
        }
    }
}
