// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the request for the tracker's device info and VIN.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

public class GetDeviceInfo extends BaseRequest {
    public GetDeviceInfo() {
        super(Type.GET_DEVICE_INFO);
    }
}
