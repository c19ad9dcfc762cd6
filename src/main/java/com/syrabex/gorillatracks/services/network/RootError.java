package com.syrabex.gorillatracks.services.network;

/**
 * Error body of a failed call: {"error": "..."}.
 */
public class RootError {

    private String error;

    public String getError() {
        return error;
    }
}
