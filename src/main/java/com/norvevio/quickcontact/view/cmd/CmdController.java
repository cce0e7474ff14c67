/*
 * Runs a floating quick-contact overlay made of two system windows. A small sub window holds the
 * minimized button. A full-screen main window holds the circular item layout, a settings button, a
 * trash box and a draggable copy of the minimized button. Touch and hover on the sub button go to
 * handleHoverTouch, which drags the copy, flings or snaps it to a screen edge, drops it into the
 * trash box to dismiss, or expands the circle on a tap. Every visual change runs through
 * AnimationController.play, either directly or as a delayed CmdHandler message. show attaches both
 * windows and rebuilds the items from the stored shortcut names, and dismiss detaches them and
 * notifies the listener.
 */
package com.norvevio.quickcontact.view.cmd;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.permission.PermissionUtil;
import com.norvevio.quickcontact.settings2.FloatingPreferences;
import com.norvevio.quickcontact.settings2.ShortcutPreferences;
import com.norvevio.quickcontact.contacts.Contact;
import com.norvevio.quickcontact.contacts.ContactClickListener;
import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.util.GeometryUtils;
import com.norvevio.quickcontact.util.ItemLauncher;
import com.norvevio.quickcontact.view.animation.Interpolators;
import com.norvevio.quickcontact.view.widget.CircleCmdLayout;
import com.norvevio.quickcontact.view.widget.CmdAdapter;
import com.norvevio.quickcontact.view.widget.TrashBoxLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CmdController implements View.OnClickListener, View.OnHoverListener, View.OnKeyListener, View.OnTouchListener, ContactClickListener, CircleCmdLayout.OnItemChangedListener {

    /**
     * Fling length above which animateMoveToEdge shortens its 400 ms duration, computed from the
     * length of the fling vector.
     */
    private static final int DISTANCE_FOR_ANIM_SLOW = 2000;
    /**
     * Scale of the sub layout in its shrunken look; the full look is 0.875 + 0.125 = 1.0.
     */
    private static final float SCALE_OF_MINIMIZED_BUTTON = 0.875f;
    /**
     * Alpha of the sub layout at the full end of the fade animations (0.3 + 0.55), and the alpha
     * given to the dragged copy on touch-down.
     */
    private static final float ALPHA_OF_MINIMIZED_BUTTON = 0.85f;
    private static final String TAG = "CmdController";

    // The lower byte holds the current minor animation, the upper byte the current major transition.
    final static int STATE_MASK_MINOR = 0x00FF;

    final static int STATE_MASK_MAJOR = 0xFF00;

    /**
     * Major code 0x700; runFinish collapses for it, and collapseFinishRunnable continues to 2048
     * only while this is still the current major byte.
     */
    final static int STATE_COLLAPSE_AND_FINISH       = 0x0700;

    /**
     * Message carrying an animation code in arg1, replayed through AnimationController.queue when
     * it arrives.
     */
    private static final int MSG_ANIM_TRANSFORM = 1;
    /**
     * Message posted 300 ms after a type 1 item is chosen; handleCmdMessage opens settings from
     * the panel for it.
     */
    private static final int MSG_CLOSE = 2;

    private ShortcutPreferences itemStore = null;
    private final Context context;

    /**
     * Set only after both windows attach in show, and cleared in dismiss(true).
     */
    private boolean mIsShowing = false;
    /**
     * Stored by show and showFromHover and passed to cmdLayout.expand.
     */
    private boolean fromHover = false;

    /**
     * Screen side of the button: 1 selects the left edge through getEdgeX(1), any other value the
     * right edge. It is reloaded from preferences in refreshConfig and reset from the release
     * point at the end of a drag.
     */
    private int mPosition = 2;
    private boolean mLocaleChanged = false;
    /**
     * Snapshot of the last seen configuration, compared against new ones to detect locale and
     * orientation changes.
     */
    private Configuration savedConfig = new Configuration();

    /**
     * Allows one item selection per refresh. onContactClick clears it and refreshConfig sets it
     * again.
     */
    private boolean itemsEnabled = true;

    /**
     * Full-screen window (id 1) holding mainLayout; its visibility and touchability switch between
     * the expanded, dragging and minimized phases.
     */
    private FloatingWindow mainFloatingButton = null;
    private FloatingWindow subFloatingButton = null;


    /**
     * Owns the shared state word and every animation step; all play requests go through this
     * single instance.
     */
    private final AnimationController animationController = new AnimationController();

    /**
     * Relative position last applied by applyPosition; the pair (-1, -1) means the default,
     * vertically centred placement.
     */
    private float lastPosition[] = new float[2];
    /**
     * Offset from the raw touch point to the sub button's top-left corner on screen, kept for the
     * whole drag.
     */
    private Point mButtonOffset = new Point();
    private Point mTouchDownPoint = new Point();
    private Point mButtonPoint = new Point();

    /**
     * Becomes true once a touch moves farther than the touch threshold; it decides between a tap
     * and a drag on release.
     */
    private boolean isDragging = false;
    /**
     * Whether the current gesture began while cmdLayout was collapsed; MOVE and UP events are
     * ignored when it is false.
     */
    private boolean isTouchActive = false;

    /**
     * Maps int codes to steps. A code with non-zero low-byte bits replaces the minor byte of
     * state; otherwise its high byte replaces the major byte. The chained runnables compare the
     * major byte before continuing, so a newer major code stops an older chain.
     */
    private final class AnimationController {
        private int state = 0;
        /**
         * Ends the collapse-and-finish chain by queuing 2048, which makes runFinish call
         * dismiss(true). If another major code was played in the meantime, it only logs.
         */
        private final Runnable collapseFinishRunnable = new Runnable() {
            @Override
            public void run() {
                final int major = state & STATE_MASK_MAJOR;
                if (major != STATE_COLLAPSE_AND_FINISH) {
                    Log.d(TAG, "Stop runnable : COLLAPSE_AND_FINISH.0x" + Integer.toHexString(major));
                } else {
                    queue(2048);
                }
            }
        };
        /**
         * Called when the animated collapse started by runStep(768) ends; it continues with 1024
         * only while the major byte is still 0x300.
         */
        private final Runnable collapseRunnable = new Runnable() {
            @Override
            public void run() {
                final int major = state & STATE_MASK_MAJOR;
                if (major != 768) {
                    Log.d(TAG, "Stop runnable : COLLAPSE.0x" + Integer.toHexString(major));
                } else {
                    queue(1024);
                }
            }
        };

        /**
         * End action of the edge moves. It moves the sub window to where the dragged copy landed,
         * hides the sub button, saves the new relative location, and 40 ms later plays 7 to swap
         * the sub button back in.
         */
        private final Runnable snapBackRunnable = new Runnable() {
            @Override
            public void run() {
                snapButtonToMain();

                subMinimizedButton.setVisibility(View.GONE);
                float pos[] = subFloatingButton.getRelativePosition();
                FloatingPreferences.setFloatingLocation(context, pos[0], pos[1]);

                sendAfter(7, 40);
            }
        };

        /**
         * Message tokens that split pending transform messages into minor and major groups, so
         * removeNormalAnim and removeCmdAnim can cancel one group without the other.
         */
        private final Object mTokenNormal = new Object();
        private final Object mTokenCmd = new Object();
        /**
         * Stroke width last applied to the sub button background; -1 means not set yet. It lets
         * both fade animators change the stroke only in one direction.
         */
        private int strokeWidth = -1;

        /**
         * Created lazily on first use and reused; each fade cancels the other before it starts.
         */
        private ValueAnimator fadeInAnimator = null;
        private ValueAnimator fadeOutAnimator = null;

        private void removeNormalAnim() {
            Log.v(TAG, "remove Normal anim");
            cmdHandler.removeMessages(MSG_ANIM_TRANSFORM, mTokenNormal);
        }

        /**
         * Plays the code at once, with no argument object.
         */
        public boolean queue(int anim) {
            return play(anim, null);
        }

        /**
         * Schedules play(anim) through cmdHandler after delay ms. For example, 1280 has major bits
         * 0x500, so it is tagged mTokenCmd, while 1 is tagged mTokenNormal. It always returns
         * false.
         */
        public boolean sendAfter(int anim, long delay) {
            Message msg = cmdHandler.obtainMessage();
            msg.what = MSG_ANIM_TRANSFORM;
            msg.arg1 = anim;

            int major = STATE_MASK_MAJOR & anim;
            msg.obj = major != 0 ? mTokenCmd : mTokenNormal;
            cmdHandler.sendMessageDelayed(msg, delay);
            return false;
        }

        /**
         * Updates the state word before dispatching. For example, 3 sets the minor byte to 3 and
         * keeps the major byte, 0x600 sets the major byte to 0x600, and 0 changes nothing. Codes
         * that are not listed fall to default and only update state. It always returns true.
         */
        public boolean play(int anim, Object object) {
            Log.v(TAG, "play : 0x" + Integer.toHexString(anim));
            int bits = STATE_MASK_MINOR & anim;

            if (bits != 0) {
                state &= ~STATE_MASK_MINOR;
                state |= bits;
            } else {
                bits = STATE_MASK_MAJOR & anim;
                if (bits != 0) {
                    state &= ~STATE_MASK_MAJOR;
                    state |= bits;
                }
            }

            switch (anim) {
                case 256:
                case 512:
                    expand(anim);
                    return true;
                case 768:
                case 1024:
                case 1280:
                    runStep(anim,false);
                    return true;
                // 0x600 reuses the 0x300 step with the minimized flag, so the panel collapses at
                // once without the chained runnable.
                case 1536:
                    runStep(768,true);
                    return true;
                case STATE_COLLAPSE_AND_FINISH:
                case 2048:
                    runFinish(anim);
                    return true;
                case 1:
                case 2:
                    animateFadeIn(anim);
                    return true;
                case 3:
                    removeNormalAnim();
                    animateFadeOut(anim);
                    return true;
                case 4:
                case 5:
                    animateBackground(anim);
                    return true;
                case 6:
                case 7:
                    runSnap(anim);
                    return true;
                case 8:
                    animateMoveToEdge(anim, object);
                    return true;
                default:
                    return true;
            }
        }

        /**
         * obj is the float[2] vector from touchTracker. The button moves to the edge on the side
         * where its centre plus the horizontal component lands. If the horizontal component would
         * overshoot that edge, the vertical move is scaled by the fraction that actually reaches
         * it.
         */
        private void animateMoveToEdge(int anim, Object obj) {
            ViewParent vp = minimizedButton.getParent();
            // Without a parent view to measure or without a vector, it skips the animation and
            // snaps the sub window straight to the copy's current place.
            if (!(vp instanceof View) || obj == null) {
                snapBackRunnable.run();
                return;
            }

            View mainView = (View) vp;
            float[] data = (float[])obj;
            int parentWidth = mainView.getWidth();
            int parentHeight = mainView.getHeight();

            int cx = (int)minimizedButton.getX();
            int toX;

            int width = minimizedButton.getWidth();
            float scale = 1.0f;
            // Example: cx = 100, width = 60 and data[0] = -500 give 130 - 500 = -370, which is
            // left of centre, so toX = getEdgeX(1). With toX = 20, -370 < 20 gives scale = 80 /
            // 500 = 0.16.
            if (cx + width / 2 + (int)data[0] < parentWidth / 2) {
                toX = (int)getEdgeX(1);
                if(data[0] < 0
                && cx + width / 2 + (int)data[0] < toX) {
                    scale = Math.abs(cx - toX) / (-data[0]);
                }
            } else {
                toX = (int)getEdgeX(2);
                if(data[0] > 0
                && cx + width / 2 + (int)data[0] > toX) {
                    scale = Math.abs(toX- cx) / (data[0]);
                }
            }

            int cy = (int)minimizedButton.getY() + (int)data[1];
            // The scale stays 1.0 when the fling does not overshoot, so the full vertical
            // component is used; y is then clamped to the parent's height.
            if(scale > 0.0f && scale < 1.0f) {
                cy = (int) minimizedButton.getY() + (int)(data[1] * scale);
            }
            int height = minimizedButton.getHeight();

            if (cy < 0) {
                cy = 0;
            } else if (cy > parentHeight - height ) {
                cy = parentHeight - height;
            }

            // Duration is 400 ms up to a length of 2000, then falls linearly to 200 ms at 7000 and
            // stays there. For example, a length of 4500 gives fraction 0.5 and 300 ms.
            int distance = GeometryUtils.distance(0, 0, (int)data[0], (int)data[1]);
            int duration = 400;
            if(distance > DISTANCE_FOR_ANIM_SLOW) {
                float fraction = Math.max((7000 - distance) / 5000.0f, 0.0f);
                duration = 200 + (int)(200 * fraction);
            }

            // The control points of this curve push past 1.0, so the button overshoots slightly
            // before settling; snapBackRunnable runs at the end.
            minimizedButton.animate()
                    .x(toX)
                    .y(cy)
                    .setDuration(duration)
                    .setInterpolator(PathInterpolatorCompat.create(0.07f, 0.87f, 0.1f, 1.16f))
                    .withEndAction(snapBackRunnable);
        }

        /**
         * 768 tears down the expanded panel, 1024 brings back the main window, and 1280 swaps the
         * sub button back in. toMinimized is true only for code 0x600, which skips the animated
         * collapse and the chained runnable.
         */
        private void runStep(int anim, boolean toMinimized){

            switch(anim){
                case 768:
                    subMinimizedButton.setScaleX(1.0f);
                    subMinimizedButton.setScaleY(1.0f);
                    subMinimizedButton.setAlpha(1.0f);

                    miscLayout.setVisibility(View.GONE);
                    mainFloatingButton.setFocusable(false);
                    animationController.queue(5);
                    // Drops pending major-group messages so a step queued earlier cannot replay
                    // after this collapse has started.
                    removeCmdAnim();

                    if(toMinimized){
                        cmdLayout.collapse(false, false, null);
                        // When the stored position is the default marker, the default placement is
                        // applied again before the windows are swapped.
                        if (lastPosition[0] == -1.0f
                                && lastPosition[1] == -1.0f) {
                            applyPosition(null);

                        }
                        mainFloatingButton.setVisibility(View.GONE);
                        subFloatingButton.setVisibility(View.VISIBLE);
                    }else{
                        // Animated collapse; collapseRunnable then queues 1024 if no other major
                        // code has been played meanwhile.
                        cmdLayout.collapse(true, true, collapseRunnable);
                        subFloatingButton.setVisibility(View.VISIBLE);
                        subMinimizedButton.setVisibility(View.GONE);
                    }
                    break;
                case 1024:
                    if (lastPosition[0] == -1.0f
                            && lastPosition[1] == -1.0f) {
                        snapButtonToMain();
                    }
                    mainFloatingButton.setVisibility(View.VISIBLE);
                    // The 40 ms gap lets the main window become visible before 1280 hides it again
                    // in favour of the sub button.
                    sendAfter(1280, 40);
                    break;
                case 1280:
                    subMinimizedButton.setVisibility(View.VISIBLE);
                    minimizedButton.setVisibility(View.GONE);
                    mainFloatingButton.setVisibility(View.GONE);
                    queue(1);
                    break;
            }
        }

        /**
         * 6 slides the dragged copy to the nearer screen edge with no fling vector. 7 is queued by
         * snapBackRunnable and hands display back to the sub window.
         */
        private void runSnap(int anim) {
            if(anim == 6) {
                ViewParent vp = minimizedButton.getParent();
                if (!(vp instanceof View)) {
                    snapBackRunnable.run();
                    return;
                }
                View mainView = (View) vp;
                int width = mainView.getWidth();
                int height = mainView.getHeight();

                int toX;

                int minimizedWidth = minimizedButton.getWidth();
                if ((int) minimizedButton.getX() + minimizedWidth / 2 < width / 2) {
                    toX = (int) getEdgeX(1);
                } else {
                    toX = (int) getEdgeX(2);
                }

                // The y range is widened by this size difference, so the copy may sit up to diff
                // pixels past the top or bottom.
                int diff = context.getResources().getDimensionPixelSize(R.dimen.diff_of_minimized_and_normal_button);
                int cy = (int) minimizedButton.getY();
                int minimizedHeight = minimizedButton.getHeight();

                if (cy < -diff) {
                    cy = -diff;
                } else if (cy > height - minimizedHeight + diff) {
                    cy = height - minimizedHeight + diff;
                }

                minimizedButton.animate()
                        .x(toX)
                        .y(cy)
                        .setDuration(400)
                        .setInterpolator(PathInterpolatorCompat.create(0.07f, 0.87f, 0.1f, 1.16f))
                        .withEndAction(snapBackRunnable);
            }else if(anim == 7) {
                // The sub button is shown first and the fade (1) queued before the copy and main
                // window are hidden.
                subMinimizedButton.setVisibility(View.VISIBLE);
                queue(1);

                minimizedButton.setVisibility(View.GONE);
                mainFloatingButton.setVisibility(View.GONE);
            }
        }

        private void removeCmdAnim() {
            Log.v(TAG, "remove AirCMD anim.");
            cmdHandler.removeMessages(MSG_ANIM_TRANSFORM, mTokenCmd);
        }

        /**
         * 2 applies the shrunken look at once: full white stroke, alpha 0.3 and scale 0.875. 1
         * animates over 450 ms as the stroke grows to full width while alpha and scale move down
         * toward that shrunken look. It does nothing while subLayout is GONE.
         */
        private void animateFadeIn(int anim) {
            if (subLayout.getVisibility() == View.GONE) {
                return;
            }
            final int strokeSize = context.getResources().getDimensionPixelSize(R.dimen.minimized_button_stroke_width);

            if(anim == 2){

                Drawable bg = subMinimizedButton.getBackground();
                if(bg instanceof GradientDrawable) {
                    GradientDrawable drawable = (GradientDrawable)bg;
                    strokeWidth = strokeSize;

                    drawable.setStroke(strokeSize, 0xffffffff);
                    drawable.setGradientType(GradientDrawable.RECTANGLE);
                }

                subLayout.setAlpha(0.3f);
                subLayout.setScaleX(SCALE_OF_MINIMIZED_BUTTON);
                subLayout.setScaleY(SCALE_OF_MINIMIZED_BUTTON);
                return;
            }else{
                if (fadeInAnimator == null) {
                    fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    fadeInAnimator.setDuration(450);
                    fadeInAnimator.setInterpolator(null);
                    fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float) animation.getAnimatedValue();

                            GradientDrawable gd = null;
                            int strokeWidthNow = 0;
                            Drawable bg = subMinimizedButton.getBackground();
                            if(bg instanceof GradientDrawable) {
                                gd = (GradientDrawable)bg;

                                // White stroke whose alpha byte follows the animated value; at
                                // 0.5, (int)127.5 = 127 gives 0x7FFFFFFF.
                                int strokeColor = 0xffffff | (((int)(0xff * value)) << 24);
                                strokeWidthNow = (int) (strokeSize * value);

                                // The stroke only grows during this animation, so a width already
                                // reached, for example from an interrupted fade-out, is never
                                // reduced.
                                if(strokeWidth < 0
                                || strokeWidth < strokeWidthNow) {
                                    strokeWidth = strokeWidthNow;

                                    gd.setStroke(strokeWidthNow, strokeColor);
                                    gd.setGradientType(GradientDrawable.RECTANGLE);
                                }
                            }

                            float inValue = Interpolators.easeOut.getInterpolation(value);

                            float alpha = subLayout.getAlpha();
                            float scaleX = subLayout.getScaleX();
                            float scaleY = subLayout.getScaleY();

                            // Reset case: if the animation starts while the shrunken look is
                            // already applied, it jumps to alpha 0.85, scale 1.0 and no stroke,
                            // then returns for this frame.
                            if (value == 0.0f && alpha == 0.3f && scaleX == SCALE_OF_MINIMIZED_BUTTON && scaleY == SCALE_OF_MINIMIZED_BUTTON) {
                                subLayout.setAlpha(ALPHA_OF_MINIMIZED_BUTTON);
                                subLayout.setScaleX(SCALE_OF_MINIMIZED_BUTTON + (1.0f - SCALE_OF_MINIMIZED_BUTTON));
                                subLayout.setScaleY(SCALE_OF_MINIMIZED_BUTTON + (1.0f - SCALE_OF_MINIMIZED_BUTTON));

                                if(gd != null && strokeWidth != 0) {
                                    strokeWidth = 0;
                                    gd.setStroke(0, 0xffffff);
                                    gd.setGradientType(GradientDrawable.RECTANGLE);
                                }
                                return;
                            }

                            float tmp = 1.0f - inValue;

                            // Target alpha falls from 0.85 to 0.3 as the eased value rises. Alpha
                            // and scale are only ever lowered, so a cancelled fade-out continues
                            // from where it stopped instead of jumping.
                            float alphaToCheck = 0.3f + 0.55f * tmp;

                            if (alpha > alphaToCheck) {
                                subLayout.setAlpha(alphaToCheck);
                            }

                            float scaleToCheck = SCALE_OF_MINIMIZED_BUTTON + (1.0f - SCALE_OF_MINIMIZED_BUTTON) * tmp;
                            if (scaleX > scaleToCheck) {
                                subLayout.setScaleX(scaleToCheck);
                            }
                            if (scaleY > scaleToCheck) {
                                subLayout.setScaleY(scaleToCheck);
                            }
                        }
                    });
                }

                if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) {
                    fadeOutAnimator.cancel();
                }
                fadeInAnimator.start();
            }
        }

        /**
         * Opposite of animateFadeIn over 200 ms: the stroke shrinks from full width to 0 and fades
         * out, while alpha rises to 0.85 and scale rises to 1.0. It does nothing while subLayout
         * is GONE.
         */
        private void animateFadeOut(int anim) {
            if (subLayout.getVisibility() == View.GONE) {
                return;
            }

            final int strokeSize = context.getResources().getDimensionPixelSize(R.dimen.minimized_button_stroke_width);
            if (fadeOutAnimator == null) {
                fadeOutAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                fadeOutAnimator.setDuration(200);
                fadeOutAnimator.setInterpolator(null);
                fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        Drawable bg = subMinimizedButton.getBackground();

                        if(bg instanceof GradientDrawable) {
                            GradientDrawable gd = (GradientDrawable)bg;

                            float tmp = 1.0f - value;
                            int strokeColor = 0xffffff | (((int)(0xff * tmp)) << 24);

                            int strokeWidthNow = (int)(strokeSize * tmp);

                            // The stroke only shrinks here; the width is recomputed each frame,
                            // and the drawable is touched only when it gets smaller.
                            if(strokeWidth < 0
                            || strokeWidth > strokeWidthNow) {
                                strokeWidth = strokeWidthNow;
                                gd.setStroke(strokeWidthNow, strokeColor);
                                gd.setGradientType(GradientDrawable.RECTANGLE);
                            }
                        }

                        float inValue = Interpolators.easeInOut.getInterpolation(value);

                        // Values are only raised toward the target, so each frame never undoes a
                        // higher alpha or scale already shown.
                        float alphaToCheck = 0.3f + 0.55f * inValue;

                        if (subLayout.getAlpha() < alphaToCheck) {
                            subLayout.setAlpha(alphaToCheck);
                        }
                        float scaleToCheck = SCALE_OF_MINIMIZED_BUTTON + (1.0f - SCALE_OF_MINIMIZED_BUTTON) * inValue;
                        if (subLayout.getScaleX() < scaleToCheck) {
                            subLayout.setScaleX(scaleToCheck);
                        }
                        if (subLayout.getScaleY() < scaleToCheck) {
                            subLayout.setScaleY(scaleToCheck);
                        }
                    }
                });
            }

            if (fadeInAnimator != null && fadeInAnimator.isRunning()) {
                fadeInAnimator.cancel();
            }
            fadeOutAnimator.start();
        }

        /**
         * STATE_COLLAPSE_AND_FINISH tears the panel down like runStep(768), then continues to 2048
         * either at once, if already collapsed, or after the animated collapse. 2048 detaches both
         * windows through dismiss(true).
         */
        private void runFinish(int anim) {
            if (anim == STATE_COLLAPSE_AND_FINISH) {
                miscLayout.setVisibility(View.GONE);
                mainFloatingButton.setFocusable(false);
                animationController.queue(5);
                removeCmdAnim();

                if(cmdLayout.isCollapsed()){
                    collapseFinishRunnable.run();
                }else{
                    cmdLayout.collapse(true, false, collapseFinishRunnable);
                }
            } else if (anim == 2048) {
                dismiss(true);
            }
        }

        /**
         * 4 fades the main background in from 0 to 255 over 200 ms. 5 fades it from its current
         * alpha to 0. A missing background skips both.
         */
        private void animateBackground(int anim) {
            ObjectAnimator animator;
            if( anim == 4 ){
                Drawable drawable = mainLayout.getBackground();
                if (drawable == null) return;

                drawable.setAlpha(0);
                animator = ObjectAnimator.ofInt(drawable, "alpha", 0, 0xff);
            }else{
                // Drawable.getAlpha is available only from API 19, so the fade-out is skipped on
                // earlier versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

                Drawable drawable = mainLayout.getBackground();
                if (drawable == null) return;

                animator = ObjectAnimator.ofInt(drawable, "alpha", drawable.getAlpha(), 0);
            }

            animator.setDuration(200);
            animator.start();
        }

        /**
         * Shows the full-screen window and hides the sub window, places the draggable copy over
         * the sub icon as the circle's anchor, cancels pending major messages and opens the
         * circle. Only 512 animates it.
         */
        private void expand(int anim) {
            mainFloatingButton.setVisibility(View.VISIBLE);
            mainFloatingButton.setTouchable(true);
            mainFloatingButton.setFocusable(true);

            subFloatingButton.setVisibility(View.GONE);
            animationController.queue(4);
            miscLayout.setVisibility(View.VISIBLE);

            moveButtonToSub();

            removeCmdAnim();
            cmdLayout.setVisibility(View.VISIBLE);
            trashBoxLayout.setVisibility(View.GONE);

            boolean animate = anim == 512;
            cmdLayout.expand(true, animate, fromHover, mPosition);

        }
    }

    /**
     * Posted 500 ms after touch-down and removed on release, so the trash box appears only when
     * the button is held.
     */
    private final Runnable showTrashBoxRunnable = new Runnable() {
        @Override
        public void run() {
            trashBoxController.show();
        }
    };

    private CmdListener listener = null;
    private TrashBoxController trashBoxController = null;

    private FrameLayout subLayout;
    private ImageButton subMinimizedButton;
    private CircleCmdLayout cmdLayout;
    private FrameLayout mainLayout;
    private View miscLayout;
    private ImageButton settingsButton;
    private ImageButton minimizedButton;

    private TrashBoxLayout trashBoxLayout;
    private View placeholderView;
    /**
     * Shortcut names used for the last item build; a differing list from preferences forces a
     * rebuild.
     */
    private ArrayList<String> storedNames = null;
    /**
     * Cached item list reused by buildItems when nothing changed; invalid entries are removed from
     * it in place.
     */
    private ArrayList<ShortcutContact> displayItems = null;
    
    /**
     * Forces buildItems to rebuild even when the stored names match.
     */
    private boolean itemsDirty = false;
    private CmdHandler cmdHandler;
    private TouchTracker touchTracker = null;

    CmdAdapter itemAdapter = null;

    /**
     * initViews must run first, because it creates cmdLayout, trashBoxLayout and placeholderView,
     * which the adapter, trash box controller and windows below use.
     */
    public CmdController(Context context) {
        this.context = context;
        cmdHandler = new CmdHandler(this);
        touchTracker = new TouchTracker(this.context);
        savedConfig = new Configuration(this.context.getResources().getConfiguration());

        itemStore = new ShortcutPreferences(this.context);
        initViews();

        itemAdapter = new CmdAdapter(null, this);

        cmdLayout.setItemAdapter(itemAdapter);

        trashBoxController =
                new TrashBoxController(trashBoxLayout, placeholderView);
        cmdLayout.setTrashBoxUIController(trashBoxController);
        cmdLayout.setOnItemChangedListener(this);

        cmdLayout.setOnBackgroundClickListener(this);

        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);

        // Window ids: 1 is the full-screen main window, 2 is the sub window holding only the
        // minimized button.
        mainFloatingButton = new FloatingWindow(this.context, mainLayout, wm, 1);
        mainFloatingButton.setFullScreen(true);

        subFloatingButton = new FloatingWindow(this.context, subLayout, wm, 2);
    }

    private int getMinimizedVerticalOffset(Resources resources){
        return resources.getDimensionPixelSize(R.dimen.minimized_button_verical_offset);
    }

    /**
     * Returns the view's own FrameLayout params so callers can edit them in place. Other params
     * are replaced with a new WRAP_CONTENT set on the view. A null view gets an unattached new
     * object.
     */
    private FrameLayout.LayoutParams getFrameLayoutParams(View view) {
        if (view == null) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) lp;
        }
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(flp);
        return flp;
    }

    /**
     * Side 1 pins the settings button to the bottom-right corner; any other value pins it to the
     * bottom-left.
     */
    private void setSettingsGravity(int side) {

        FrameLayout.LayoutParams layoutParams = getFrameLayoutParams(settingsButton);
        layoutParams.gravity = side == 1 ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.LEFT | Gravity.BOTTOM;
    }

    private void handleCmdMessage(Message msg) {
        Log.d(TAG, "message." + msg.what);
        switch (msg.what) {
            case MSG_ANIM_TRANSFORM:
                animationController.queue(msg.arg1);
                return;
            case MSG_CLOSE:
                ItemLauncher.openSettingsFromPanel(context);
                return;
            default:
                Log.e(TAG, "Handler msg is not available : " + msg.what);
                return;
        }
    }

    public void setListener(CmdListener listener) {
        this.listener = listener;
    }

    /**
     * An entry with a negative id, no display name or no photo is not ready and must be loaded
     * from contacts.
     */
    private boolean isItemInvalid(ShortcutContact contactItem){
        return contactItem.id < 0
                || TextUtils.isEmpty(contactItem.displayName)
                || contactItem.photo == null;
    }

    /**
     * Side 1 gives displayArea - iconWidth and any other side gives widthPixels - displayArea. For
     * example, width 1080, area 48 and icon 40 give x = 8 on the left and 1032 on the right.
     */
    private float getEdgeX(int side){
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.item_icon_width);
        int displayArea = context.getResources().getDimensionPixelSize(R.dimen.normal_button_display_area);

        return side == 1 ?  displayArea - iconWidth : widthPixels - displayArea;
    }

    /**
     * Returns a header, one entry per non-empty stored name, then a divider; for example ["a", "",
     * "b"] gives four items. Entries of types 1 and 2 are never loaded. The rest are loaded when
     * incomplete, and any that fail to load are dropped.
     */
    private ArrayList<ShortcutContact> buildItems() {
        ArrayList<ShortcutContact> result;
        ArrayList<ShortcutContact> invalid = null;
        ArrayList<String> names = itemStore.getShortcuts();
        boolean isNewItem = false;

        // The equals check compares element by element, so reordering the names also triggers a
        // rebuild.
        if (storedNames == null || !storedNames.equals(names)) {
            isNewItem = true;
            storedNames = names;
        }

        if (isNewItem || this.itemsDirty) {
            Log.d(TAG, "reset items : " + isNewItem + ", " + this.itemsDirty);
            this.itemsDirty = false;
            result = new ArrayList<>();
            result.add(ShortcutContact.createHeader());
            for (String name : names) {
                if (!TextUtils.isEmpty(name)) {
                    result.add(new ShortcutContact(name, 3, true));
                }
            }
            result.add(ShortcutContact.createDivider());
        } else {
            result = this.displayItems;
        }
        // Without contacts permission a long toast is posted to the current thread's looper; the
        // build still continues.
        if (!PermissionUtil.hasPermission(this.context, Manifest.permission.READ_CONTACTS)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.need_read_contact_permission_message, Toast.LENGTH_LONG).show();
                }
            });
        }
        for(ShortcutContact contactItem : result){
            if (contactItem.type != 2 && contactItem.type != 1) {
                if (isItemInvalid(contactItem)) {
                    try {
                        // A false return or a NameNotFoundException both mark the entry for
                        // removal.
                        if (!contactItem.loadFromContacts(context)) {
                            if (invalid == null) {
                                invalid = new ArrayList<>();
                            }
                            invalid.add(contactItem);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        if (invalid == null) {
                            invalid = new ArrayList<>();
                        }
                        invalid.add(contactItem);
                        Log.d(TAG, "Failed to load item resource." + e);
                    }
                }
            }
        }

        // Removal happens after the loop, because removing from the list during the for-each would
        // throw ConcurrentModificationException.
        if(invalid != null){
            for(ShortcutContact contactItem : invalid){
                result.remove(contactItem);
            }
        }

        this.displayItems = result;

        return result;
    }

    /**
     * A release on the main root collapses the panel, and events on the sub button feed the drag
     * logic. It always returns false, so the views keep their own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (v.getId()) {
            case R.id.main_root_layout:
                if (action == MotionEvent.ACTION_UP) {
                    collapseIfShown();
                }
                break;
            case R.id.sub_minimized_btn:
                handleHoverTouch(event);
                break;
        }
        return false;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        if (v.getId() == R.id.sub_minimized_btn) {
            handleHoverTouch(event);
        }
        return false;
    }

    /**
     * A click on the circle's background collapses the panel. The settings button forces an item
     * rebuild, opens settings and collapses without animation.
     */
    @Override
    public void onClick(View element) {
        switch (element.getId()) {
            case R.id.cmd_layout:
                Log.d("ANTT","onClick");
                collapseIfShown();
                break;
            case R.id.settings_btn:
                markItemsDirty();
                ItemLauncher.openSettings(this.context);
                collapse(false);
            default:
        }
    }

    /**
     * Only the first selection after refreshConfig is acted on, even when the contact is invalid.
     * Type 1 opens settings after 300 ms, type 2 only collapses, and other types are launched; a
     * failed launch forces a rebuild on the next show.
     */
    @Override
    public void onContactClick(View view, Contact contact) {
        Log.d("ANTT","onContactClick");
        if (!this.itemsEnabled) {
            Log.e(TAG, "Not allowed to select.");
        } else {
            this.itemsEnabled = false;
            if (contact == null || !(contact instanceof ShortcutContact)) {
                Log.e(TAG, "Selected Item is invalid.");
            } else {
                ShortcutContact item = (ShortcutContact) contact;
                Log.d(TAG, "itemSelected." + item.type);
                if (item.type == 1) {
                    markItemsDirty();
                    cmdHandler.postCloseDelayed(300);
                } else if (item.type == 2) {
                    // DO NOTHING
                } else if (!ItemLauncher.launch(this.context, item)) {
                    markItemsDirty();
                }
                collapse(false);
                return;
            }
        }
    }

    /**
     * Holds the controller only weakly, so messages that arrive after it has been collected are
     * dropped.
     */
    private static class CmdHandler extends Handler {
        private final WeakReference<CmdController> owner;

        CmdHandler(CmdController controller) {
            owner = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            CmdController controller = owner.get();
            if (controller != null) {
                controller.handleCmdMessage(msg);
            }
        }

        public void postCloseDelayed(long ms) {
            sendEmptyMessageDelayed(MSG_CLOSE, ms);
        }
    }

    /**
     * true detaches both windows at once and notifies onDismiss. false plays
     * STATE_COLLAPSE_AND_FINISH, whose chain ends by calling dismiss(true).
     */
    public void dismiss(boolean animate) {
        Log.d(TAG, "dismiss : " + animate + " " + mIsShowing);
        if (animate) {
            if (!this.cmdLayout.isCollapsed()) {
                this.cmdLayout.collapse(false, false, null);
            }
            mainFloatingButton.detach();
            subFloatingButton.detach();

            this.mIsShowing = false;

            if(this.listener != null) {
                this.listener.onDismiss();
            }
        } else {
            this.animationController.queue(STATE_COLLAPSE_AND_FINISH);
        }
    }

    /**
     * Runs on each show. It reloads the side, enables selection again, applies localized strings
     * when the locale changed since the last snapshot, and sets the rebuilt items on the adapter.
     */
    private void refreshConfig() {
        Configuration newConfig = new Configuration(context.getResources().getConfiguration());
        if (!newConfig.locale.equals(savedConfig.locale)) {
            mLocaleChanged = true;
        }
        savedConfig = newConfig;

        this.mPosition = FloatingPreferences.getFloatingPosition(this.context);

        this.itemsEnabled = true;
        if (mLocaleChanged) {
            refreshViews();
            mLocaleChanged = false;
        }
        itemAdapter.setItems(buildItems());
    }

    /**
     * Collapses without animation only when isCmdVisible is false, that is, when cmdLayout is not
     * collapsed.
     */
    private void collapseIfShown() {
        if (!isCmdVisible()) {
            collapse(false);
        }
    }

    public boolean isShowing() {
        return this.mIsShowing;
    }

    /**
     * from 1 shows the sub button with fade 1; from 2 applies the shrunken look at once and hides
     * the sub window; any other value plays 256, an expand without animation. It returns false
     * only when a window fails to attach.
     */
    public boolean show(int from, boolean fromHover){
        this.fromHover = fromHover;
        refreshConfig();
        applyPosition(FloatingPreferences.getFloatingLocation(this.context));

        minimizedButton.setVisibility(View.GONE);

        if (!this.mIsShowing) {
            // Both windows must attach; if either fails, both are detached so no half-shown
            // overlay remains.
            if (!mainFloatingButton.attach() || !subFloatingButton.attach()) {
                mainFloatingButton.detach();
                subFloatingButton.detach();
                this.mIsShowing = false;
                return false;
            } else {
                this.mIsShowing = true;
                if (this.listener != null) {
                    this.listener.onShow();
                }
            }
        }
        setSettingsGravity(this.mPosition);

        switch (from) {
            case 1:
                mainFloatingButton.setVisibility(View.GONE);
                mainFloatingButton.setFocusable(false);
                subFloatingButton.setVisibility(View.VISIBLE);

                subMinimizedButton.setVisibility(View.VISIBLE);
                miscLayout.setVisibility(View.GONE);
                animationController.queue(1);
                return true;
            case 2:
                mainFloatingButton.setVisibility(View.GONE);
                mainFloatingButton.setFocusable(false);
                subFloatingButton.setVisibility(View.VISIBLE);

                subMinimizedButton.setVisibility(View.VISIBLE);
                miscLayout.setVisibility(View.GONE);
                animationController.queue(2);

                hideFloatingButton(true);
                return true;
            default:
                animationController.queue(256);
        }
        return true;
    }

    /**
     * Acts only while cmdLayout is not collapsed. true plays 0x600 for an instant teardown and
     * swaps to the sub button with fade 1. false plays 0x300, the animated collapse chain.
     */
    public void collapse(boolean animate){
        if (!isCmdVisible()) {
            if (animate) {
                animationController.queue(0x600);
                mainFloatingButton.setVisibility(View.GONE);
                subFloatingButton.setVisibility(View.VISIBLE);
                subMinimizedButton.setVisibility(View.VISIBLE);
                this.animationController.queue(1);
            }else{
                this.animationController.queue(0x300);
            }
        }
    }

    /**
     * True when cmdLayout exists and reports itself collapsed; callers treat false as the circle
     * being open.
     */
    public boolean isCmdVisible() {
        return this.cmdLayout != null && this.cmdLayout.isCollapsed();
    }

    /**
     * Expands the circle with animation (512) without attaching windows, so callers must already
     * have shown the overlay. It always returns true.
     */
    public boolean showFromHover(int from, boolean fromHover){
        this.fromHover = fromHover;
        refreshConfig();
        setSettingsGravity(this.mPosition);

        this.animationController.queue(512);
        return true;
    }

    /**
     * The new names are cached as storedNames so buildItems sees no change, but marking dirty
     * still forces a rebuild on the next show.
     */
    @Override
    public void onItemChanged(ArrayList<String> names) {
        this.itemStore.setShortcuts(names);
        this.storedNames = names;
        markItemsDirty();
    }

    public void markItemsDirty() {
        this.itemsDirty = true;
    }

    public void hideFloatingButton(boolean hide){
        Log.v(TAG, "hideFloatingButton." + hide);

        if(hide){
            subFloatingButton.setVisibility(View.INVISIBLE);
        }else {
            subFloatingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * data holds relative x and y. A y outside 0 to 1 that is not -1 resets both values to -1
     * inside the caller's array. Null or short data uses the sub window's current relative
     * position. x picks an edge and y maps to pixels; the window is then moved.
     */
    private void applyPosition(float[] data) {

        Resources r = this.context.getResources();
        if(data != null && data.length > 1 ) {
            if (data[1] != -1.0f && (data[1] < 0 || data[1] > 1.0f)) {
                Log.d(TAG, "Invalid position : " + data[0] + "," + data[1]);
                data[0] = -1.0f;
                data[1] = -1.0f;
            }
        }else {
            data = subFloatingButton.getRelativePosition();
        }

        lastPosition = data;

        int size[] = subFloatingButton.getSize();
        int iconWidth = r.getDimensionPixelSize(R.dimen.item_icon_width);
        // shadow is the margin between window and icon on each side; it is subtracted so the icon,
        // not the window, lines up with the edges.
        int shadow = (size[0] - iconWidth) / 2;
        int buttonY = 0;
        int buttonX;
        int maxY = r.getDisplayMetrics().heightPixels;

        // The (-1, -1) marker centres the button vertically, adds the configured offset and uses
        // the mPosition side.
        if (data[0] == -1.0f && data[1] == -1.0f) {
            buttonX = (int) (mPosition == 1 ? getEdgeX(1) : getEdgeX(2)) - shadow;
            buttonY = (int) (maxY * 0.5f + 0.5) - size[1] / 2 + getMinimizedVerticalOffset(r);
        }else {
            float posY = data[1];

            float posX = data[0] < 0.5f ? getEdgeX(1) : getEdgeX(2);
            posX -= shadow;

            // 0 and 1 pin the icon flush to the top or bottom, and -1 for y alone centres it.
            // Example: maxY 1920, size 72, icon 56 give shadow 8; y 0.25 gives (int)480.5 - 36 =
            // 444, inside the clamp range of -8 to 1856.
            if (posY == 0.0f) {
                posY = -shadow;
            } else if (posY == 1.0f) {
                posY = (maxY - size[1] + shadow);
            } else if (posY == -1.0f) {
                posY = (int) (maxY * 0.5f + 0.5) - size[1] / 2 + getMinimizedVerticalOffset(r);
            } else {
                posY = (int) (maxY * posY + 0.5) - size[1] / 2;
            }

            posY = Math.min(maxY - iconWidth - shadow, Math.max(-shadow, posY));
            buttonY = (int) posY;
            buttonX = (int) posX;
        }

        subFloatingButton.moveTo(buttonX, buttonY);
    }

    /**
     * Draws the view into a new ARGB bitmap of its current size; createBitmap throws when either
     * size is 0.
     */
    private BitmapDrawable captureViewBitmap(View view){
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Hover enter plays fade-out 3, which also drops pending minor messages; hover exit queues
     * fade-in 1 after 30 ms. Touch gestures are handled only when they start while cmdLayout is
     * collapsed.
     */
    private void handleHoverTouch(MotionEvent event) {
        int action = event.getAction();

        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {

            animationController.queue(3);
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            animationController.sendAfter(1,30);

        }else if(action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts as a tap; isTouchActive records whether the circle was
            // collapsed when it began.
            isDragging = false;

            isTouchActive = this.cmdLayout.isCollapsed();
            if (!isTouchActive) {
                return;
            }

            animationController.removeNormalAnim();
            cmdHandler.removeCallbacks(showTrashBoxRunnable);
            // Restarts the hold timer, so the trash box appears only when the touch lasts 500 ms
            // without a release.
            cmdHandler.postDelayed(showTrashBoxRunnable, 500);
            if(this.cmdLayout.isCollapsed()) {
                if (this.cmdLayout.getVisibility() != View.GONE) {
                    this.cmdLayout.setVisibility(View.GONE);
                }
            }
            if(miscLayout != null) {
                if (miscLayout.getVisibility() != View.GONE) {
                    miscLayout.setVisibility(View.GONE);
                }
            }

            mTouchDownPoint.x = rawX;
            mTouchDownPoint.y = rawY;

            int[] pos = new int[2];
            subMinimizedButton.getLocationOnScreen(pos);

            // The offset keeps the grab point fixed under the finger; mButtonPoint therefore
            // equals the button's own screen position at touch-down.
            mButtonOffset.x = (pos[0] - rawX);
            mButtonOffset.y = (pos[1] - rawY);

            mButtonPoint.x = (rawX + mButtonOffset.x);
            mButtonPoint.y = (rawY + mButtonOffset.y);

            minimizedButton.setX(mButtonPoint.x);
            minimizedButton.setY(mButtonPoint.y);
            minimizedButton.setScaleX(1);
            minimizedButton.setScaleY(1);
            minimizedButton.setAlpha(ALPHA_OF_MINIMIZED_BUTTON);
            // The copy is placed but stays GONE until a drag starts. The main window is shown
            // without touch or focus, so events keep reaching the sub button.
            minimizedButton.setVisibility(View.GONE);
            mainFloatingButton.setVisibility(View.VISIBLE);

            mainFloatingButton.setFocusable(false);
            mainFloatingButton.setTouchable(false);

            touchTracker.reset();

        } else if(action == MotionEvent.ACTION_MOVE) {
            if (!isTouchActive){
                return;
            }

            // A drag starts only past the touch threshold; it then swaps the copy in for the sub
            // button.
            if (!isDragging) {
                int minimum = context.getResources().getDimensionPixelSize(R.dimen.minimized_button_touch_threshold);
                if (GeometryUtils.distance(mTouchDownPoint.x, mTouchDownPoint.y, rawX, rawY) > minimum) {
                    isDragging = true;

                    minimizedButton.setVisibility(View.VISIBLE);
                    mainFloatingButton.setVisibility(View.VISIBLE);

                    if (subMinimizedButton.getVisibility() == View.VISIBLE) {
                        subMinimizedButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
            if (isDragging) {

                mButtonPoint.x = rawX + mButtonOffset.x;
                mButtonPoint.y = rawY + mButtonOffset.y;

                Resources r = context.getResources();

                int screenHeight = r.getDisplayMetrics().heightPixels;
                // y is clamped so the copy stays fully on screen vertically; x is not clamped.
                int maxY = -minimizedButton.getHeight() + screenHeight;

                mButtonPoint.y = Math.max(mButtonPoint.y, 0);
                mButtonPoint.y = Math.min(mButtonPoint.y, maxY);

                minimizedButton.setX(mButtonPoint.x);
                minimizedButton.setY(mButtonPoint.y);

                // Each move updates the trash box with the copy's bounds and feeds the event to
                // the velocity tracker.
                trashBoxController.updateBounds(getButtonRect());

                touchTracker.addMovement(event);
            }
        }else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            if (!isTouchActive) {
                return;
            }
            cmdHandler.removeCallbacks(showTrashBoxRunnable);

            Rect rect = getButtonRect();

            // A drop on the shown trash box hides the copy, hands its snapshot to the trash box,
            // and passes a callback that detaches the overlay through dismiss(true).
            if(trashBoxController.isShown() && trashBoxController.contains(rect)) {
                minimizedButton.setVisibility(View.GONE);
                BitmapDrawable bitmap = captureViewBitmap(minimizedButton);
                trashBoxController.accept(bitmap, new Runnable() {
                    @Override
                    public void run() {
                        dismiss(true);
                    }
                });
                return;
            }

            trashBoxController.hide();

            // The release point picks the side: left of the screen's middle gives 1, otherwise 2.
            mPosition = rawX < context.getResources().getDisplayMetrics().widthPixels / 2 ? 1 : 2;

            // On a tap, showFromHover always returns true, so the fallback runs only when
            // cmdLayout is no longer collapsed.
            if(!isDragging) {
                if( !this.cmdLayout.isCollapsed()
                || !showFromHover(mPosition, false)) {
                    mainFloatingButton.setVisibility(View.GONE);
                    animationController.queue(1);
                }
            }else {
                // A fling vector from the tracker moves the copy with play(8); otherwise a plain
                // edge snap (6) runs.
                float data[] = new float[2];
                if(touchTracker.computeVelocity(data)){
                    animationController.play(8, data);
                }else{
                    animationController.queue(6);
                }

                if (subMinimizedButton.getVisibility() == View.VISIBLE) {
                    subMinimizedButton.setVisibility(View.INVISIBLE);
                }
            }
            touchTracker.recycle();
            return;
        }
    }

    /**
     * Bounds of the draggable copy in main-window coordinates, used for the trash box checks.
     */
    private Rect getButtonRect(){

        int left = (int)minimizedButton.getX();
        int top = (int)minimizedButton.getY();
        int right = minimizedButton.getWidth() + left;
        int bottom = minimizedButton.getHeight() + top;

        return new Rect(left, top, right, bottom);
    }

    /**
     * Places the copy's top-left at the sub window position plus shadow, so it covers the sub
     * window's icon.
     */
    private void moveButtonToSub() {

        int[] fbPoint = subFloatingButton.getPosition();
        int size[] = subFloatingButton.getSize();
        int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.item_icon_width);
        int shadow = (size[0] - iconWidth) / 2;

        int x = fbPoint[0] + shadow;
        int y = fbPoint[1] + shadow;

        minimizedButton.setX(x);
        minimizedButton.setY(y);
    }

    /**
     * Inverse of moveButtonToSub: it subtracts shadow, clamps x between the two edge positions and
     * y to the screen height, then moves the sub window there.
     */
    private void snapButtonToMain() {

        int size[] = subFloatingButton.getSize();
        int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.item_icon_width);
        int shadow = (size[0] - iconWidth) / 2;

        int x = (int)minimizedButton.getX() - shadow;
        int y = (int)minimizedButton.getY() - shadow;

        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        x = Math.max((int)getEdgeX(1) - shadow, x);
        x = Math.min((int)getEdgeX(2) - shadow, x);

        y = Math.max(-shadow, y);
        y = Math.min(screenHeight - iconWidth - shadow, y);

        subFloatingButton.moveTo(x ,y);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.context);

        this.mainLayout = (FrameLayout) inflater.inflate(R.layout.main_layout, null);
        this.miscLayout = this.mainLayout.findViewById(R.id.misc_layout);
        this.trashBoxLayout = this.mainLayout.findViewById(R.id.trashbox_layout);
        this.minimizedButton = this.mainLayout.findViewById(R.id.main_minimized_btn);
        this.settingsButton = this.mainLayout.findViewById(R.id.settings_btn);

        this.subLayout = (FrameLayout) inflater.inflate(R.layout.sub_layout, null);
        this.subMinimizedButton = this.subLayout.findViewById(R.id.sub_minimized_btn);

        this.settingsButton.setOnClickListener(this);
        this.mainLayout.setOnTouchListener(this);
        this.mainLayout.setOnKeyListener(this);
        this.subMinimizedButton.setOnTouchListener(this);
        this.subMinimizedButton.setOnHoverListener(this);

        this.cmdLayout = new CircleCmdLayout(this.context, this.minimizedButton);
        this.cmdLayout.setId(R.id.cmd_layout);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inserted at child index 2, so the circle sits above the first two children of
        // main_layout and below later ones; the placeholder is appended last.
        this.mainLayout.addView(this.cmdLayout, 2, flp);

        this.placeholderView = new View(this.context);
        this.mainLayout.addView(this.placeholderView);
    }

    /**
     * Re-reads localized content descriptions and forces the item list to rebuild, so labels
     * follow a new locale.
     */
    private void refreshViews() {
        Log.v(TAG, "refreshViews");
        markItemsDirty();
        if (this.settingsButton != null) {
            this.settingsButton.setContentDescription(this.context.getText(R.string.button_settings));
        }
        if (this.subMinimizedButton != null) {
            this.subMinimizedButton.setContentDescription(this.context.getText(R.string.app_name));
        }
    }

    /**
     * A locale change is recorded for refreshConfig; when cmdLayout is collapsed, the sub button's
     * description is also updated at once. Only an orientation change without a locale change
     * moves the button.
     */
    public void onConfigChanged(Configuration newConfig) {
        if (!newConfig.locale.equals(this.savedConfig.locale)) {
            this.savedConfig.locale = newConfig.locale;
            this.mLocaleChanged = true;
            if (isCmdVisible() && this.subMinimizedButton != null) {
                this.subMinimizedButton.setContentDescription(this.context.getText(R.string.app_name));
                return;
            }
        } else if (newConfig.orientation != this.savedConfig.orientation) {
            this.savedConfig.orientation = newConfig.orientation;

            float storedLocation[] = FloatingPreferences.getFloatingLocation(context);

            float scaledPosition[] = null;
            // With no stored location, the current relative x is kept and y becomes -1, so the
            // button is centred again vertically. Otherwise null makes applyPosition reuse the sub
            // window's current relative position.
            if(storedLocation[0] == -1.0f
            && storedLocation[1] == -1.0f) {
                scaledPosition = subFloatingButton.getRelativePosition();
                scaledPosition[1] = -1.0f;
            }

            applyPosition(scaledPosition);

            // While the circle is open, the copy and the circle's centre follow the moved sub
            // window, and the settings button moves to the current side.
            if (isShowing() && !isCmdVisible()) {
                moveButtonToSub();

                this.cmdLayout.setCenter(minimizedButton.getX(), minimizedButton.getY());

                setSettingsGravity(this.mPosition);
            }
        }
    }

    /**
     * Back and Home collapse on release. Volume keys collapse on press but return false, so the
     * volume change still goes through. Every other key returns true and is consumed.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = true;
        int action = event.getAction();
        Log.v(TAG, "onKey " + keyCode + "." + action);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                if (action == KeyEvent.ACTION_UP) {
                    collapseIfShown();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    collapse(false);
                }
                handled = false;
            default:
        }
        return handled;
    }

    /**
     * onShow runs after both windows attach in show; onDismiss runs after dismiss(true) detaches
     * them.
     */
    public interface CmdListener {
        void onDismiss();

        void onShow();
    }
}
