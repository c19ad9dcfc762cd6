// Stand-in for the PT30 SDK's web-service package (com.pt.ws; no registry serves the SDK): a web-service response.
package com.pt.ws;

public class PtResponse {
    public final int mStatusCode;
    public final String mJson;

    public PtResponse(int statusCode, String json) {
        mStatusCode = statusCode;
        mJson = json;
    }
}
