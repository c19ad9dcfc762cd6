/*
 * Holds a trailer search response as Gson reads it, pairing the reported count with the array of
 * Trailer records.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class SearchTrailersResult {

    @SerializedName(value = "count")
    private int mCount;

    @SerializedName("trailers")
    private Trailer[] mTrailers;

    public Trailer[] getTrailers() {
        return mTrailers;
    }

    public int getCount() {
        return mCount;
    }

}
