// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the engine state a data record carries.
package com.iosix.eldblelib;

public enum EldEngineStates {
    ENGINE_ON,
    ENGINE_OFF
}
