/*
 * Request body with a single isNeedNewToken flag. The constructor takes a primitive, so the boxed
 * field is non-null right after construction.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class TokenCheckBody {
    @SerializedName("isNeedNewToken")
    public Boolean mIsNeedNewToken;

    public TokenCheckBody(boolean isNeedNewToken) {
        mIsNeedNewToken = isNeedNewToken;
    }
}
