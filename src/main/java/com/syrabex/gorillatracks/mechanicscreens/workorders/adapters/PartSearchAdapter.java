package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.PartDetails;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Lists part search results with name, available quantity and cost. Tapping a row reports that
 * part to the listener.
 */
public class PartSearchAdapter extends RecyclerView.Adapter<PartSearchAdapter.ViewHolder> {

    private PartDetails[] mDataset;
    private Context mContext;
    private SearchPartClickListener mSearchPartClickListener;

    public interface SearchPartClickListener {
        void onRecyclerViewItemClick(PartDetails partDetails);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mPartNameTxt;
        public TextView mPartAvailableQuantity;
        public LinearLayout mPartLayout;
        public TextView mPartCost;

        public ViewHolder(View v) {
            super(v);

            mPartNameTxt = (TextView) v.findViewById(R.id.part_name);
            mPartAvailableQuantity = (TextView) v.findViewById(R.id.available_qty);
            mPartCost = (TextView) v.findViewById(R.id.part_cost);
            mPartLayout = (LinearLayout) v.findViewById(R.id.part_layout);
        }
    }

    public PartSearchAdapter(Context context, SearchPartClickListener searchPartClickListener) {
        mContext = context;
        mSearchPartClickListener = searchPartClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PartSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.part_search_list,parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mPartNameTxt.setText(mDataset[position].getPartName());
        holder.mPartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchPartClickListener.onRecyclerViewItemClick(mDataset[position]);
            }
        });
        holder.mPartAvailableQuantity.setText(String.valueOf(mDataset[position].getPartQuantity()));
        // The cost is always formatted as US dollars whatever the device locale, e.g. 12.5 becomes
        // "$12.50".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(Locale.US));
        holder.mPartCost.setText(String.valueOf(format.format(mDataset[position].getPartPrice())));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Before the first setmDataset the array is null, which counts as no items.
        if(mDataset != null)
            return mDataset.length;
        else
            return 0;
    }

    /**
     * Uses an empty array rather than null; both give zero items.
     */
    public void clear() {
        mDataset = new PartDetails[0];
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the passed array as given and redraws every row.
     */
    public void setmDataset(PartDetails[] dataset) {
        mDataset = dataset;
        this.notifyDataSetChanged();
    }
}
