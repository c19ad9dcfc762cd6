// Stand-in for the PT30 SDK's web-service package (com.pt.ws; no registry serves the SDK): the maker's
// web-service client. The maker's server is not behind this stand-in: nothing is sent and no
// response comes back.
package com.pt.ws;

import java.util.Map;

public class PtClient {
    public PtResponse post(String service, Map<String, String> params, String json) {
        return null;
    }

    public static class ParamsBuilder {
        public ParamsBuilder(String apiKey) {
        }

        public PtClient build() {
            return new PtClient();
        }
    }
}
