/*
 * Request body pairing an email address and a subject with a daily log. The subject goes under
 * "notation" and the log under the key "imcompleteDailyLog", which must be matched as spelled.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class EmailWithLog {

    @SerializedName("email")
    private String mEmail;

    @SerializedName("notation")
    private String mSubject;

    @SerializedName("imcompleteDailyLog")
    private DailyLog mDailyLog;

    public EmailWithLog(String email, String subject, DailyLog dailyLog) {
        mEmail = email;
        mSubject = subject;
        mDailyLog = dailyLog;
    }
}
