/*
 * Immutable pair of a condition type and its boolean value, the unit queued to
 * MalfunctionAnalyzerThread for analysis.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

public class MalfunctionConditionEvent {
    private final MalfunctionConditionEventType mType;
    private final boolean mValue;

    public MalfunctionConditionEvent(MalfunctionConditionEventType type, boolean value) {
        this.mType = type;
        this.mValue = value;
    }

    public MalfunctionConditionEventType getType() {
        return mType;
    }

    public boolean isValue() {
        return mValue;
    }
}
