// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the request for one tracker system variable.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

public class GetSystemVar extends BaseRequest {
    public GetSystemVar(String name) {
        super(Type.GET_SYSTEM_VAR);
        put(name, "");
    }
}
