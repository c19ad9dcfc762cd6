/*
 * A process-wide singleton that relays state-switch dialog results and show requests to one
 * registered ValuesListener. getmInstance creates the instance on first use. register replaces any
 * earlier listener, and every forwarding method calls the current listener directly, so register
 * must be called before any of them.
 */
package com.syrabex.gorillatracks.driverscreens.driving.manager;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;

import java.util.HashMap;

/**
 * Responsible for showing tracking dialogs and listening for fragment choice result
 */

public class DialogSwitchManager {

    static public DialogSwitchManager mInstance = null;
    public ValuesListener mListener;


    //gets instance of the class for listening
    public static DialogSwitchManager getmInstance(){
        // Lazily creates the shared instance on the first call; later calls return the same
        // object.
        if(mInstance == null)
            mInstance = new DialogSwitchManager();

        return mInstance;
    }


    public void register(ValuesListener listener)
    {
        // Only one listener is kept; a new registration replaces the previous one.
        mListener = listener;
    }

    public void onValuesConfirmed(String location, String note, HashMap<DriverStateModifier,Boolean> changes, boolean isSameState, boolean isManual ,DriverState state)
    {
        // Passes all confirmed values through unchanged; the listener decides what to do with
        // them.
        mListener.OnValuesConfirmed(location,note,changes,isSameState,isManual,state);
    }

    public void onCancel(){
        mListener.onCancel();
    }

    public void showStateSwitchDialog(boolean isMilesLayoutShown,DriverState desState){
        mListener.showStateSwitchDialog(isMilesLayoutShown,desState);
    }
}
