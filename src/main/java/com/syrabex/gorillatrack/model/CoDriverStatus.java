/*
 * Groups four co-driver status values as plain string constants, compared as text rather than as
 * an enum.
 */
package com.syrabex.gorillatrack.model;

public class CoDriverStatus {
    public static final String APPROVED = "APPROVED";
    public static final String PENDING = "PENDING";
    public static final String DECLINED = "DECLINED";
    public static final String DELETE = "DELETE";
}
