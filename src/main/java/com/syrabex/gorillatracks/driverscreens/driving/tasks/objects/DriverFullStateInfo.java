/*
 * Immutable value holder that GettingStateTask hands to its subscribers. It carries the driver's
 * current state, the full rules result and two flags, personal use and yard moves, all fixed at
 * construction.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks.objects;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;

public class DriverFullStateInfo {

    private final DriverState mDriverState;
    private final RulesFullResult mAllRulesResult;
    private final boolean mPersonalUse;
    private final boolean mYardMoves;

    /**
     * Arguments are stored as given with no null checks, so the object getters return null
     * whenever the caller passed null.
     */
    public DriverFullStateInfo( DriverState state,
                                RulesFullResult allRulesResult,
                                boolean personalUse,
                                boolean yardMoves) {
        this.mDriverState = state;
        this.mAllRulesResult = allRulesResult;
        this.mPersonalUse = personalUse;
        this.mYardMoves = yardMoves;
    }

    public DriverState getDriverState() {
        return mDriverState;
    }

    public RulesFullResult getAllRulesResult() {
        return mAllRulesResult;
    }

    public boolean isPersonalUse() {
        return mPersonalUse;
    }

    public boolean isYardMoves() {
        return mYardMoves;
    }
}
