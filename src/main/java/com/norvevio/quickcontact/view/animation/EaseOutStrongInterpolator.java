/*
 * Eases progress with five chained quadratic Bezier pieces, a fifth of the input each, running
 * from 0 to 1. Its first piece ends lower than the quint curve's, at 0.195 against 0.247.
 */
package com.norvevio.quickcontact.view.animation;

import android.view.animation.Interpolator;

public class EaseOutStrongInterpolator implements Interpolator {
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
        // Example: input 0.5 gives seg 2 and frac 0.5, so 0.25·0.645 + 0.5·0.835 + 0.25·0.885 =
        // 0.8.
        float frac = (input - seg * width) * segments.length;
        float ret = segments[seg][0] + frac
                * (2f * (1f - frac) * (segments[seg][1] - segments[seg][0]) + (segments[seg][2] - segments[seg][0]) * frac);
        return 0 + 1f * ret;
    }

    private static final float[][] segments = {
            {0.0000f, 0.0000f, 0.1950f},
            {0.1950f, 0.4800f, 0.6450f},
            {0.6450f, 0.8350f, 0.8850f},
            {0.8850f, 0.9550f, 0.9780f},
            {0.9780f, 0.9999f, 1.0000f}
    };
}
