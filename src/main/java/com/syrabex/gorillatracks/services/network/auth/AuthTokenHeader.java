/*
 * Supplies the token header name with a token value that can be changed later. getHeaderValue
 * returns the value as it is, even if null.
 */
package com.syrabex.gorillatracks.services.network.auth;

public class AuthTokenHeader extends AuthorizationHeader {
    public static final String AUTH_HEADER_NAME = "FleetmgRestToken";
    private String authValue;

    public AuthTokenHeader(String authValue) {
        this.setAuthValue(authValue);
    }

    @Override
    public String getHeaderValue() {
        return this.authValue;
    }

    @Override
    public String getHeaderName() {
        return AUTH_HEADER_NAME;
    }

    public void setAuthValue(String authValue) {
        this.authValue = authValue;
    }
}
