package com.syrabex.controldailylog.animation;

import android.animation.TimeInterpolator;

/**
 * Easing curves for chart animations.
 */
public class Easing {

    public enum EasingOption implements TimeInterpolator {
        /**
         * Quartic ease in over the first half and ease out over the second.
         */
        EaseInOutQuart {
            @Override
            public float getInterpolation(float input) {
                float t = input * 2f;
                if (t < 1f) {
                    return 0.5f * t * t * t * t;
                }
                t -= 2f;
                return 1f - 0.5f * t * t * t * t;
            }
        }
    }
}
