/*
 * Takes a snapshot of a driver's duty state, ELD status, alerts, violations, creation date and
 * remaining-time map, built by create from a rules evaluation result. Enum values are stored by
 * name, so the JSON carries plain strings. equals and hashCode compare only the state, status,
 * alerts and violations. Two snapshots that differ only in createdDate or timeRemaining therefore
 * count as equal.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StateValues {

    @SerializedName("currentState")
    private String mDriverState;

    @SerializedName("eldStatus")
    private String mEldStatus;

    @SerializedName("alerts")
    private String[] mAlerts;

    @SerializedName("violations")
    private String[] mViolations;

    @SerializedName("createdDate")
    private String createdDate;

    @SerializedName("timeRemaining")
    private Map<ViolationType, Integer> timeRemaining;

    /**
     * The state must be non-null; a null status becomes NOT_STARTED. Only alerts whose severity is
     * SOLID_RED are kept, in the alert map's key order. For example, alerts {A: SOLID_RED, B: any
     * other severity} give mAlerts equal to [A].
     */
    public static StateValues create(RulesFullResult result,  DriverState state, EldStatus status,String createdDate, Map<ViolationType, Integer> timeRemaining) {
        StateValues values = new StateValues();
        values.mDriverState = state.getNetworkName();
        values.mEldStatus = status != null ? status.name() : EldStatus.NOT_STARTED.name();
        List<ViolationType> violationTypes = new LinkedList<>();
        for (ViolationType type : result.getAlerts().keySet()) {
            if (result.getAlerts().get(type) == AlertSeverity.SOLID_RED) {
                violationTypes.add(type);
            }
        }
        values.mAlerts = new String[violationTypes.size()];
        for (int i = 0; i < violationTypes.size(); i++) {
            values.mAlerts[i] = violationTypes.get(i).name();
        }
        // Every violation is copied by name, in the collection's iteration order; the array is
        // sized to the collection first, so it is filled exactly.
        int i = 0;
        values.mViolations = new String[result.getViolations().size()];
        for (ViolationType type : result.getViolations()) {
            values.mViolations[i++] = type.name();
        }
        values.createdDate = createdDate;
        values.timeRemaining = timeRemaining;
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StateValues)) return false;

        StateValues that = (StateValues) o;

        // Both strings are dereferenced directly; create always sets them. The arrays are compared
        // element by element and in order, so the same alerts listed in a different order are not
        // equal.
        if (!mDriverState.equals(that.mDriverState)) return false;
        if (!mEldStatus.equals(that.mEldStatus)) return false;
        if (!Arrays.equals(mAlerts, that.mAlerts)) return false;
        return Arrays.equals(mViolations, that.mViolations);

    }

    @Override
    public int hashCode() {
        int result = mDriverState.hashCode();
        result = 31 * result + Arrays.hashCode(mAlerts);
        result = 31 * result + Arrays.hashCode(mViolations);
        // A null status is skipped rather than hashed. createdDate and timeRemaining are left out
        // here, as in equals, so equal objects still hash alike.
        if (mEldStatus != null) {
            result = 31 * result + mEldStatus.hashCode();
        }
        return result;
    }
}
