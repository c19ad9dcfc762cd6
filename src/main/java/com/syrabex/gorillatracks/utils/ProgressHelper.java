/*
 * Redraws a 20-cell progress bar inside a ViewGroup. Each call stops the old animations and
 * removes the old children. It then adds 19 cells, each followed by a weighted empty TextView
 * spacer, and a 20th cell without a spacer, 39 children in all. The cell at index i counts as
 * reached when i < progress. Reached cells are white and the rest orange, or the reverse when
 * isRevers is true. A flashing color gives every cell the flash_red animation.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.driverscreens.driving.ProgressColor;

public class ProgressHelper {
    /**
     * Uses the non-reversed coloring.
     */
    public static void createProgress(ViewGroup gridProgress, Context context, int progress, ProgressColor color) {
        createProgress(gridProgress, context, progress, color, false);
    }

    public static void createProgress(ViewGroup gridProgress, Context context, int progress, ProgressColor color, boolean isRevers) {
        // Animations are cleared before the views are removed so the old cells stop animating.
        for (int i = 0; i < gridProgress.getChildCount(); i++) {
            View view = gridProgress.getChildAt(i);
            view.clearAnimation();
        }
        gridProgress.removeAllViews();

        // Example: progress 5, not reversed, gives cells 0 to 4 white and 5 to 19 orange; progress
        // 20 or more colors all cells one way, and 0 or less colors all of them the other way.
        for (int i = 0; i < 19; i++) {
            View v = LayoutInflater.from(context).inflate(R.layout.griditem_progress, gridProgress, false);
            if (isRevers)
                v.findViewById(R.id.img_item).setBackgroundColor(i < progress ? color.getColorOrange() : color.getColorWhite());
            else
                v.findViewById(R.id.img_item).setBackgroundColor(i < progress ? color.getColorWhite() : color.getColorOrange());
            gridProgress.addView(v);
            if (color.isFlashing())
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.flash_red));
            // Spacer between cells, sized from dimens with weight 1 so it shares leftover space in
            // a LinearLayout parent.
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelOffset(R.dimen.fragment_driving_progress_grid_item_width),
                    context.getResources().getDimensionPixelOffset(R.dimen.fragment_driving_progress_grid_item_height));
            params.weight = 1;
            textView.setLayoutParams(params);
            gridProgress.addView(textView);
        }

        // The 20th cell (index 19) follows the same rule as the others but has no spacer after it.
        View v = LayoutInflater.from(context).inflate(R.layout.griditem_progress, gridProgress, false);
        if (isRevers)
            v.findViewById(R.id.img_item).setBackgroundColor(19 < progress ? color.getColorOrange() : color.getColorWhite());
        else
            v.findViewById(R.id.img_item).setBackgroundColor(19 < progress ? color.getColorWhite() : color.getColorOrange());
        if (color.isFlashing())
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.flash_red));
        gridProgress.addView(v);
        // Forces a redraw and re-layout after the children were replaced.
        gridProgress.invalidate();
        gridProgress.requestLayout();
    }
}
