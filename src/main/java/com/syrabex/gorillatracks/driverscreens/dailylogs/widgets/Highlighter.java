/*
 * Tells a time-set listener which of the two chart highlighters it moves.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.widgets;

public enum Highlighter {
    LEFT, RIGHT
}
