package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.services.FilesHelper;

import java.util.ArrayList;

/**
 * Subclasses decide what deleting a receipt does. This adapter never removes entries itself, so
 * whoever changes the list must also notify the adapter.
 */
public abstract class ReceiptImageRecyclerViewAdapter extends RecyclerView.Adapter<ReceiptImageRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<String> mReceiptFiles;

    public ReceiptImageRecyclerViewAdapter(Context context, ArrayList<String> imageUrls) {
        mContext = context;
        // The list is kept by reference. Entries are file names or paths that FilesHelper turns
        // into thumbnails.
        mReceiptFiles = imageUrls;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ReceiptImageRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_receipt, parent, false);

        return new ReceiptImageRecyclerViewAdapter.ViewHolder(inflatedView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ReceiptImageRecyclerViewAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.receiptImage.setImageURI(FilesHelper.getImageThumb(mContext, mReceiptFiles.get(position)));
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so it stays current after rows
                // above it are removed. It can be RecyclerView.NO_POSITION (-1) while the row is
                // being laid out or removed.
                onItemDelete(holder.getAdapterPosition());
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The list must be non-null, because the constructor accepts it without a check.
        return mReceiptFiles.size();
    }

    public abstract void onItemDelete(int position);

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView receiptImage;
        ImageView deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            receiptImage = itemView.findViewById(R.id.receiptImage);
            deleteButton = itemView.findViewById(R.id.btn_delete);
        }
    }
}
