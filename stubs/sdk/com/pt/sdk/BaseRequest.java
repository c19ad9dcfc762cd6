// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: a key-value request (tracker to app, or app to tracker).
package com.pt.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseRequest {
    public enum Type { EVENT, GET_DEVICE_INFO, GET_SYSTEM_VAR, SET_SYSTEM_VAR }

    public enum Key { SEQ, DATE }

    final Type mType;
    final Map<String, String> mKV = new LinkedHashMap<>();

    protected BaseRequest(Type type) {
        mType = type;
    }

    protected void put(String key, String value) {
        mKV.put(key, value);
    }

    public String getValue(Key key) {
        return mKV.get(key.name());
    }

    @Override
    public String toString() {
        return mType + " " + mKV;
    }
}
