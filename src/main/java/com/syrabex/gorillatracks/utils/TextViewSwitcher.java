/*
 * Makes an array of views act as a single-choice group. create sets the initial selection and
 * attaches click listeners. Clicking an unselected view selects only it and reports
 * onItemSelected, while clicking the selected view reports onSameItem. setSelected changes the
 * selection without any callback.
 */
package com.syrabex.gorillatracks.utils;

import android.view.View;

public final class TextViewSwitcher {

    private TextViewSwitcher() {
    }

    /**
     * A selected value outside 0..length-1 leaves every view unselected.
     */
    public static void create(final View[] views, int selected, final OnSelected onSelected) {
        for (int i = 0; i < views.length; ++i) {
            View v = views[i];
            // Each listener captures its own index, as the loop variable cannot be used inside the
            // anonymous class.
            final int index = i;
            v.setSelected(selected == index);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!views[index].isSelected()) {
                        for (int j = 0; j < views.length; ++j) {
                            views[j].setSelected(index == j);
                        }
                        onSelected.onItemSelected(index);
                    } else {
                        onSelected.onSameItem(index);
                    }
                }
            });
        }
    }

    /**
     * Sets the selection silently; no OnSelected callback fires.
     */
    public static void setSelected(View[] views, int selected) {
        for (int j = 0; j < views.length; ++j) {
            views[j].setSelected(selected == j);
        }
    }

    public interface OnSelected {
        void onItemSelected(int index);

        void onSameItem(int index);
    }
}
