/*
 * Holds a token plus the requiredELD and isSuspended flags and a response code; the constructor
 * sets only the token, so the rest start at false or 0.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class AuthToken {



    @SerializedName("token")
    public String mToken;

    public int getResponseCode() {
        return responseCode;
    }

    public int responseCode;

    @SerializedName("requiredELD")
    public boolean mRequiredELD;

    @SerializedName("isSuspended")
    public boolean mIsSuspended;

    public AuthToken(String token) {
        this.mToken = token;
    }
}
