package com.norvevio.quickcontact.view.cmd;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Tracks the velocity of a drag with the platform's VelocityTracker.
 */
public class TouchTracker {

    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker tracker = null;

    public TouchTracker(Context context) {
        ViewConfiguration config = ViewConfiguration.get(context);
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    public void reset() {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        } else {
            tracker.clear();
        }
    }

    public void addMovement(MotionEvent event) {
        tracker.addMovement(event);
    }

    public void recycle() {
        if (tracker != null) {
            tracker.recycle();
            tracker = null;
        }
    }

    /**
     * Fills out with the x and y velocity in px/s; false when the speed is below a fling.
     */
    public boolean computeVelocity(float[] out) {
        tracker.computeCurrentVelocity(1000, maxFlingVelocity);
        out[0] = tracker.getXVelocity();
        out[1] = tracker.getYVelocity();
        return Math.hypot(out[0], out[1]) >= minFlingVelocity;
    }
}
