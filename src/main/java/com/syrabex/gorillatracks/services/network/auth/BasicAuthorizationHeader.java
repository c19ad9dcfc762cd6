/*
 * Builds an HTTP Basic Authorization header from a username and password once, at construction,
 * and returns it unchanged afterwards.
 */
package com.syrabex.gorillatracks.services.network.auth;

import android.text.TextUtils;
import android.util.Base64;

public class BasicAuthorizationHeader extends AuthorizationHeader {
    private final String mHeaderValue;
    private static final String AUTH_HEADER_NAME = "Authorization";

    public BasicAuthorizationHeader(String username, String password) {
        // Joins the username and password with a colon and encodes the result in Base64 with no
        // line breaks. getBytes uses the platform default charset.
        this.mHeaderValue = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    @Override
    public String getHeaderValue() {
        if (TextUtils.isEmpty(mHeaderValue))
            throw new IllegalStateException("header value is not set");

        return this.mHeaderValue;
    }


    @Override
    public String getHeaderName() {
        return AUTH_HEADER_NAME;
    }
}
