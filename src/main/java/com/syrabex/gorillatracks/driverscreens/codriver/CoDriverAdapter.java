package com.syrabex.gorillatracks.driverscreens.codriver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.CoDriverDetails;

/**
 * Shows co-driver search results as rows of first name followed by last name.
 */
public class CoDriverAdapter extends RecyclerView.Adapter<CoDriverAdapter.ViewHolder>{
    private CoDriverDetails[] mDataset;

    /**
     * Each adapter instance holds its own listener, and the last one set is used by its rows.
     */
    public RecyclerViewClickListener mOnRecyclerViewClickListener;

    public interface RecyclerViewClickListener {
        void onRecyclerViewItemClick(int position);
    }

    public void setRecyclerViewItemClickListener(RecyclerViewClickListener recyclerViewItemClickListener) {
        this.mOnRecyclerViewClickListener = recyclerViewItemClickListener;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView mCoDriverNameTxt;
        public ViewHolder(View view) {
            super(view);
            mCoDriverNameTxt = (TextView) view.findViewById(R.id.co_driver_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the row's current adapter position to the adapter's listener.
            mOnRecyclerViewClickListener.onRecyclerViewItemClick(getAdapterPosition());
        }
    }

    @Override
    public CoDriverAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.co_driver_search_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mCoDriverNameTxt.setText(mDataset[position].firstName + " " + mDataset[position].lastName);
    }

    @Override
    public int getItemCount() {
        // The dataset is null until the first set, and the list then reports as empty.
        if (null != mDataset)
            return mDataset.length;
        else
            return 0;
    }

    public void clear() {
        // Uses an empty array rather than null. Unlike setmDataset, this does not notify the view,
        // so the caller must do it.
        mDataset = new CoDriverDetails[0];
    }

    public void setmDataset(CoDriverDetails[] mDataset) {
        // The array is kept as given, not copied, so later changes to it show up in the list.
        this.mDataset = mDataset;
        notifyDataSetChanged();
    }
}
