/*
 * Interpolates a Rect by moving each of its four edges on its own, returning a new Rect on every
 * call.
 */
package com.norvevio.quickcontact.view.animation;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluators {
    /**
     * An evaluator for Rect values.
     */
    public static final TypeEvaluator<Rect> rectEvaluator = new TypeEvaluator() {
        public int lerpInt(int a, int b, float fraction) {
            // The int cast truncates toward zero: going from 0 to 5 at fraction 0.5 gives 2, and
            // going from 0 to −5 gives −2.
            return (int)(a + fraction * (b - a));
        }

        public Rect evaluateRect(float fraction, Rect startValue, Rect endValue) {
            int left = lerpInt(startValue.left, endValue.left, fraction);
            int top = lerpInt(startValue.top, endValue.top, fraction);
            int right = lerpInt(startValue.right, endValue.right, fraction);
            int bottom = lerpInt(startValue.bottom, endValue.bottom, fraction);
            return new Rect(left, top, right, bottom);
        }

        // Values that aren't Rects make the cast throw ClassCastException.
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return evaluateRect(fraction, (Rect)startValue, (Rect)endValue);
        }
    };
}
