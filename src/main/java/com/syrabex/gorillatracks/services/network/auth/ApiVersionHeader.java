/*
 * Supplies a fixed header name with a version string as its value. The value can be replaced later
 * through setVersionValue and is returned as it is, even if null.
 */
package com.syrabex.gorillatracks.services.network.auth;

public class ApiVersionHeader extends AuthorizationHeader {
    public static final String HEADER_NAME = "FleetmgVersion";
    private String versionValue;

    public ApiVersionHeader(String versionValue) {
        this.setVersionValue(versionValue);
    }

    @Override
    public String getHeaderValue() {
        return this.versionValue;
    }

    @Override
    public String getHeaderName() {
        return HEADER_NAME;
    }

    public void setVersionValue(String versionValue) {
        this.versionValue = versionValue;
    }
}
