package com.norvevio.quickcontact.view.cmd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.norvevio.quickcontact.view.animation.RectEvaluators;
import com.norvevio.quickcontact.view.widget.TrashBoxLayout;

/**
 * Shows the trash box while the floating button or a contact is dragged, follows the dragged
 * rectangle (all in the main layer's coordinates) and takes a dropped image into the box. The
 * placeholder is a full-size view on top of the main layer whose overlay draws that image.
 */
public class TrashBoxController {

    private final TrashBoxLayout layout;
    private final View placeholder;
    private final Rect dragBounds = new Rect();
    private boolean shown = false;

    public TrashBoxController(TrashBoxLayout layout, View placeholder) {
        this.layout = layout;
        this.placeholder = placeholder;
        layout.setVisibility(View.GONE);
    }

    public void show() {
        shown = true;
        layout.setHighlighted(false);
        layout.setAlpha(0.0f);
        layout.setVisibility(View.VISIBLE);
        layout.animate().alpha(1.0f).setDuration(200);
    }

    public void hide() {
        shown = false;
        layout.animate().cancel();
        layout.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * True when the centre of r lies within one box width of the box's centre.
     */
    public boolean contains(Rect r) {
        Rect box = layout.getBoxRect();
        return Math.hypot(r.centerX() - box.centerX(), r.centerY() - box.centerY()) < box.width();
    }

    /**
     * Follows the dragged rectangle and highlights the box while it is over it.
     */
    public void updateBounds(Rect r) {
        dragBounds.set(r);
        layout.setHighlighted(contains(r));
    }

    /**
     * Shrinks the image from the last dragged rectangle into the box, hides the box, then runs
     * the callback (may be null).
     */
    public void accept(final Drawable image, final Runnable callback) {
        Rect box = layout.getBoxRect();
        Rect to = new Rect(box.centerX(), box.centerY(), box.centerX(), box.centerY());
        image.setBounds(dragBounds);
        placeholder.getOverlay().add(image);

        ValueAnimator animator = ValueAnimator.ofObject(RectEvaluators.rectEvaluator, new Rect(dragBounds), to);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                image.setBounds((Rect) animation.getAnimatedValue());
                placeholder.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                placeholder.getOverlay().remove(image);
                hide();
                if (callback != null) {
                    callback.run();
                }
            }
        });
        animator.start();
    }

    public void reject() {
        hide();
    }
}
