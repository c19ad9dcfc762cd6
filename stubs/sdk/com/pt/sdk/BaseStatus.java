// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: a key-value status (an answer to a request, or an ack).
package com.pt.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseStatus {
    public enum Key { VIN, FN, ODO }

    final Map<String, String> mKV = new LinkedHashMap<>();

    protected void put(String key, String value) {
        mKV.put(key, value);
    }

    public String getValue(Key key) {
        return mKV.get(key.name());
    }

    public Map<String, String> getKV() {
        return mKV;
    }

    @Override
    public String toString() {
        return mKV.toString();
    }
}
