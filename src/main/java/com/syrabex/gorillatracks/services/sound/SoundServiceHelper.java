/*
 * Builds and reads the Intents that carry commands to a sound service and carry its status back
 * out. The command methods put an action ordinal into an Intent limited to this app's package and
 * start the service. A file name or inspection id can ride along, and the service side reads them
 * back with getActionFromIntent, getFileForRecord and getInspectionIdForPlaying. Status goes the
 * other way: updateState sends a sticky broadcast, receivers added through registerStateListener
 * get it, and getInfoFromIntent rebuilds a FullStateInfo. Both directions send enums as ordinals,
 * so the order of the SoundServiceActions and ServiceState constants is part of the message
 * format.
 */
package com.syrabex.gorillatracks.services.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SoundServiceHelper {

    /**
     * Writers and readers use the same keys, so renaming one string changes both sides together.
     */
    private static final String ACTION_COMMAND = "com.app.fleetlocate.services.sound.SoundService.ACTION_COMMAND";
    private static final String ACTION_STATUS = "com.app.fleetlocate.services.sound.SoundService.ACTION_STATUS";
    private static final String EXTRA_ACTION_TYPE = "com.app.fleetlocate.services.sound.SoundService.EXTRA_ACTION_TYPE";
    private static final String EXTRA_ACTION_FILENAME = "com.app.fleetlocate.services.sound.SoundService.EXTRA_ACTION_FILENAME";
    private static final String EXTRA_ACTION_INSPECTION_ID = "com.app.fleetlocate.services.sound.SoundService.EXTRA_ACTION_INSPECTION_ID";
    private static final String EXTRA_STATE = "com.app.fleetlocate.services.sound.SoundService.EXTRA_STATE";
    private static final String EXTRA_TRACK_NUMBER = "com.app.fleetlocate.services.sound.SoundService.EXTRA_TRACK_NUMBER";
    private static final String EXTRA_TRACK_COUNT = "com.app.fleetlocate.services.sound.SoundService.EXTRA_TRACK_COUNT";
    private static final String EXTRA_TRACK_POSITION = "com.app.fleetlocate.services.sound.SoundService.EXTRA_TRACK_POSITION";

    public static void doAction(SoundServiceActions action, Context context) {
        Intent intent = new Intent(ACTION_COMMAND);
        // Setting the package limits resolution to this app's own components, so no other app can
        // claim the command action.
        intent.setPackage(context.getPackageName());
        // The ordinal is read back by indexing SoundServiceActions.values(), so reordering or
        // inserting constants changes which action the service runs.
        intent.putExtra(EXTRA_ACTION_TYPE, action.ordinal());
        context.startService(intent);
    }

    public static void startRecording(String fileName, Context context) {
        Intent intent = new Intent(ACTION_COMMAND);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION_TYPE, SoundServiceActions.RECORD.ordinal());
        intent.putExtra(EXTRA_ACTION_FILENAME, fileName);
        context.startService(intent);
    }

    public static void startPlayingTracksOfInspection(Long inspectionId, Context context) {
        Intent intent = new Intent(ACTION_COMMAND);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION_TYPE, SoundServiceActions.START_PLAYING.ordinal());
        intent.putExtra(EXTRA_ACTION_INSPECTION_ID, inspectionId);
        context.startService(intent);
    }

    public static void registerStateListener(BroadcastReceiver receiver, Context context) {
        // Status is sent sticky, so a receiver registered after an update still gets the latest
        // state right away.
        context.registerReceiver(receiver, new IntentFilter(ACTION_STATUS));
    }

    public static FullStateInfo getInfoFromIntent(final Intent intent) {
        // A missing state extra falls back to ordinal 0, and an ordinal past the end of
        // ServiceState.values() throws ArrayIndexOutOfBoundsException.
        ServiceState state = ServiceState.values()[intent.getIntExtra(EXTRA_STATE, 0)];
        if (state == ServiceState.WAIT) {
            return new FullStateInfo();
        } else if (state == ServiceState.RECORDING) {
            // Recording keeps only the position; the track number and count in the same Intent are
            // ignored.
            return new FullStateInfo(intent.getLongExtra(EXTRA_TRACK_POSITION, 0));
        } else {
            // Every state other than WAIT and RECORDING keeps the track number and count and drops
            // the position.
            return new FullStateInfo(state,
                    intent.getIntExtra(EXTRA_TRACK_NUMBER, 0),
                    intent.getIntExtra(EXTRA_TRACK_COUNT, 0));
        }
    }

    /**
     * All four fields are written whatever the state; getInfoFromIntent picks the ones to use. The
     * class lock keeps concurrent callers from interleaving their broadcasts.
     */
    public static synchronized void updateState(Context context, final FullStateInfo stateInfo) {
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_STATE, stateInfo.getState().ordinal());
        intent.putExtra(EXTRA_TRACK_NUMBER, stateInfo.getTrackNumber());
        intent.putExtra(EXTRA_TRACK_COUNT, stateInfo.getTracksCount());
        intent.putExtra(EXTRA_TRACK_POSITION, stateInfo.getPosition());
        context.sendStickyBroadcast(intent);
    }

    public static SoundServiceActions getActionFromIntent(final Intent intent) {
        // A null Intent, or one with no action extra, maps to DONE rather than to ordinal 0.
        if (intent != null && intent.hasExtra(EXTRA_ACTION_TYPE)) {
            return SoundServiceActions.values()[intent.getIntExtra(EXTRA_ACTION_TYPE, 0)];
        }
        return SoundServiceActions.DONE;
    }

    public static String getFileForRecord(final Intent intent) {
        if (intent.hasExtra(EXTRA_ACTION_FILENAME)) {
            return intent.getStringExtra(EXTRA_ACTION_FILENAME);
        }
        return null;
    }

    /**
     * Returns null when the extra is absent, so callers can tell "no id" apart from an id of 0.
     */
    public static Long getInspectionIdForPlaying(final Intent intent) {
        if (intent.hasExtra(EXTRA_ACTION_INSPECTION_ID)) {
            return intent.getLongExtra(EXTRA_ACTION_INSPECTION_ID, 0);
        }
        return null;
    }

    public static void stop(Context context) {
        // Stops by explicit component class, unlike the commands, which go out by action.
        context.stopService(new Intent(context, SoundService.class));
    }
}
