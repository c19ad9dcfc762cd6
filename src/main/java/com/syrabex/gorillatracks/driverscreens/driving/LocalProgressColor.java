/*
 * A ProgressColor that always uses the Driving state with the given minutes.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.DriverState;

public class LocalProgressColor extends ProgressColor {

    public LocalProgressColor(Context context, int minutes, int maxMin) {
        super(context, DriverState.Driving, minutes);
    }
}
