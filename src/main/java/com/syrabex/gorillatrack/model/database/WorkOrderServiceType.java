/*
 * Lists work order service types; fromString matches a name ignoring case and throws
 * RuntimeException when nothing matches, including null.
 */
package com.syrabex.gorillatrack.model.database;

public enum WorkOrderServiceType {
    REPAIR,
    SAFETY_REPAIR,
    MAINTENANCE;

    public static WorkOrderServiceType fromString(String serviceType){
        for (WorkOrderServiceType v : values()) {
            if (v.toString().equalsIgnoreCase(serviceType)) {
                return v;
            }
        }

        throw new RuntimeException("No service type for " + serviceType);
    }
}
