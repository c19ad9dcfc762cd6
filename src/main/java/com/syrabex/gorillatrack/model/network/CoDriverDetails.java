/*
 * Search result with public fields that Gson fills by their own names, since no SerializedName is
 * given.
 */
package com.syrabex.gorillatrack.model.network;

/**
 * Element of GET user/search/{searchString}.
 */
public class CoDriverDetails {

    public Long userId;
    public String firstName;
    public String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
