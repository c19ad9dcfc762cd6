/*
 * Receives activity-recognition results as intents and keeps the most probable activity type in a
 * static field shared across instances. When the previous type was in-vehicle and the new one is
 * still, it broadcasts ACTION_VEHICLE_STILL before recording the new type. The static
 * isDeviceIsStill and isDeviceInVehicle queries read that shared type, but they return false until
 * a service instance has been constructed.
 */
package com.syrabex.gorillatracks.services.position;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class ActivityRecognizedService extends IntentService {

    public static final String ACTION_VEHICLE_STILL = "com.app.fleetlocate.ACTION_VEHICLE_STILL";
    /**
     * Starts at -1, so the vehicle-to-still check and both static queries are false before the
     * first result arrives.
     */
    private static int mDetectedActivity = -1;
    private static ActivityRecognizedService mInstance;

    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
        mInstance = this;
    }

    public ActivityRecognizedService(String name) {
        super(name);
        mInstance = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (mInstance == null) {
            mInstance = this;
        }
        if(ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // This comparison runs before the type is updated below, so the broadcast fires only
            // on the transition; two still results in a row send nothing.
            if (mDetectedActivity == DetectedActivity.IN_VEHICLE
                    && result.getMostProbableActivity().getType() == DetectedActivity.STILL) {
                sendBroadcast(new Intent(ACTION_VEHICLE_STILL));
            }
            mDetectedActivity = result.getMostProbableActivity().getType();
        }
    }

    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        int confidence = 0;

        mDetectedActivity = probableActivities.get(0).getType();

        for(DetectedActivity activity : probableActivities) {
            if (confidence < activity.getConfidence()) {
                confidence = activity.getConfidence();
                mDetectedActivity = activity.getType();
            }
        }
    }

    public static boolean isDeviceIsStill() {
        return mInstance != null && mInstance.isCurrentActivityIsStill();
    }

    private boolean isCurrentActivityIsStill() {
        return mDetectedActivity == DetectedActivity.STILL;
    }

    public static boolean isDeviceInVehicle() {
        return mInstance != null && mInstance.isCurrentActivityInVehicle();
    }

    private boolean isCurrentActivityInVehicle() {
        return mDetectedActivity == DetectedActivity.IN_VEHICLE;
    }
}
