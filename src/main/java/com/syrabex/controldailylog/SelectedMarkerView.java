package com.syrabex.controldailylog;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A label drawn onto the chart's canvas at a selection edge. It is never attached to a window:
 * it inflates its layout, sizes itself to its content and draws itself where it is told.
 */
public class SelectedMarkerView extends RelativeLayout {

    public SelectedMarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    /**
     * Draws the marker with its top left corner at (posX, posY), sized to its current content.
     */
    public void draw(Canvas canvas, float posX, float posY) {
        measureAndLayout();
        int count = canvas.save();
        canvas.translate(posX, posY);
        draw(canvas);
        canvas.restoreToCount(count);
    }

    private void measureAndLayout() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
