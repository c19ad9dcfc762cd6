/*
 * Response for a document resync: the base Document fields plus two flags about asynchronous
 * document creation.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class DocsResyncResponse extends Document {

    @SerializedName("asyncDocCreationInProgress")
    private boolean mAsyncDocCreationInProgress;

    @SerializedName("asyncDocCreated")
    private boolean mAsyncDocCreated;
}
