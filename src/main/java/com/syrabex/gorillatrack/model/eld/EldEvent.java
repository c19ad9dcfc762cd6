package com.syrabex.gorillatrack.model.eld;

/**
 * Event broadcast by the ELD service. For MALFUNCTION the target and malfunction type travel as
 * their enum names.
 */
public class EldEvent {

    private final EldEventType mType;
    private final String mValue;
    private final String mMalfunctionParam;
    private final String mMalfunctionValue;

    public EldEvent(EldEventType type, String value, String malfunctionParam, String malfunctionValue) {
        mType = type;
        mValue = value;
        mMalfunctionParam = malfunctionParam;
        mMalfunctionValue = malfunctionValue;
    }

    public EldEventType getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null when the event carries no target.
     */
    public EldMalfunctionTarget getMalfunctionTarget() {
        return mMalfunctionParam == null ? null : EldMalfunctionTarget.valueOf(mMalfunctionParam);
    }

    /**
     * Null when the event carries no malfunction type.
     */
    public EldMalfunctionType getMalfunctionType() {
        return mMalfunctionValue == null ? null : EldMalfunctionType.valueOf(mMalfunctionValue);
    }
}
