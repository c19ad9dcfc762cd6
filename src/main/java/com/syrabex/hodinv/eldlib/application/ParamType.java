/*
 * Parameters whose status EldData reports through onError, onFailure, onWarning and onGood.
 */
package com.syrabex.hodinv.eldlib.application;

public enum ParamType{
    ODOMETER, SPEED, ENGINE, ENGINE_HOURS
}
