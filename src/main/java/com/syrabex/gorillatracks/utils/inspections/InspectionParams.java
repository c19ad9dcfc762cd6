/*
 * String constants naming inspection parameters, usable as keys in the map that saveParams and
 * getParams exchange.
 */
package com.syrabex.gorillatracks.utils.inspections;

public class InspectionParams {
  public static final String DISTANCE = "distance";
  public static final String DURATION = "duration";
  public static final String ODOMETER = "odometr";
  public static final String ACCEPTABLE = "acceptable";
  public static final String INFO = "info";
}
