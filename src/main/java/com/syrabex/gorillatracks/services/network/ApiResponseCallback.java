package com.syrabex.gorillatracks.services.network;

import retrofit2.Response;

/**
 * Usage: you can use it per method basis, it will allow you to get raw response from
 * Retrofit. You will have simple interface - that is it.
 * @see ApiCallback
 *
 * @param <T> type of the expected API response
 */
public interface ApiResponseCallback<T> {
    /**
     * Gets the whole Retrofit Response, so the status code and headers stay available.
     */
    void onSuccess(Response<T> response);
    void onFailure(ApiError error);
}
