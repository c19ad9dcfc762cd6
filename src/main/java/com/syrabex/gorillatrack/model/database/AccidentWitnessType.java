/*
 * Kinds of person on a witness record; AccidentWitness stores them by ordinal.
 */
package com.syrabex.gorillatrack.model.database;

public enum AccidentWitnessType {
    OTHER_DRIVER,
    PASSENGER,
    PASSENGER_OTHER_VEHICLE,
    WITNESS
}
