/*
 * Adds spacing between the cells of a RecyclerView grid whose column count and gap in pixels are
 * fixed at construction, so that every cell ends up about the same width. Each call works out the
 * outer padding from the parent's width and picks left and right offsets from the item's column.
 * The mNeedLeftSpacing field carries state from one call to the next, so the result for a middle
 * column depends on the item handled just before it.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.ItemDecorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int mSizeGridSpacingPx;
    private int mGridSize;

    /**
     * Set by a first-column item and cleared by every other branch, so only the item right after a
     * first-column item takes the wider left offset.
     */
    private boolean mNeedLeftSpacing = false;

    public GridSpacingItemDecoration(int sizeGridSpacingPx, int gridSize) {
        mSizeGridSpacingPx = sizeGridSpacingPx;
        mGridSize = gridSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Width of one cell once the spacing between cells is taken out, and the difference to an equal split
        int frameWidth = (int) ((parent.getWidth() - (float) mSizeGridSpacingPx * (mGridSize - 1)) / mGridSize);
        // Example with width 1000, spacing 20 and 3 columns: frameWidth is (1000 - 40) / 3 = 320
        // and padding is 1000 / 3 - 320 = 13. The offsets then come out as 0 and 13, 7 and 7, and
        // 13 and 0, so each cell is 333 or 334 px wide.
        int padding = parent.getWidth() / mGridSize - frameWidth;
        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        // Only the first row has no gap above it.
        if (itemPosition < mGridSize) {
            outRect.top = 0;
        } else {
            outRect.top = mSizeGridSpacingPx;
        }
        if (itemPosition % mGridSize == 0) {
            outRect.left = 0;
            outRect.right = padding;
            mNeedLeftSpacing = true;
        } else if ((itemPosition + 1) % mGridSize == 0) {
            mNeedLeftSpacing = false;
            outRect.right = 0;
            outRect.left = padding;
        } else if (mNeedLeftSpacing) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx - padding;
            if ((itemPosition + 2) % mGridSize == 0) {
                outRect.right = mSizeGridSpacingPx - padding;
            } else {
                outRect.right = mSizeGridSpacingPx / 2;
            }
        } else if ((itemPosition + 2) % mGridSize == 0) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx - padding;
        } else {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx / 2;
        }
        outRect.bottom = 0;
    }
}
