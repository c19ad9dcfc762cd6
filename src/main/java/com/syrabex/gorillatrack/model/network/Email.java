/*
 * Request body that carries one string under the key "emailJson".
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Email {

    @SerializedName("emailJson")
    private String mEmail;

    public Email(String email) {
        mEmail = email;
    }
}
