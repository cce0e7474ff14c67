/*
 * Wraps one content view in a WindowManager overlay and keeps all of its window state in one
 * LayoutParams. Every setter edits those params and pushes them to the window only while it is
 * attached, so changes made before attach() take effect when the view is added. The focus and
 * touch flags are worked out together from the requested states and the content's visibility.
 * Position lives in params.x and params.y, and getRelativePosition turns it into screen fractions
 * for the window's centre.
 */
package com.norvevio.quickcontact.view.cmd;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * An overlay window around one content view. Kind 1 is the full-screen main layer, kind 2 the
 * small floating button placed at screen coordinates. The touchable and focusable states only
 * apply while the content is visible, so a hidden layer never takes touches or keys.
 */
public class FloatingWindow {

    private static final String TAG = "FloatingWindow";

    private final Context context;
    private final View content;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;

    private boolean attached = false;
    private boolean positioned = false;
    private boolean touchable = true;
    private boolean focusable = false;

    public FloatingWindow(Context context, View content, WindowManager windowManager, int kind) {
        this.context = context;
        this.content = content;
        this.windowManager = windowManager;

        // Overlay windows need TYPE_APPLICATION_OVERLAY from O on; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Any kind other than 1 gets a wrap-content window, sized by its content.
        int size = kind == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params.x and params.y plain offsets from the screen's top-left
        // corner, which moveTo and getRelativePosition rely on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Sets the starting flags: not focusable, and touchable only if the content is already
        // visible.
        updateFlags();
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        update();
    }

    /**
     * Adds the window; false when the window manager refuses it (no overlay permission).
     */
    public boolean attach() {
        if (attached) {
            return true;
        }
        try {
            windowManager.addView(content, params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to add window." + e);
            return false;
        }
        attached = true;
        return true;
    }

    public void detach() {
        if (!attached) {
            return;
        }
        attached = false;
        // removeViewImmediate takes the view off at once, so a following attach can add it again.
        windowManager.removeViewImmediate(content);
    }

    public void setVisibility(int visibility) {
        content.setVisibility(visibility);
        // The flags depend on visibility, so hiding the content also makes the window ignore
        // touches and keys.
        updateFlags();
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        updateFlags();
        if (focusable) {
            content.requestFocus();
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
        updateFlags();
    }

    public void moveTo(int x, int y) {
        params.x = x;
        params.y = y;
        positioned = true;
        update();
    }

    public int[] getPosition() {
        return new int[]{params.x, params.y};
    }

    /**
     * The content's size; measured when it has not been laid out yet.
     */
    public int[] getSize() {
        if (content.getWidth() > 0 && content.getHeight() > 0) {
            return new int[]{content.getWidth(), content.getHeight()};
        }
        // Unspecified specs let the content take its natural size, so a window that has not been
        // laid out yet still reports one.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new int[]{content.getMeasuredWidth(), content.getMeasuredHeight()};
    }

    /**
     * The window's centre as fractions of the screen, -1 for both before it was placed.
     */
    public float[] getRelativePosition() {
        if (!positioned) {
            return new float[]{-1.0f, -1.0f};
        }
        int[] size = getSize();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Centre over screen size, with integer halves: x 100 and width 200 on a 1080-pixel-wide
        // screen give (100 + 100) / 1080, about 0.185.
        return new float[]{(params.x + size[0] / 2) / (float) dm.widthPixels,
                (params.y + size[1] / 2) / (float) dm.heightPixels};
    }

    private void updateFlags() {
        boolean visible = content.getVisibility() == View.VISIBLE;
        // Both flags are cleared and then set again from the current states, so neither lingers
        // once its cause is gone.
        params.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (!visible || !focusable) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (!visible || !touchable) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        update();
    }

    private void update() {
        // Before attach the params are only stored; addView applies them later.
        if (attached) {
            windowManager.updateViewLayout(content, params);
        }
    }
}
