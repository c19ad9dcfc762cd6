// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: thrown when no tracker with the address is in range.
package com.pt.sdk;

public class TrackerNotFoundException extends Exception {
    public TrackerNotFoundException(String address) {
        super("Tracker " + address + " not found");
    }
}
