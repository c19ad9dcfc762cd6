/*
 * Holds one state row's five text columns and its edit, reassign and status-switch controls,
 * looked up once per inflated view so StatesListAdapter can rebind recycled rows without searching
 * again.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;

public class StatesViewHolder extends RecyclerView.ViewHolder {

    protected TextView mStatusTextView;
    protected TextView mStartTextView;
    protected TextView mDurationTextView;
    protected TextView mLocationTextView;
    protected TextView mNotesTextView;
    protected View mButtonEdit;
    protected View mReAssignBtn;
    protected View mStateswitchBtn;

    /**
     * The three controls stay plain Views because the adapter only changes their listener, enabled
     * state and visibility.
     */
    public StatesViewHolder(final View itemView) {
        super(itemView);

        mButtonEdit = itemView.findViewById(R.id.btn_edit);
        mStatusTextView = (TextView) itemView.findViewById(R.id.txt_status);
        mStartTextView = (TextView) itemView.findViewById(R.id.txt_start);
        mDurationTextView = (TextView) itemView.findViewById(R.id.txt_duration);
        mLocationTextView = (TextView) itemView.findViewById(R.id.txt_location);
        mNotesTextView = (TextView) itemView.findViewById(R.id.txt_note);
        mReAssignBtn = itemView.findViewById(R.id.reassign_btn);
        mStateswitchBtn = itemView.findViewById(R.id.btn_switch);
    }

}
