/*
 * Maps device interface protocols to numeric ids. fromId searches the constants in declaration
 * order and returns NONE for any id without a match, including -1. J1939_PROTOCOL_VALUE and
 * OBD2_PROTOCOL_VALUE equal the ids of J1939 and OBD2.
 */
package com.syrabex.gorillatracks.services.rules;

public enum InterfaceProtocol {
    // Non supporting box
    NONE(-1),

    Simma(7000),
    Geometris(7001),
    IOSIX(7002),
    CalAmpVanguard(7003),
    CalAmpLMU4230(7004),
    CalAmpLMU3640(7005),

    ATracks(7008),
    Xirgo(7007),

    J1939(1939),
    OBD2(1940),
    PT30(7006);

    public static final int J1939_PROTOCOL_VALUE = 1939;
    public static final int OBD2_PROTOCOL_VALUE = 1940;

    int mValue;

    InterfaceProtocol(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static InterfaceProtocol fromId(int ptValue) {

        for (InterfaceProtocol protocolType : InterfaceProtocol.values()) {
            if (protocolType.getValue() == ptValue) {
                return protocolType;
            }
        }

        return NONE;
    }
}
