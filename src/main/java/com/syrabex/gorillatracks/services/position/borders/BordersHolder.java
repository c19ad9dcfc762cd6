/*
 * Loads state border data from a raw JSON resource with Gson into an array of StateInfo, prepares
 * each entry with init, and only then sets the ready flag. getState returns null until init has
 * finished; after that it returns the first state whose border contains the location, wrapped in a
 * StateBorder, or null when none matches.
 */
package com.syrabex.gorillatracks.services.position.borders;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.json.StateInfo;
import com.syrabex.gorillatracks.services.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class BordersHolder {

    /**
     * Volatile so that a thread which reads true here also sees the array parsed before it was
     * set.
     */
    private volatile boolean mReady = false;

    private StateInfo[] mStates;

    public void init(Context context) {
        Gson gson = new Gson();
        InputStream inputStream = context.getResources().openRawResource(R.raw.state_borders);
        Reader bordersData = new InputStreamReader(inputStream);
        try {
            mStates = gson.fromJson(bordersData, StateInfo[].class);
        } finally {
            try {
                bordersData.close();
            } catch (IOException ignored) {
            }
        }
        if (mStates != null) {
            for (StateInfo state : mStates) {
                state.init();
            }
        }
        mReady = true;
    }

    public StateBorder getState(Location location) {
        if (!mReady) {
            return null;
        }
        // Overlapping borders are resolved by array order: the first state that contains the point
        // wins.
        for (StateInfo state : mStates) {
            if (state.isInside(location)) {
                return new StateBorder(state);
            }
        }
        return null;
    }
}
