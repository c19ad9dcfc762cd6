// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: one telemetry event of the tracker.
// Device side: build one with the public fields and hand it to TrackerService.deliverEvent.
package com.pt.sdk;

import java.util.Map;

public class TelemetryEvent {
    public enum Event { EV_PERIODIC, EV_ENGINE_ON, EV_ENGINE_OFF }

    public Event mEvent = Event.EV_PERIODIC;
    public Integer mSeq = 0;
    public Integer mObd2;
    public boolean mIsLive = true;
    public GeolocParam mGeoloc = new GeolocParam();
    public DateTimeParam mDateTime = new DateTimeParam();
    public Double mOdometer = 0.0;
    public Double mVelocity = 0.0;
    public Double mEngineHours = 0.0;
    public Double mRpm = 0.0;
    public Double mEngineAge;

    public TelemetryEvent() {
    }

    /** Reads the event the tracker sent as an EVENT request. */
    public TelemetryEvent(BaseRequest request) {
        Map<String, String> kv = request.mKV;
        mEvent = Event.valueOf(kv.get("EV"));
        mSeq = Integer.valueOf(kv.get(BaseRequest.Key.SEQ.name()));
        mDateTime = new DateTimeParam(kv.get(BaseRequest.Key.DATE.name()));
        mGeoloc = new GeolocParam(kv.get(GeolocParam.KEY));
        mIsLive = Boolean.parseBoolean(kv.get("LIVE"));
        mObd2 = kv.containsKey("OBD2") ? Integer.valueOf(kv.get("OBD2")) : null;
        mOdometer = Double.valueOf(kv.get("ODO"));
        mVelocity = Double.valueOf(kv.get("VEL"));
        mEngineHours = Double.valueOf(kv.get("EH"));
        mRpm = Double.valueOf(kv.get("RPM"));
        mEngineAge = kv.containsKey("EA") ? Double.valueOf(kv.get("EA")) : null;
    }

    void writeTo(BaseRequest request) {
        request.put("EV", mEvent.name());
        request.put(BaseRequest.Key.SEQ.name(), String.valueOf(mSeq));
        request.put(BaseRequest.Key.DATE.name(), mDateTime.toString());
        request.put(GeolocParam.KEY, mGeoloc.toString());
        request.put("LIVE", String.valueOf(mIsLive));
        if (mObd2 != null) {
            request.put("OBD2", String.valueOf(mObd2));
        }
        request.put("ODO", String.valueOf(mOdometer));
        request.put("VEL", String.valueOf(mVelocity));
        request.put("EH", String.valueOf(mEngineHours));
        request.put("RPM", String.valueOf(mRpm));
        if (mEngineAge != null) {
            request.put("EA", String.valueOf(mEngineAge));
        }
    }
}
