/*
 * Callback interface that receives a failure as a single Throwable.
 */
package com.syrabex.gorillatracks.services.network;

public interface ErrorListener {
    public void onError(Throwable t);
}
