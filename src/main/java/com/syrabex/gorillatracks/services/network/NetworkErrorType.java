/*
 * Categories of network failure passed to NetworkErrorListener.onError.
 */
package com.syrabex.gorillatracks.services.network;

public enum NetworkErrorType {
    NOT_AUTHORIZED,
    CONNECTION_ERROR,
    SERVER_ERROR,
    BAD_REQUEST_ERROR,
    CONFLICT, BAD_GATEWAY, MOVED_PERMANENTLY;
}
