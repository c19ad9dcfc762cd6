/*
 * Holds a fleet manager's email and password, each set by its own setter; there are no getters, so
 * only Gson serialization reads them back.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST user/authenticateFleetManager: a fleet manager's credentials.
 */
public class FMUser {

    @SerializedName("email")
    private String mEmail;

    @SerializedName("password")
    private String mPassword;

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
