package com.syrabex.gorillatracks.driverscreens.driving.manager;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;

import java.util.HashMap;

/**
 * Interface for listening to values that the user confirms when switching state
 */

public interface ValuesListener {
    /**
     * Receives the values as passed to DialogSwitchManager.onValuesConfirmed, including which
     * state modifiers changed.
     */
    public void OnValuesConfirmed(String location,String note,HashMap<DriverStateModifier,Boolean> changes, boolean isSameState, boolean isManual, DriverState state);
    public void onCancel();
    public void showStateSwitchDialog(boolean isMilesLayoutShown, DriverState desState);

}
