/*
 * Wraps one StateInfo and treats a null state as an unknown state: isInside gives false,
 * getStateCode gives null and toString gives "not defined".
 */
package com.syrabex.gorillatracks.services.position.borders;

import android.location.Location;

import com.syrabex.gorillatrack.model.json.StateInfo;

public class StateBorder {

    private final StateInfo mState;

    public StateBorder(StateInfo state) {
        mState = state;
    }

    public boolean isInside(Location location) {
        return mState != null && mState.isInside(location);
    }

    public String getStateCode() {
        if (mState != null) {
            return mState.getCode();
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        if (mState != null) {
            return mState.getCode();
        } else {
            return "not defined";
        }
    }
}
