/*
 * Animates tiles inside one View by position: an AnimationLoop maps each int position to a
 * BaseAnimation, and every run advances all of them to a single uptime reading, invalidates the
 * view and reposts itself on the next animation frame until each reports finished.
 * applyTransformation builds a Transformation matrix from the progress of the last update, so
 * update must run before the matrix is read. TranslateAnimation eases an offset toward an end
 * point, and ScaleAnimation swells about the bounds' center and shrinks back. finishNow arms a
 * one-shot flag, so the listener's onAnimationEnd fires on the first later run in which all
 * animations are done.
 */
package com.norvevio.quickcontact.settings.dnd;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.norvevio.quickcontact.view.animation.Interpolators;

class TileAnimator {

    interface AnimationListener {
        void onAnimationEnd();
    }

    AnimationLoop loop = new AnimationLoop();
    private View view;
    private AnimationListener listener;

    TileAnimator(View view) {
        this.view = view;
    }

    void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    class AnimationLoop implements Runnable {
        /**
         * One animation per position; putting a second one at the same position replaces the
         * first.
         */
        private SparseArray<BaseAnimation> animations =
                new SparseArray<>();
        /**
         * Set only by finishNow and cleared when the listener is told, so each finishNow yields at
         * most one onAnimationEnd.
         */
        private boolean endPending;

        BaseAnimation getAnimation(int position) {
            return animations.get(position, null);
        }

        void clear() {
            animations.clear();
        }

        void putAnimation(int position, BaseAnimation animation) {
            animations.put(position, animation);
        }

        /**
         * Drops any frame already posted so the step doesn't run twice, then steps at once; if an
         * animation is still unfinished, run reposts and the end callback waits for a later frame.
         */
        void finishNow() {
            endPending = true;
            view.removeCallbacks(this);
            run();
        }

        @Override
        public void run() {
            long time = SystemClock.uptimeMillis();
            // Starts true, so an empty map counts as done and the loop stops after one step.
            boolean done = true;
            int position;
            BaseAnimation anim;
            for (int i = animations.size() - 1; i >= 0; i--) {
                position = animations.keyAt(i);
                anim = animations.get(position, null);
                if (anim != null) {
                    anim.update(time);
                    done &= anim.isFinished();
                }
            }
            // Invalidates on every step, the last one included, so the final matrices get drawn.
            view.invalidate();

            if (!done) {
                view.postOnAnimation(this);
            } else if (endPending) {
                endPending = false;
                if (listener != null)
                    listener.onAnimationEnd();
            }
        }
    }

    /**
     * The translation is the end point minus the part of delta the curve has not yet covered: with
     * endY 100 and deltaY 40, the tile is drawn at 60 when progress is 0 and at 100 when progress
     * reaches 1.
     */
    public static class TranslateAnimation extends BaseAnimation {
        private Interpolator interpolator;

        private int endX;
        private int deltaX;
        private int endY;
        private int deltaY;

        TranslateAnimation() {
            interpolator = Interpolators.easeOut;
        }

        /**
         * Maps a fraction of the full 300 ms run to a duration: 0.5 gives 150 ms, and any fraction
         * that rounds to 0 falls back to the full 300 ms in start.
         */
        void startFromFraction(float fraction) {
            start(Math.round(fraction * 300));
        }

        void start(int duration) {
            startTime = SystemClock.uptimeMillis();
            this.duration = duration;
            if (duration == 0) {
                this.duration = 300;
            }
        }

        void setPositions(int endX, int deltaX, int endY, int deltaY) {
            this.endX = endX;
            this.deltaX = deltaX;
            this.endY = endY;
            this.deltaY = deltaY;
        }

        @Override
        void applyTransformation(Transformation transformation) {
            float iplInput = progress;
            transformation.setTransformationType(
                    Transformation.TYPE_MATRIX);
            Matrix matrix = transformation.getMatrix();
            matrix.reset();
            float interp = interpolator.getInterpolation(iplInput);
            matrix.setTranslate(
                    endX - deltaX * (1 - interp),
                    endY - deltaY * (1 - interp)
            );
        }

        int getEndY() {
            return endY;
        }

        float getCurrentY() {
            float interp = interpolator.getInterpolation(progress);
            return endY - deltaY * (1 - interp);
        }

    }

    static class ScaleAnimation extends BaseAnimation {
        private Interpolator interpolator;
        private float fromScaleX;
        private float toScaleX;
        private float fromScaleY;
        private float toScaleY;
        private boolean reversed = false;

        private float pivotX;
        private float pivotY;

        /**
         * The pivot is fixed to the center of the bounds given here, and later bound changes don't
         * move it.
         */
        ScaleAnimation(Rect bounds) {
            interpolator = new AccelerateDecelerateInterpolator();
            pivotX = bounds.exactCenterX();
            pivotY = bounds.exactCenterY();
            fromScaleX = 1f;
            toScaleX = 1.08f;
            fromScaleY = 1f;
            toScaleY = 1.08f;
        }

        private void swapScales() {
            float temp;
            temp = fromScaleX;
            fromScaleX = toScaleX;
            toScaleX = temp;
            temp = fromScaleY;
            fromScaleY = toScaleY;
            toScaleY = temp;
        }

        void start(int duration) {
            startTime = SystemClock.uptimeMillis();
            this.duration = duration;
        }

        @Override
        void update(long millis) {
            super.update(millis);
            // Past the midpoint the animation scales back down
            if (progress > 0.5f && !reversed) {
                // The swap runs once and keeps the scale continuous: near progress 0.5 the curve
                // gives about 0.5, so the scale is 1 + 0.08·0.5 = 1.04 just before the swap and
                // 1.08 − 0.08·0.5 = 1.04 just after. At progress 1 it is back to 1, so the peak is
                // about 1.04.
                swapScales();
                reversed = true;
            }
        }

        @Override
        void applyTransformation(Transformation transformation) {
            transformation.setTransformationType(
                    Transformation.TYPE_MATRIX);
            Matrix matrix = transformation.getMatrix();
            matrix.reset();
            if (progress > 1f) {
                progress = 1f;
            }
            float interp = interpolator.getInterpolation(progress);
            matrix.setScale(
                    (fromScaleX == 1 && toScaleX == 1) ?
                            1f : (fromScaleX + (toScaleX - fromScaleX) * interp),
                    (fromScaleY == 1 && toScaleY == 1) ?
                            1f : (fromScaleY + (toScaleY - fromScaleY) * interp),
                    pivotX,
                    pivotY);
        }
    }

    /**
     * progress is elapsed time over duration, capped at 1, while isFinished asks the clock
     * directly, so the loop stops on time rather than on progress.
     */
    public abstract static class BaseAnimation {
        long startTime;
        int duration;
        float progress;

        void update(long millis) {
            // Example: a 300 ms duration with 150 ms since startTime gives 0.5; before startTime
            // the value is negative.
            progress = (float) (millis - startTime) / duration;
            if (progress > 1) progress = 1;

        }

        abstract void applyTransformation(Transformation transformation);

        boolean isFinished() {
            return (startTime + duration) <= SystemClock.uptimeMillis();
        }

        float getProgress() {
            return progress;
        }
    }
}
