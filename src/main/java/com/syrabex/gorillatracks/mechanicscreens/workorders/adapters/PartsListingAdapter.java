package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatracks.mechanicscreens.workorders.ShowPartsActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * This class will show recycler view of part listing
 */
public class PartsListingAdapter extends RecyclerView.Adapter<PartsListingAdapter.ViewHolder> {

    private final Context mContext;
    private final ShowPartsActivity mShowPartsActivity;
    private PartDeleteClickListener mPartDeleteClickListener;
    private PartQuantityChangeListener mPartQuantityChangeListener;
    /**
     * Stays null until refreshDataSet is called. getItemCount treats null as empty, but
     * addPartToList and the click handlers need the list to be set first.
     */
    private ArrayList<PartDetails> mDataset;

    /**
     * constructor
     *
     * @param context                    Context
     * @param activity                   ShowPartsActivity
     * @param deleteClickListener        PartDeleteClickListener
     * @param partQuantityChangeListener PartQuantityChangeListener
     */
    public PartsListingAdapter(Context context, ShowPartsActivity activity, PartDeleteClickListener deleteClickListener,
                               PartQuantityChangeListener partQuantityChangeListener) {
        mContext = context;
        mShowPartsActivity = activity;
        mPartDeleteClickListener = deleteClickListener;
        mPartQuantityChangeListener = partQuantityChangeListener;
    }

    /**
     * This is listener for delete button if any list is deleted
     */
    public interface PartDeleteClickListener {
        void onDeleteClick();
    }

    /**
     * Called after the plus or minus button has changed a quantity. It takes no arguments, so
     * listeners read the new values from the list.
     */
    public interface PartQuantityChangeListener {
        void onQuantityChange();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mPartName;
        private final TextView mPartQuantity;
        private final TextView mPartPrice;
        private final ImageView mRemovePart;
        private final Button mIncrementQuantity;
        private final Button mDecrementQuantity;

        public ViewHolder(View v) {
            super(v);
            mPartName = v.findViewById(R.id.txt_part_name);
            mPartQuantity = v.findViewById(R.id.txt_part_quatity);
            mPartPrice = v.findViewById(R.id.txt_part_price);
            mRemovePart = v.findViewById(R.id.btn_delete);
            mIncrementQuantity = v.findViewById(R.id.increment_quantity);
            mDecrementQuantity = v.findViewById(R.id.decrement_quantity);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PartsListingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_vehicle_part, parent, false);

        return new PartsListingAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PartsListingAdapter.ViewHolder holder,
                                 final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.mPartName.setText(mDataset.get(position).getPartName());
        // Prices always use US dollar format whatever the device locale, so 12.5 shows as
        // "$12.50".
        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(Locale.US));
        holder.mPartPrice.setText(String.valueOf(format.format(mDataset.get(position).getPartPrice())));

        holder.mPartQuantity.setText(String.valueOf(mDataset.get(position).getPartQuantity()));


        holder.mRemovePart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePart(mDataset.get(position));
            }
        });

        holder.mIncrementQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is changed on the PartDetails object itself, so getPartList and
                // getDataSet return the new value.
                mDataset.get(position).setPartQuantity(mDataset.get(position).getPartQuantity() + 1);
                notifyDataSetChanged();
                holder.mPartQuantity.setText(String.valueOf(mDataset.get(position).getPartQuantity()));
                mPartQuantityChangeListener.onQuantityChange();
            }
        });

        holder.mDecrementQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button never takes a quantity below 1. A part leaves the list only
                // through the delete button.
                if (mDataset.get(position).getPartQuantity() <= 1) {
                    return;
                }
                mDataset.get(position).setPartQuantity(mDataset.get(position).getPartQuantity() - 1);
                notifyDataSetChanged();
                holder.mPartQuantity.setText(String.valueOf(mDataset.get(position).getPartQuantity()));
                mPartQuantityChangeListener.onQuantityChange();
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset != null ? mDataset.size() : 0;
    }

    /**
     * Replaces the shown parts with the given list.
     *
     * @param dataSet parts to show
     */
    public void refreshDataSet(ArrayList<PartDetails> dataSet) {
        // The list is kept by reference, not copied. Changes made here appear in the caller's
        // list, and the caller's changes appear here.
        this.mDataset = dataSet;
        notifyDataSetChanged();
    }

    public void addPartToList(PartDetails partDetails) {
        mDataset.add(partDetails);
        notifyDataSetChanged();
    }

    /**
     * Returns the same live list as getDataSet.
     */
    public ArrayList<PartDetails> getPartList() {
        return mDataset;
    }

    /**
     * This method will be called when a part is removed from the list.
     *
     * @param partDetails PartDetails
     */
    public void removePart(PartDetails partDetails) {
        // ArrayList.remove(Object) drops the first entry that equals partDetails. The delete
        // listener is called only after the list has changed, so it sees the new contents.
        mDataset.remove(partDetails);
        notifyDataSetChanged();
        mPartDeleteClickListener.onDeleteClick();
    }

    public ArrayList<PartDetails> getDataSet() {
        return mDataset;
    }
}
