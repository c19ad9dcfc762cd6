package com.syrabex.gorillatrack.model;

//Enum for combination of roles of current user
public enum Role {
    /**
     * A user holding both roles gets DriverAndMechanic instead of two separate values.
     */
    Driver,
    Mechanic,
    DriverAndMechanic
}
