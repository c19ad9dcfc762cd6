/*
 * Request body that carries a recipient address and a subject, with the subject sent under the
 * JSON key "notation".
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class EmailWithoutLog {

    @SerializedName("email")
    private String mEmail;

    @SerializedName("notation")
    private String mSubject;

    public EmailWithoutLog(String to, String subject) {
        mEmail = to;
        mSubject = subject;
    }
}
