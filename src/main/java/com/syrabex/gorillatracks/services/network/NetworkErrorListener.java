/*
 * Receives a failure either as a NetworkErrorType category or as the raw Throwable.
 */
package com.syrabex.gorillatracks.services.network;

public interface NetworkErrorListener {
    void onError(NetworkErrorType type);
    void onUnknownError(Throwable t);
}
