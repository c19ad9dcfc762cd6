package com.syrabex.gorillatracks.services.network;

/**
 * Usage: you can use it per method basis, it will allow you to get receive
 * processed response and errors if any. You will have simple interface - that is it.
 * @param <T> type of the expected API response
 */
public interface ApiCallback<T> {
    /**
     * Receives the processed response. Failures arrive as ApiError in onFailure instead.
     */
    void onSuccess(T response);
    void onFailure(ApiError error);
}
