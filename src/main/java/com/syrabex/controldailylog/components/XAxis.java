package com.syrabex.controldailylog.components;

/**
 * The time axis. A grid line and label slot is placed every (labelsToSkip + 1) x indices; empty
 * labels are not drawn, and a label closer to the previous one than spaceBetweenLabels
 * characters is left out.
 */
public class XAxis extends AxisBase {
    private int mSpaceBetweenLabels = 4;
    private int mLabelsToSkip = 0;

    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = Math.max(0, count);
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }
}
