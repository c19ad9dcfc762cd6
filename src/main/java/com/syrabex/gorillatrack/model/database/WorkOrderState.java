/*
 * Lists work order states in a fixed order whose positions WorkOrder stores as integers;
 * fromString matches names ignoring case and throws otherwise.
 */
package com.syrabex.gorillatrack.model.database;

public enum WorkOrderState {
    NOT_STARTED,
    SCHEDULED,
    IN_PROGRESS,
    AWAITING_PARTS,
    COMPLETED,
    APPROVED,
    CLOSED;

    public static WorkOrderState fromString(String orderState){
        for (WorkOrderState s : values()) {
            if (s.toString().equalsIgnoreCase(orderState)) {
                return s;
            }
        }

        throw new RuntimeException("No order stste  for " + orderState);
    }
}
