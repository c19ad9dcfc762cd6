/*
 * Keeps a two-level lookup from a service UUID, then a characteristic UUID, to an Android Handler.
 * The inner map for a service is created on its first add and stays in place after its last
 * handler is removed.
 */
package com.syrabex.hodinv.eldlib.application;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class CharacteristicHandlersContainer {
    private HashMap<UUID, HashMap<UUID, Handler>> mHandlers = new HashMap<>();

    public void addHandler(UUID service, UUID characteristic, Handler handler) {
        HashMap<UUID, Handler> characteristicMap = mHandlers.get(service);
        if (characteristicMap == null) {
            characteristicMap = new HashMap<>();
            mHandlers.put(service, characteristicMap);
        }
        // Adding again for the same service and characteristic replaces the earlier handler.
        characteristicMap.put(characteristic, handler);
    }

    public void removeHandler(UUID service, UUID characteristic) {
        HashMap<UUID, Handler> characteristicMap = mHandlers.get(service);
        if (characteristicMap != null) {
            characteristicMap.remove(characteristic);
        }
    }

    public Handler getHandler(UUID service, UUID characteristic) {
        HashMap<UUID, Handler> characteristicMap = mHandlers.get(service);
        // An unknown service gives null, just as an unknown characteristic under a known service
        // does.
        if (characteristicMap == null) {
            return null;
        }
        return characteristicMap.get(characteristic);
    }
}
