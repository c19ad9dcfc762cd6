/*
 * Wraps one public array of User records, null until assigned.
 */
package com.syrabex.gorillatrack.model.network;

public class CoDrivers {
    public User[] coDriverList;
}
