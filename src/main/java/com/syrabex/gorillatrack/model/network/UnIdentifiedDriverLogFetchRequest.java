/*
 * Holds a single eldAuthValue string behind a plain getter and setter; the value is null until it
 * is set.
 */
package com.syrabex.gorillatrack.model.network;

public class UnIdentifiedDriverLogFetchRequest {
    private String eldAuthValue;

    public String getEldAuthValue() {
        return eldAuthValue;
    }

    public void setEldAuthValue(String eldAuthValue) {
        this.eldAuthValue = eldAuthValue;
    }
}
