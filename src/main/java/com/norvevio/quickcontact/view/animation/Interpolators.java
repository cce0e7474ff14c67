/*
 * Shared instances of the four curve interpolators; none keeps per-call state, so one object can
 * serve every caller.
 */
package com.norvevio.quickcontact.view.animation;

import android.view.animation.Interpolator;

public class Interpolators {
    public static final Interpolator easeInOut = new EaseInOutInterpolator();
    public static final Interpolator easeOut = new EaseOutInterpolator();
    public static final Interpolator easeOutStrong = new EaseOutStrongInterpolator();
    public static final Interpolator easeOutQuint = new EaseOutQuintInterpolator();
}
