/*
 * Phases of the sound service: idle, recording, playing, paused, stopped.
 */
package com.syrabex.gorillatracks.services.sound;

public enum ServiceState {

    WAIT,

    RECORDING,

    PLAYING,

    PAUSED,

    STOPPED
}
