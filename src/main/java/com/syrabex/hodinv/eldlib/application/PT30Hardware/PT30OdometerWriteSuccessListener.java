/*
 * Callback reporting whether an odometer write succeeded, passing a value only on success.
 */
package com.syrabex.hodinv.eldlib.application.PT30Hardware;

public interface PT30OdometerWriteSuccessListener {
    void onWriteSuccess(String value);

    void onWriteFailed();
}
