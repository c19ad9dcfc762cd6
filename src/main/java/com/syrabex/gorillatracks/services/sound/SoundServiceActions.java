/*
 * Commands a start intent can carry to the sound service.
 */
package com.syrabex.gorillatracks.services.sound;

public enum SoundServiceActions {
    RECORD, START_PLAYING, PLAY, PAUSE, NEXT, PREV, DONE
}
