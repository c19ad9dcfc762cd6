/*
 * Callback that receives an override odometer reading and whether the read succeeded.
 */
package com.syrabex.hodinv.eldlib.application.PT30Hardware;

public interface PT30Data {

    void onReadOverrideOdo(double odo, boolean success);

}
