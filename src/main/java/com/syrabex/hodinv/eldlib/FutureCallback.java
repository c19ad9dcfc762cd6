package com.syrabex.hodinv.eldlib;

/**
 * Receives the outcome of an asynchronous operation, such as a command sent to the device.
 */
public interface FutureCallback<T> {
    void onResult(T result);

    void onError(Throwable error);
}
