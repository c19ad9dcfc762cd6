// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the base of every record an ELD broadcasts.
package com.iosix.eldblelib;

public class EldBroadcast {
    private final EldBroadcastTypes mType;
    private final String mText;

    protected EldBroadcast(EldBroadcastTypes type, String text) {
        mType = type;
        mText = text;
    }

    EldBroadcastTypes getType() {
        return mType;
    }

    public String getBroadcastString() {
        return mText;
    }

    @Override
    public String toString() {
        return mText;
    }
}
