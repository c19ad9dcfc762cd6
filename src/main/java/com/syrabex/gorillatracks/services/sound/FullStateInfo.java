/*
 * Snapshot of the sound service published to listeners: its state, the track index, the track
 * count, and the set of actions a UI may offer next. Each constructor sets every field for one
 * situation: idle, playback, or recording with the elapsed time held in position.
 */
package com.syrabex.gorillatracks.services.sound;

import java.util.EnumSet;

public class FullStateInfo {
    private final ServiceState mState;
    private final EnumSet<SoundServiceActions> mAvailableActions;
    private final long mPosition;
    private final int mTrackNumber;
    private final int mTracksCount;

    public FullStateInfo() {
        mState = ServiceState.WAIT;
        mAvailableActions = EnumSet.of(SoundServiceActions.START_PLAYING, SoundServiceActions.RECORD);
        mTrackNumber = 0;
        mPosition = 0;
        mTracksCount = 0;
    }

    /**
     * Playback actions always include DONE, then PAUSE or PLAY by state and PREV or NEXT by
     * bounds, so track 0 of 3 while PLAYING gives DONE, PAUSE and NEXT.
     */
    public FullStateInfo(ServiceState state, int trackNumber, int tracksCount) {
        mState = state;
        mTrackNumber = trackNumber;
        mAvailableActions = EnumSet.of(SoundServiceActions.DONE);
        mPosition = 0;
        mTracksCount = tracksCount;

        if (state == ServiceState.PLAYING) {
            mAvailableActions.add(SoundServiceActions.PAUSE);
        }
        if (state == ServiceState.PAUSED) {
            mAvailableActions.add(SoundServiceActions.PLAY);
        }
        if (trackNumber > 0) {
            mAvailableActions.add(SoundServiceActions.PREV);
        }
        if (trackNumber < tracksCount-1) {
            mAvailableActions.add(SoundServiceActions.NEXT);
        }
    }

    /**
     * Recording offers only DONE, and position holds the elapsed time the caller supplies.
     */
    public FullStateInfo(long recordTime) {
        mState = ServiceState.RECORDING;
        mTrackNumber = 0;
        mPosition = recordTime;
        mTracksCount = 0;
        mAvailableActions = EnumSet.of(SoundServiceActions.DONE);
    }

    public ServiceState getState() {
        return mState;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public EnumSet<SoundServiceActions> getAvailableActions() {
        return mAvailableActions;
    }

    public long getPosition() {
        return mPosition;
    }

    public int getTracksCount() {
        return mTracksCount;
    }
}
