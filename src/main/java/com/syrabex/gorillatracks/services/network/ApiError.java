package com.syrabex.gorillatracks.services.network;

/**
 * A failed server call. responseCode is the HTTP status, or 0 when no response came (transport
 * failure, unreadable body).
 */
public class ApiError extends Exception {

    int responseCode;

    public ApiError(String message) {
        this(message, 0);
    }

    public ApiError(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
