/*
 * Eases progress with two quadratic Bezier pieces, one per half of the input. Each row of segments
 * holds a start, a control and an end value, and each row starts where the one before ends, so the
 * output runs from 0 to 1.
 */
package com.norvevio.quickcontact.view.animation;

import android.view.animation.Interpolator;

public class EaseInOutInterpolator implements Interpolator {
	@Override
    public float getInterpolation(float input) {
        // Evaluates a piecewise quadratic Bezier curve over the segments
        input /= 1f;
        float width = 1f / segments.length;
        int seg = (int) Math.floor(segments.length * input);
        // clamp to the last segment
        if (seg >= segments.length) {
            seg = segments.length - 1;
        }
        // Example: input 0.75 picks row 1 with frac 0.5, giving 0.25·0.495 + 0.5·0.94 + 0.25·1 =
        // 0.84375.
        float frac = (input - seg * width) * segments.length;
        float ret = segments[seg][0] + frac
                * (2f * (1f - frac) * (segments[seg][1] - segments[seg][0]) + (segments[seg][2] - segments[seg][0]) * frac);
        return 0 + 1f * ret;
    }

    private static final float[][] segments = {
            {0.000f, 0.050f, 0.495f},
            {0.495f, 0.940f, 1.000f}
    };
}
