// Stand-in for the PT30 SDK's web-service package (com.pt.ws; no registry serves the SDK): the telemetry record posted to the maker's web service (as JSON).
package com.pt.ws;

public class Telemetery {
    private final Long id;
    private final String mac;
    private final String sn;
    private final Double lat;
    private final Double lon;
    private final Long heading;
    private final Long odometer;
    private final String dateTime;
    private final String message;
    private final String event;
    private final String mvi;
    private final String bvi;

    public Telemetery(Long id, String mac, String sn, Double lat, Double lon, Long heading, Long odometer,
                      String dateTime, String message, String event, String mvi, String bvi) {
        this.id = id;
        this.mac = mac;
        this.sn = sn;
        this.lat = lat;
        this.lon = lon;
        this.heading = heading;
        this.odometer = odometer;
        this.dateTime = dateTime;
        this.message = message;
        this.event = event;
        this.mvi = mvi;
        this.bvi = bvi;
    }
}
