package com.norvevio.quickcontact.settings.animation;

import android.view.animation.Interpolator;

public class SegmentedInterpolator implements Interpolator {

    private static final float[][] curveSegments = {
        {0.000f, 0.718f, 0.845f}, {0.845f, 0.998f, 1.000f}
    };

    public SegmentedInterpolator() {
        super();
    }

    /**
    * maps a value from [0,1] to [0,1] along a chain of quadratic Bezier segments
    **/
    @Override
    public float getInterpolation(float v) {
        // x is going to scale the input into the range of our segment array
        // the integer portion of x will be the index into the segment array
        // the decimal portion of x can be used as a parameter into the curve segment (for interpolating)
        float x = v / 1.0f;
        int iseg = (int)Math.floor(x * (float)curveSegments.length);
        iseg = (iseg >= curveSegments.length) ? curveSegments.length - 1 : iseg;
        x = (x - ((float)iseg * (1.0f / (float)curveSegments.length))) * (float)curveSegments.length;

        // interpolate along the segment
        final float[] segment = curveSegments[iseg];
        return segment[0] + x * (2 * (1 - x) * (segment[1] - segment[0]) + (segment[2] - segment[0]) * x);
    }

}
