/*
 * The header name and value that subclasses supply for a request.
 */
package com.syrabex.gorillatracks.services.network.auth;

public abstract class AuthorizationHeader {
    public abstract String getHeaderValue();
    public abstract String getHeaderName();
}
