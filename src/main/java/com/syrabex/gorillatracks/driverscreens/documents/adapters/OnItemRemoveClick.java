/*
 * Callback that receives the adapter position of the row whose delete control was tapped.
 */
package com.syrabex.gorillatracks.driverscreens.documents.adapters;

public interface OnItemRemoveClick {
    void onItemRemoveClick(final int position);
}
