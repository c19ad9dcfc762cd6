// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the request that sets tracker system variables.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.SystemVar;

public class SetSystemVar extends BaseRequest {
    public SetSystemVar() {
        super(Type.SET_SYSTEM_VAR);
    }

    public void setVar(String name, String value) {
        put(name, value);
    }

    public void setBoolean(SystemVar var, boolean on) {
        put(var.name(), on ? "1" : "0");
    }
}
