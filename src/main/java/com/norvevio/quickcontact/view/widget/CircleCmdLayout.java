/*
 * Shows a centre view's shortcut contacts as buttons that fan out from it, in a line for fewer
 * than seven items and on a rotatable circle for seven or more. Child 0 is a shadow view that
 * draws highlight circles, and child i+1 holds adapter item i. expand() rebuilds the items and
 * requests layout; onLayout then posts expandEndAction, which plays the expand animations, and
 * collapse() animates the items away. Touches move through idle, drag and rotate states. A long
 * press on a pinned item starts a drag that either swaps items or drops one into the trash box,
 * and each change is committed to the adapter and reported to the listener.
 */
package com.norvevio.quickcontact.view.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.settings2.ShortcutPreferences;
import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.util.GeometryUtils;
import com.norvevio.quickcontact.view.animation.Interpolators;
import com.norvevio.quickcontact.view.cmd.TrashBoxController;
import com.norvevio.quickcontact.view.widget.ripple.ShadowEffect;
import com.norvevio.quickcontact.view.widget.ripple.ShadowView;
import com.norvevio.quickcontact.view.widget.layout.CircleLayoutStrategy;
import com.norvevio.quickcontact.view.widget.layout.LayoutStrategy;
import com.norvevio.quickcontact.view.widget.layout.LinearLayoutStrategy;

import java.util.ArrayList;

public class CircleCmdLayout extends FrameLayout {

    /**
     * These fields name the interpolator roles used by expand and collapse. anticipate and
     * accelerate both resolve to easeOut, so editing one field only changes the animations that
     * read that field.
     */
    private static final Interpolator decelerateInterpolator = Interpolators.easeOutQuint;
    private static final Interpolator anticipateInterpolator = Interpolators.easeOut;
    private static final Interpolator accelerateInterpolator = Interpolators.easeOut;

    /**
     * Called with adapter.getIdStrings() after each swap or removal is committed to the adapter,
     * so the list is already in the new order.
     */
    public interface OnItemChangedListener {
        void onItemChanged(ArrayList<String> paths);
    }

    /**
     * End action of a swap animation. The adapter is changed only once the views have slid into
     * place. pressedIndex is moved to the dragged item's new slot so later drag moves compare
     * against it. The views are rebuilt unless the layout was collapsed in the meantime. One
     * instance is reused, so setRange must be called before each start.
     */
    private class SwapItemTask implements Runnable {

        private int fromIndex = 0;
        private int toIndex = 0;

        public void setRange(final int from, final int to) {
            fromIndex = from;
            toIndex = to;
        }

        @Override
        public void run() {
            adapter.moveItem(fromIndex, toIndex);
            pressedIndex = toIndex;
            notifyItemChanged();

            // rebuildItems recreates the item views at their final layout positions, which
            // discards the translations the move animation left behind. When collapsed this step
            // is skipped because expand() rebuilds from the adapter anyway.
            if (!isCollapsed()) {
                rebuildItems();
                requestLayout();
            }
        }
    }

    /**
     * End action of the close-up animation after an item is dropped in the trash box. It removes
     * the item from the adapter, clears pressedIndex because the dragged item no longer exists,
     * and rebuilds the views if the layout is still expanded.
     */
    private class RemoveItemTask implements Runnable {

        private int position = 0;

        public void setPosition(final int pos) {
            position = pos;
        }

        @Override
        public void run() {
            adapter.removeItem(position);
            pressedIndex = -1;
            notifyItemChanged();

            if (!isCollapsed()) {
                rebuildItems();
                requestLayout();
            }
        }
    }

    /**
     * state is the requested layout state. pendingState is Expanded from expand() until
     * expandEndAction has played its first step, and cancelAnimations resets it to None. direction
     * 1 places items from the left edge with LTR layout; any other value mirrors them from the
     * right edge.
     */
    private State state = State.Collapsed;
    private CmdAdapter adapter = null;
    private LayoutStrategy layoutStrategy;
    private int direction = 2;
    private Context context;
    private State pendingState = State.None;

    /**
     * fromTouch selects the two-step expand in which the centre view first glides to the first
     * item's button. rotateOnExpand makes a large circle open at -15 degrees and turn by 15 once
     * the circle effect ends.
     */
    private boolean fromTouch = false;
    private boolean rotateOnExpand = false;

    /**
     * specialView is the item view whose contact has type 1, found in rebuildItems. It gets
     * icon-width compensation on expand and a fade-in of its button background.
     */
    private View specialView = null;
    private View centerView = null;
    private RotationController rotation = null;
    private TrashBoxController trashBox = null;

    /**
     * True while the centre view is gliding toward the first item in a touch-started expand. A
     * collapse to origin during that glide starts from the centre view's current position.
     * centerX/centerY are the glide's start point and the point the centre view collapses back to.
     */
    private boolean expanding = false;
    private float centerX = 0;
    private float centerY = 0;

    private ShadowView shadowView = null;
    private OnItemChangedListener itemChangedListener = null;
    private OnClickListener backgroundClickListener = null;

    /**
     * The most recent expand or collapse AnimatorSet, kept so cancelAnimations can stop it.
     */
    private Animator runningAnimator = null;

    /**
     * touchState is 0 when idle or pressed, 1 while dragging an item and 2 while rotating the
     * circle; every up or cancel resets it to 0. lastTouchX/Y hold the position of the latest
     * event of any kind, which beginDrag reads when the long-press timer fires.
     */
    private int touchState = 0;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private int touchSlop = 0;
    /**
     * downIndex is the item index under the finger at down, whether pinned or not. pressedIndex
     * and pressedView are set only for pinned items, because only those can be dragged.
     */
    private int downIndex = -1;
    private View pressedView = null;
    private int pressedIndex = -1;
    /**
     * dragBounds is the pressed button's rect in this layout at press time, and dragOffset is the
     * finger's movement since the drag started. Together they give both the drag shadow position
     * and the hit-test rectangle.
     */
    private Point dragOffset = new Point();
    private Rect dragBounds = new Rect();
    private Drawable dragImage = null;
    private SwapItemTask swapTask = new SwapItemTask();
    private RemoveItemTask removeTask = new RemoveItemTask();
    /**
     * moveAnimator is shared by swaps and removals, so a new move replaces the previous batch of
     * offsets and end action.
     */
    private ItemMoveAnimator moveAnimator = new ItemMoveAnimator();
    /**
     * Orientation captured at expand. A different value seen later triggers a relayout of the
     * items.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private Point downPoint = new Point();
    /**
     * dragDelta is the offset from the finger to the point on the circle at the same angle. It is
     * added to both points of each rotation step and recomputed every fifth move. moveCount counts
     * rotation moves for that refresh, and lastPoint is the previous rotation point.
     */
    private Point dragDelta = new Point();
    private int moveCount = 0;
    private Point lastPoint = new Point();
    private ObjectAnimator rotateAnimator = null;

    /**
     * center is the view that is moved between the stored centre point and the first item's
     * button, both during a touch-started expand and during a collapse to origin.
     */
    public CircleCmdLayout(Context context, View center) {
        super(context);
        this.context = context;
        centerView = center;
        rotation = new RotationController();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init();
    }

    /**
     * Returns the signed degrees between p1 and p2 as seen from the circle's centre and applies
     * them through rotateBy; linear layouts return 0. atan2 jumps by 2*PI across one axis, so when
     * the points lie on sides 2 and 3, as GeometryUtils.isOnSide reports, the difference is taken
     * through PI instead of r2 - r1. The factor 57.2957... converts radians to degrees.
     */
    private float computeRotation(Point p1, Point p2) {
        if (!(layoutStrategy instanceof CircleLayoutStrategy)) {
            return 0;
        }

        CircleLayoutStrategy strategy = (CircleLayoutStrategy)layoutStrategy;
        Point center = strategy.getCenterPoint(direction);
        double r1 = Math.atan2(p1.y - center.y, p1.x - center.x);
        double r2 = Math.atan2(p2.y - center.y, p2.x - center.x);
        float dr;

        if (GeometryUtils.isOnSide(2, p1, center) &&
                GeometryUtils.isOnSide(3, p2, center)) {
            // -(PI + r1) - (PI - r2)
            dr = (float)((-(r1 + 3.141592502593994) - (3.141592502593994 - r2)) * 57.29578399658203);
        } else if (GeometryUtils.isOnSide(3, p1, center) &&
                GeometryUtils.isOnSide(2, p2, center)) {
            dr = (float)(((3.141592502593994 - r1) + (3.141592502593994 + r2)) * 57.29578399658203);
        } else {
            // Plain case: for example, r1 = 0.1 and r2 = 0.2 radians give about 5.73 degrees.
            dr = (float)((r2 - r1) * 57.29578399658203);
        }

        rotateBy(dr);
        return dr;
    }

    /**
     * Returns the first item index whose button, shrunk by a quarter of its size on each side,
     * overlaps bounds, or -1 if none does. For example, a 100x100 button at (0,0) is tested as
     * (25,25)-(75,75), so the shadow must reach the button's central half. idx advances even for
     * skipped children, which keeps it equal to the adapter index.
     */
    private int findHitItem(int except, Rect bounds) {
        int count = getChildCount();
        int idx = -1;

        for (int pos = 1; pos < count; ++pos) {
            ++idx;

            View v = getChildAt(pos).findViewById(R.id.item_btn);
            if (v == null) {
                continue;
            }

            Rect r = getViewRect(v);
            r.inset(r.width() / 4, r.height() / 4);
            if (r.intersect(bounds)) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Sums getX/getY up the parent chain until it reaches this layout. The result is v's rect in
     * this layout's coordinates, translations included. A null view yields an empty rect.
     */
    private Rect getViewRect(View v) {
        Rect r = new Rect();
        if (v == null) {
            return r;
        }

        ViewParent p = v.getParent();
        int x = (int)(v.getX());
        int y = (int)(v.getY());
        while (p instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup)p;
            if (equals(vg)) {
                break;
            }

            x = (int)(x + vg.getX());
            y = (int)(y + vg.getY());
            p = vg.getParent();
        }

        r.set(x, y, x + v.getWidth(), y + v.getHeight());
        return r;
    }

    /**
     * Builds the translation that moves item from to where slot to sits in a layout of itemCount
     * items. removeItem calls it with one item fewer, so the surviving items slide into the shrunk
     * layout. It returns null for out-of-range indices or a missing strategy, and addOffset
     * ignores null.
     */
    private ItemOffset prepareMoveOffset(int from, int to, int itemCount) {
        int count = getChildCount();
        if (from + 1 >= count || to >= itemCount) {
            Log.e("CircleCmdLayout", "Can not move item : " + from + " to " + to);
            return null;
        }

        // When a circle of seven loses one item, the survivors belong in a linear layout. The
        // strategy is therefore replaced before positions are read, and the new strategy is kept
        // for later calls.
        if (itemCount == 6 && (layoutStrategy instanceof CircleLayoutStrategy)) {
            layoutStrategy = createLayoutStrategy(itemCount);
        }

        LayoutStrategy ls = layoutStrategy;
        if (ls == null) {
            Log.e("CircleCmdLayout", "Can not swap item : Not available loc");
            return null;
        }

        Point position = ls.getPosition(itemCount, to);
        ItemOffset offset;
        View view = getChildAt(from + 1);
        int x = (int)view.getX();
        int y = (int)view.getY();

        if (direction == 1) {
            offset = new ItemOffset(view, position.x - x, position.y - y);
        } else {
            Resources res = getResources();
            int w = res.getDisplayMetrics().widthPixels;
            int iw = view.getWidth();

            position.x = w - position.x - iw;
            offset = new ItemOffset(view, position.x - x, position.y - y);
        }

        // A hidden special item is made visible with its button background transparent, then fades
        // in 150 ms after the others start moving.
        if (view.equals(specialView) && view.getVisibility() != VISIBLE) {
            specialView.setVisibility(VISIBLE);
            View icon = specialView.findViewById(R.id.item_btn_bg);
            if (icon != null) {
                icon.setAlpha(0.0f);
            }
            view.animate().alpha(1.0f).setDuration(250).setStartDelay(150).
                    withLayer().start();
        }

        return offset;
    }

    /**
     * Passes deg to the rotation controller, using scrollBackBy for mirrored layouts. Item
     * positions are reapplied only when the controller reports a change.
     */
    private void rotateBy(float deg) {
        boolean changed;
        if (direction == 1) {
            changed = rotation.scrollBy(deg);
        } else {
            changed = rotation.scrollBackBy(deg);
        }

        if (changed) {
            layoutItems(layoutStrategy);
            requestLayout();
        }
    }

    /**
     * Animates the angle from its current value to the snapped target through setRevolvingItem. It
     * does nothing while an earlier rotation animation is running or when the target equals the
     * current angle. rotateAnimator is kept so touch-down can cancel it and drag handling can wait
     * for it.
     */
    private void animateRotation(float deg, int duration) {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            return;
        }

        float angle = rotation.getAngle();
        float dr;
        if (direction == 1) {
            dr = rotation.snapForward(deg);
        } else {
            dr = rotation.snapBackward(deg);
        }

        if (angle == dr) {
            return;
        }

        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "revolvingItem",
                angle, dr);
        anim.setDuration(duration);
        anim.setInterpolator(Interpolators.easeOut);
        anim.start();
        rotateAnimator = anim;
    }

    /**
     * Slides the dragged item from slot from to slot to, and shifts each item in between one slot
     * toward from. For example, from 2 to 5 moves 2 to 5, then 3 to 2, 4 to 3 and 5 to 4. swapTask
     * changes the adapter only when the animation ends or is cancelled.
     */
    private void swapItems(int from, int to) {
        int childCount = getChildCount();
        if (from + 1 >= childCount || to + 1 >= childCount) {
            Log.e("CircleCmdLayout", "Can not swap item : Wrong idx");
            return;
        }

        int count = Math.abs(to - from);
        boolean backward = (to < from);
        int start, end;

        moveAnimator.clearOffsets();
        moveAnimator.addOffset(createSwapOffset(from, to));

        for (int i = 0; i < count; ++i) {
            if (backward) {
                start = from - (i + 1);
                end = from - i;
            } else {
                start = from + (i + 1);
                end = from + i;
            }

            moveAnimator.addOffset(createSwapOffset(start, end));
        }

        swapTask.setRange(from, to);
        moveAnimator.setEndAction(swapTask).start();
    }

    /**
     * Called from dispatchDraw after the children are drawn. The captured button therefore floats
     * above them at its press rect shifted by the finger movement.
     */
    private void drawDragShadow(Canvas canvas) {
        if (touchState != 1 || dragImage == null) {
            return;
        }

        Rect r = new Rect(dragBounds);
        r.offset(dragOffset.x, dragOffset.y);
        dragImage.setBounds(r);
        dragImage.draw(canvas);
    }

    /**
     * Uses the same parent-chain sum as getViewRect and writes the top-left corner into loc. A
     * null view leaves loc untouched, so callers keep the zeros they passed in.
     */
    private void getLocationInRoot(View view, int[] loc) {
        if (view == null) {
            return;
        }

        ViewParent p = view.getParent();
        int x = (int)(view.getX());
        int y = (int)(view.getY());
        while (p instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup)p;
            if (equals(vg)) {
                break;
            }

            x = (int)(x + vg.getX());
            y = (int)(y + vg.getY());
            p = vg.getParent();
        }

        loc[0] = x;
        loc[1] = y;
    }

    /**
     * Places each item through layout margins taken from the strategy, so callers must call
     * requestLayout afterwards for the new margins to apply. Translations are cleared first so
     * leftover move or expand offsets do not add up. A null strategy is replaced by one created
     * for the current item count.
     */
    private void layoutItems(LayoutStrategy ls) {
        int count = getChildCount();
        int itemCount = count - 1;
        if (ls == null) {
            ls = createLayoutStrategy(itemCount);
        }

        layoutStrategy = ls;
        for (int cur = 1; cur < count; ++cur) {
            int i = cur - 1;
            View item = getChildAt(cur);
            item.setTranslationX(0);
            item.setTranslationY(0);

            ViewGroup.LayoutParams lpc = item.getLayoutParams();
            if (lpc instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)lpc;
                // ip.scale drives the label's alpha and ip.alpha drives the button container's
                // alpha, which is how the dimmed items of a large circle fade.
                LayoutStrategy.ItemPlacement ip = ls.getPositionInfo(itemCount, i);
                Point p = ip.position;
                float textAlpha = ip.scale;
                float btnAlpha = ip.alpha;

                View text, layout;
                if (direction == 1) {
                    item.setLayoutDirection(LAYOUT_DIRECTION_LTR);
                    lp.leftMargin = p.x;
                    lp.rightMargin = 0;
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    text = item.findViewById(R.id.item_text);
                    if (text instanceof TextView) {
                        ((TextView)text).setGravity(Gravity.LEFT);
                        if (text.getAlpha() != textAlpha) {
                            text.setAlpha(textAlpha);
                        }
                    }
                    layout = item.findViewById(R.id.item_btn_container);
                    if (layout != null) {
                        View btn = layout.findViewById(R.id.item_btn);
                        // The pressed button's container keeps its alpha, so the full opacity set
                        // by highlightRemove survives a rotation during the drag.
                        if (layout.getAlpha() != btnAlpha && btn != pressedView) {
                            layout.setAlpha(btnAlpha);
                        }
                    }
                } else {
                    item.setLayoutDirection(LAYOUT_DIRECTION_RTL);
                    lp.leftMargin = 0;
                    lp.rightMargin = p.x;
                    lp.gravity = Gravity.RIGHT | Gravity.TOP;
                    text = item.findViewById(R.id.item_text);
                    if (text instanceof TextView) {
                        ((TextView)text).setGravity(Gravity.RIGHT);
                        if (text.getAlpha() != textAlpha) {
                            text.setAlpha(textAlpha);
                        }
                    }
                    layout = item.findViewById(R.id.item_btn_container);
                    if (layout != null) {
                        View btn = layout.findViewById(R.id.item_btn);
                        if (layout.getAlpha() != btnAlpha && btn != pressedView) {
                            layout.setAlpha(btnAlpha);
                        }
                    }
                }

                // Only the horizontal placement is mirrored; the top margin is the same in both
                // directions.
                lp.topMargin = p.y;
            }
        }
    }

    /**
     * type BEGIN, used only when fromTouch is set, just glides the centre view to the first item's
     * button and lets expandEndAction call back later with NORMAL. Otherwise the centre view is
     * hidden, the first item is shown, and every other item flies out from the first button with
     * staggered moves and fades while the circle effect grows. Returns false only when there are
     * no items.
     */
    private boolean playExpandAnimation(final int type) {
        final int count = getChildCount();
        final ArrayList<Animator> anims = new ArrayList<>();

        if (count < 2) {
            // nothing to expand
            Log.d("CircleCmdLayout", "Failed to play expanding animation.");
            return false;
        }

        if (type == BEGIN && fromTouch) {
            int[] pos = new int[2];
            getLocationInRoot(getChildAt(1).findViewById(R.id.item_btn), pos);
            // The child offset is shifted by this layout's own position so it can be compared with
            // centerX/centerY, which come from the centre view's getX/getY.
            pos[0] = (int)(getX() + pos[0]);
            pos[1] = (int)(getY() + pos[1]);

            if (centerView.getVisibility() != VISIBLE) {
                centerView.setVisibility(VISIBLE);
            }

            int fr = GeometryUtils.distance((int)centerX, (int)centerY,
                    pos[0], pos[1]);
            int sr = GeometryUtils.distance(0, 0,
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels) / 2;
            // The glide lasts 100 ms plus up to 120 ms in proportion to the distance over half the
            // screen diagonal. For example, a 1000 px diagonal (sr 500) and fr 250 give 160 ms.
            long duration = 100;
            if (sr > 0 && fr > 0) {
                duration += Math.min(120, (long)(120 * ((float)fr / sr)));
            }

            centerView.animate().cancel();
            centerView.animate().x(pos[0])
                    .y(pos[1]).setDuration(duration).setInterpolator(null).
                    withEndAction(expandEndAction).start();
            expanding = true;
            return true;
        }

        if (centerView.getVisibility() != GONE) {
            centerView.setVisibility(GONE);
        }

        View item = getChildAt(1);
        item.setVisibility(VISIBLE);
        if (!fromTouch) {
            item.setAlpha(0);
            PropertyValuesHolder xs = PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1.0f);
            PropertyValuesHolder ys = PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1.0f);
            PropertyValuesHolder as = PropertyValuesHolder.ofFloat("alpha", 0, 1.0f);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(item, xs, ys, as);
            anim.setDuration(300);
            anims.add(anim);
        } else {
            item.setScaleX(1.0f);
            item.setScaleY(1.0f);
            item.setAlpha(1.0f);
        }

        // Every item starts its move from this point, the first item's button, so the items appear
        // to come out of it.
        int[] pos = new int[2];
        View btn = item.findViewById(R.id.item_btn);
        if (btn != null) {
            getLocationInRoot(btn, pos);
        }

        // The shadow circles are rebuilt for this run, and setCircleEffect later positions them in
        // order.
        shadowView.reset();

        int spi = -1;
        // At most ten items after the first are animated. actualIdx is the adapter index of child
        // i.
        for (int i = 2; i < count && i < 12; ++i) {
            int actualIdx = i - 1;
            View c = getChildAt(i);
            View cb = c.findViewById(R.id.item_btn);
            View cbg = c.findViewById(R.id.item_btn_bg);
            View ivp = c.findViewById(R.id.item_btn_container);
            if (cb == null || ivp == null || cbg == null) {
                continue;
            }

            // spi is the first item whose button container is fully opaque, meaning not dimmed.
            // That item and up to maxItems items after it get a shadow circle, and the others have
            // their button background hidden. Because actualIdx starts at 1, spi never becomes 0;
            // it stays -1 when no container is opaque, and then nothing is highlighted.
            if (spi < 0 && ivp.getAlpha() >= 1) {
                spi = actualIdx;
            }

            int maxItems = rotateOnExpand ? 5 : 6;
            boolean willHighlight = spi <= 0 ? false :
                    (actualIdx >= spi && actualIdx < maxItems + spi);

            int[] cp = new int[2];
            getLocationInRoot(cb, cp);

            float moveX = pos[0] - cp[0];
            float moveY = pos[1] - cp[1];
            if (c.equals(specialView)) {
                int w = context.getResources().getDimensionPixelSize(
                        R.dimen.item_icon_width);
                // The special item's button is wider than a regular icon, so its start offset is
                // moved by half the width difference on both axes.
                int diff = (cb.getWidth() - w) / 2;
                if (diff > 0) {
                    moveX -= diff;
                    moveY -= diff;
                }
            }

            PropertyValuesHolder x = PropertyValuesHolder.ofFloat("translationX",
                    moveX, 0);
            PropertyValuesHolder y = PropertyValuesHolder.ofFloat("translationY",
                    moveY, 0);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(c, x, y);
            anim.setDuration(500);
            anim.setInterpolator(decelerateInterpolator);
            // Each item starts 30 ms after the previous one. Without a touch, all items wait a
            // further 200 ms while the first item's 300 ms pop-in plays.
            anim.setStartDelay((fromTouch ? 0 : 200) + (i - 2) * 30L);
            anim.addListener(expandListener);
            anims.add(anim);

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(c, "alpha", 0.0f, 1.0f);
            alphaAnim.setDuration(200);
            alphaAnim.setStartDelay((fromTouch ? 150 : 350) + (i - 2) * 30L);
            anims.add(alphaAnim);

            if (willHighlight) {
                shadowView.addCircle(new ShadowEffect());
            } else {
                cbg.setVisibility(View.GONE);
            }
        }

        // Drives setCircleEffect from 0 to 100 alongside the moves. Its listener shows the shadow
        // view at the start and hides it at the end.
        ObjectAnimator circleAnim = ObjectAnimator.ofInt(this, "circleEffect", 0, 100);
        circleAnim.setDuration(550);
        circleAnim.setStartDelay(fromTouch ? 0 : 200);
        circleAnim.addListener(circleEffectListener);
        anims.add(circleAnim);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        set.start();
        runningAnimator = set;
        return true;
    }

    /**
     * Resets the per-gesture state, stops any rotation animation, and finds the item under the
     * finger. Only a pinned item is recorded as pressed and gets the long-press timer that starts
     * a drag. Returns true, which keeps the event from children, when a circle of more than seven
     * items is touched on a dimmed item outside the selected-to-opposite range; index 0 is exempt.
     */
    private boolean onTouchDown(MotionEvent e) {
        int x = (int)e.getX();
        int y = (int)e.getY();
        downPoint.set(x, y);
        lastPoint.set(x, y);
        dragDelta.set(0, 0);
        moveCount = 0;

        // adjust drag delta.
        if (layoutStrategy instanceof CircleLayoutStrategy) {
            CircleLayoutStrategy cs = (CircleLayoutStrategy)layoutStrategy;
            double angle = cs.angleOf(x, y, direction);
            Point itemPos = cs.positionOnCircle(angle, direction);
            dragDelta.set(itemPos.x - x, itemPos.y - y);
            rotation.resetVelocity();

            if (rotateAnimator != null && rotateAnimator.isRunning()) {
                rotateAnimator.cancel();
                rotateAnimator = null;
            }
        }

        downIndex = -1;
        pressedIndex = -1;
        pressedView = null;
        dragBounds.setEmpty();
        dragOffset.set(0, 0);

        int count = getChildCount();
        int actualIdx = -1;
        for (int i = 1; i < count; ++i) {
            ++actualIdx;
            ShortcutContact item = adapter.getItem(actualIdx);
            if (item == null) {
                continue;
            }

            View container = getChildAt(i);
            View v = container.findViewById(R.id.item_btn);
            if (v == null) {
                continue;
            }

            Rect r = getViewRect(v);
            if (r.contains(x, y)) {
                downIndex = actualIdx;
                if (item.pinned) {
                    pressedIndex = actualIdx;
                    pressedView = v;
                    dragBounds.set(r);
                    scheduleLongPress();
                    break;
                }
            }
        }

        if (adapter.getCount() > 7 && layoutStrategy instanceof CircleLayoutStrategy) {
            int min = rotation.getSelectedIndex();
            int max = rotation.getOppositeIndex();
            if (downIndex != 0 && (downIndex < min || downIndex > max)) {
                Log.i("CircleCmdLayout", "touch down on the dimmed item.");
                return true;
            }
        }

        return false;
    }

    /**
     * With toOrigin, the first item is hidden and the centre view moves from the first button's
     * screen position back to centerX/centerY. Otherwise the first item shrinks to 0.7 while
     * fading out. In both cases the other items fade and shrink to 0.8 over 120 ms. end runs from
     * onAnimationEnd, which Android also delivers after a cancel.
     */
    private boolean playCollapseAnimation(boolean toOrigin, final Runnable end) {
        final ArrayList<Animator> anims = new ArrayList<>();
        int count = getChildCount();

        if (shadowView.getVisibility() != GONE) {
            shadowView.setVisibility(GONE);
        }

        View item = getChildAt(1);
        ObjectAnimator anim;
        Interpolator ip;
        if (toOrigin) {
            item.setVisibility(INVISIBLE);
            View btn = item.findViewById(R.id.item_btn);
            int[] pos = new int[2];
            int cx, cy;

            if (btn != null) {
                btn.getLocationOnScreen(pos);
                cx = pos[0];
                cy = pos[1];
                // A screen location of (0,0) is not used as the start; the centre view's own
                // position replaces it.
                if (cx == 0 && cy == 0) {
                    pos[0] = (int)(centerView.getX());
                    pos[1] = (int)(centerView.getY());
                }
            } else {
                pos[0] = 0;
                pos[1] = 0;
            }

            // If the touch-started glide is still running, it is stopped and the centre view
            // starts from where it is, so it does not jump.
            if (expanding) {
                expanding = false;
                centerView.animate().cancel();
                pos[0] = (int)(centerView.getX());
                pos[1] = (int)(centerView.getY());
            }

            centerView.setVisibility(VISIBLE);

            float sx = pos[0];
            float sy = pos[1];
            float dx = centerX;
            float dy = centerY;
            PropertyValuesHolder xv = PropertyValuesHolder.ofFloat("x", sx, dx);
            PropertyValuesHolder yv = PropertyValuesHolder.ofFloat("y", sy, dy);
            anim = ObjectAnimator.ofPropertyValuesHolder(centerView, xv, yv);
            anim.setDuration(300);
            ip = Interpolators.easeOut;
        } else {
            PropertyValuesHolder xs = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.7f);
            PropertyValuesHolder ys = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.7f);
            anim = ObjectAnimator.ofPropertyValuesHolder(item, PropertyValuesHolder.ofFloat(
                    "alpha", 1.0f, 0), xs, ys);
            anim.setDuration(300);
            ip = accelerateInterpolator;
        }

        anim.setInterpolator(ip);
        anims.add(anim);

        for (int i = 2; i < count; ++i) {
            View c = getChildAt(i);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(c, "alpha",
                    c.getAlpha(), 0);
            alphaAnim.setDuration(120);
            anims.add(alphaAnim);

            ObjectAnimator moveAnim = ObjectAnimator.ofPropertyValuesHolder(
                    c.findViewById(R.id.item_btn_container),
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.8f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f));
            moveAnim.setDuration(120);
            moveAnim.setInterpolator(anticipateInterpolator);
            anims.add(moveAnim);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);

        if (end != null) {
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.v("CircleCmdLayout", "animateEndRunnable.");
                    end.run();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        set.start();
        runningAnimator = set;
        return true;
    }

    /**
     * Renders the view into an ARGB bitmap. When the view clips to its outline, the bitmap is
     * masked with SRC_IN to the oval inscribed in its bounds, and the unmasked copy is recycled.
     * The result is drawn at alpha 127 out of 255, about half opacity.
     */
    private Drawable captureDragImage(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        Rect src = new Rect(0, 0, w, h);
        RectF rf = new RectF(src);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        view.draw(c);

        Drawable ret = new BitmapDrawable(getResources(), bm);
        if (view.getClipToOutline()) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            Bitmap clipped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            c = new Canvas(clipped);
            c.drawOval(rf, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(bm, src, src, paint);
            ret = new BitmapDrawable(getResources(), clipped);
            bm.recycle();
        }

        ret.setAlpha(127);
        return ret;
    }

    /**
     * Works like prepareMoveOffset, but uses the current item count and performs no strategy
     * switch or fade-in. Both indices are checked against the child slots.
     */
    private ItemOffset createSwapOffset(int from, int to) {
        int count = getChildCount();
        if (from + 1 >= count || to + 1 >= count) {
            Log.e("CircleCmdLayout", "Can not move item : " + from + " to " + to);
            return null;
        }

        LayoutStrategy ls = layoutStrategy;
        if (ls == null) {
            Log.e("CircleCmdLayout", "Can not swap item : Not available loc");
            return null;
        }

        Point position = ls.getPosition(count - 1, to);
        ItemOffset offset;
        View view = getChildAt(from + 1);
        int x = (int)view.getX();
        int y = (int)view.getY();

        if (direction == 1) {
            offset = new ItemOffset(view, position.x - x, position.y - y);
        } else {
            Resources res = getResources();
            int w = res.getDisplayMetrics().widthPixels;
            int iw = view.getWidth();

            position.x = w - position.x - iw;
            offset = new ItemOffset(view, position.x - x, position.y - y);
        }

        return offset;
    }

    /**
     * Seven or more items go on a circle bound to the shared RotationController, and fewer go in a
     * line. The dimming and auto-rotation checks elsewhere apply only above seven items.
     */
    private LayoutStrategy createLayoutStrategy(int count) {
        LayoutStrategy ls;
        Resources res = context.getResources();

        if (count >= 7) {
            ls = new CircleLayoutStrategy(res);
            ((CircleLayoutStrategy)ls).setRotation(rotation);
        } else {
            ls = new LinearLayoutStrategy(res);
        }

        return ls;
    }

    /**
     * Stops the expand or collapse set and any item move; cancelling a move still runs its end
     * action, so a pending swap or removal is committed. It also clears pendingState so onLayout
     * stops posting expandEndAction, and removes any post already queued.
     */
    private void cancelAnimations() {
        if (runningAnimator != null && runningAnimator.isRunning()) {
            runningAnimator.cancel();
            runningAnimator = null;
        }

        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.cancel();
        }

        pendingState = State.None;
        removeCallbacks(expandEndAction);
    }

    /**
     * Drag state: moves the shadow, then, once no move or rotation animation is running, acts on
     * the item it covers. A dimmed item turns the circle, another pinned item is swapped in, and
     * otherwise the trash box gets the rect. Idle state: moving past touch slop switches to
     * rotation and cancels the long press. Always returns false, so children still receive moves.
     */
    private boolean onTouchMove(MotionEvent e) {
        int x = (int)e.getX();
        int y = (int)e.getY();

        if (touchState == 1) {
            // dragging
            int dx = x - downPoint.x;
            int dy = y - downPoint.y;
            dragOffset.set(dx, dy);
            invalidate();

            // Hit tests wait until swap and rotation animations finish, so the indices match the
            // views' final positions.
            if (moveAnimator.isRunning()) {
                return false;
            }

            if (rotateAnimator != null && rotateAnimator.isRunning()) {
                return false;
            }

            Rect r = new Rect(dragBounds);
            r.offset(dx, dy);
            int idx = findHitItem(pressedIndex, r);
            if (idx < 0) {
                // outside of the view.
            } else {
                if (adapter.getCount() > 7 && layoutStrategy instanceof CircleLayoutStrategy) {
                    int min = rotation.getSelectedIndex();
                    int max = rotation.getOppositeIndex();
                    boolean autoRotate = false;
                    // Items below the selected index and above the opposite index are the dimmed
                    // ones on either side. Covering one turns the circle 30 degrees toward it,
                    // with the sign set by direction.
                    if (idx < min) {
                        if (direction == 1) {
                            animateRotation(30, 400);
                        } else {
                            animateRotation(-30, 400);
                        }

                        autoRotate = true;
                    } else if (idx > max) {
                        if (direction != 1) {
                            animateRotation(30, 400);
                        } else {
                            animateRotation(-30, 400);
                        }

                        autoRotate = true;
                    }

                    if (autoRotate) {
                        return false;
                    }
                }

                if (idx != pressedIndex) {
                    ShortcutContact item = adapter.getItem(idx);
                    if (item != null && item.pinned) {
                        swapItems(pressedIndex, idx);
                        return false;
                    }
                }
            }

            // Reached when nothing was swapped or rotated, including when nothing was hit, so the
            // trash box always gets the latest shadow rect then.
            trashBox.updateBounds(r);
        } else if (touchState == 0) {
            int dist = GeometryUtils.distance(downPoint.x, downPoint.y, x, y);
            if (dist < touchSlop) {
                // pass
            } else {
                // start to rotate.
                touchState = 2;
                cancelPendingLongPress();
                if (pressedView != null) {
                    pressedView.cancelLongPress();
                    pressedView.setPressed(false);
                }

                if (rotateAnimator != null) {
                    if (rotateAnimator.isRunning()) {
                        // reset last position
                        lastPoint.set(x, y);
                    }
                }
            }
        }

        if (touchState == 2) {
            // Both points are moved onto the circle by dragDelta before the angle between them is
            // measured.
            Point p1 = new Point(lastPoint), p2 = new Point(x ,y);
            p1.offset(dragDelta.x, dragDelta.y);
            p2.offset(dragDelta.x, dragDelta.y);
            float deg = computeRotation(p1, p2);
            // These samples feed the velocity that onTouchUp uses to snap the circle after
            // release.
            rotation.addVelocitySample(deg, e.getEventTime());
            lastPoint.set(x, y);

            // Every fifth rotation move, the finger-to-circle offset is recomputed from the
            // current finger position.
            if ((++moveCount) % 5 == 0 && (layoutStrategy instanceof CircleLayoutStrategy)) {
                CircleLayoutStrategy cs = (CircleLayoutStrategy)layoutStrategy;
                double angle = cs.angleOf(x, y, direction);
                Point pItem = cs.positionOnCircle(angle, direction);
                dragDelta.set(pItem.x - x, pItem.y - y);
            }
        }

        return false;
    }

    /**
     * Hover events are neither handled nor passed to children.
     */
    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return false;
    }

    /**
     * Adds the shadow view as child 0 with an anti-aliased fill paint. Because of this child, all
     * item code starts at child 1.
     */
    private void init() {
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(0xfffafafa);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        shadowView = new ShadowView(context);
        shadowView.setPaint(backgroundPaint);
        addView(shadowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Slides every surviving item to its slot in a layout with one item fewer. For example,
     * removing 1 of 4 moves 0 to 0, 2 to 1 and 3 to 2. The caller fades out the removed view, and
     * removeTask updates the adapter when the move ends.
     */
    private void removeItem(int idx) {
        int itemCount = getChildCount() - 1;
        if (idx >= itemCount) {
            Log.d("CircleCmdLayout", "Can not remove item : " + idx);
            return;
        }

        moveAnimator.clearOffsets();
        itemCount -= 1;
        for (int i = 0; i < itemCount + 1; ++i) {
            if (i == idx) {
                continue;
            }

            int dst = i > idx ? (i - 1) : i;
            ItemOffset offset = prepareMoveOffset(i, dst, itemCount);
            moveAnimator.addOffset(offset);
        }

        removeTask.setPosition(idx);
        moveAnimator.setEndAction(removeTask).start();
    }

    /**
     * Ends the gesture; ACTION_CANCEL takes the same path. A drag either drops into the trash box,
     * which removes the item and fades it out, or fades the item back in. A rotation snaps with a
     * step taken from the release velocity through clampedStep(150, 90). An idle touch counts as a
     * background click even when it landed on an item.
     */
    private boolean onTouchUp(MotionEvent e) {
        cancelPendingLongPress();

        if (touchState == 1) {
            // handle drag end
            if (pressedIndex >= 0) {
                Rect r = new Rect(dragBounds);
                r.offset(dragOffset.x, dragOffset.y);

                if (trashBox.contains(r)) {
                    trashBox.accept(dragImage, null);
                    removeItem(pressedIndex);
                    fadeOutItem(pressedIndex);
                } else {
                    trashBox.reject();
                    fadeInItem(pressedIndex);
                }
            }
        } else if (touchState == 2) {
            rotation.updateVelocity();
            float dst = rotation.clampedStep(150, 90);
            animateRotation(dst, 300);
        } else if (touchState == 0 && backgroundClickListener != null) {
            backgroundClickListener.onClick(this);
        }

        // pressedIndex is cleared after the drag branch has used it, and touchState is reset so
        // the next gesture starts idle.
        resetPressed();
        touchState = 0;
        return false;
    }

    /**
     * Replaces every item view with fresh ones from the adapter and leaves the shadow view at
     * child 0. On a circle of more than seven items, the saved angle is restored only when the
     * item count changed. rotateOnExpand then overrides it with -15. With seven or fewer items,
     * the angle is reset to 0 and rotateOnExpand is cleared.
     */
    private void rebuildItems() {
        int count = getChildCount();
        Log.d("CircleCmdLayout", "child count  = " + Integer.toString(count));
        for (int i = count - 1; i >= 1; --i) {
            removeViewAt(i);
        }

        specialView = null;
        count = adapter.getCount();

        boolean countChanged = rotation.setItemCount(count);
        if (count > 7) {
            if (countChanged) {
                int angle = ShortcutPreferences.getRevolvingAngle(context);
                // A stored angle outside -360..360 is ignored, and the controller keeps its
                // current angle.
                if (angle >= -360 && angle <= 360) {
                    rotation.setAngle(angle);
                }
            }

            if (rotateOnExpand) {
                rotation.setAngle(-15);
            }
        } else {
            rotateOnExpand = false;
            rotation.setAngle(0);
        }

        LayoutStrategy ls = createLayoutStrategy(count);

        final int spacing = ls.getEdgeOffset(count);
        final int h = getResources().getDimensionPixelSize(
                R.dimen.item_icon_container_height);

        for (int i = 0; i < count; ++i) {
            View v = adapter.getView(context, i);
            // The first item is h wide and the others are spacing wide, taken from the strategy's
            // edge offset. All items are h tall.
            addView(v, i == 0 ? h : spacing, h);
            ShortcutContact item = adapter.getItem(i);
            if (item != null && item.type == 1) {
                specialView = v;
            }
        }

        layoutItems(ls);
    }

    /**
     * Marks the dragged slot as a removal target. It sets the container background to remove_bg at
     * full alpha, hides the button while the drag shadow stands in for it, and dims the item to
     * 0.3. fadeInItem undoes each of these steps.
     */
    private void highlightRemove(int pos) {
        View item = getChildAt(pos + 1);
        if (item == null) {
            return;
        }

        View layout = item.findViewById(R.id.item_btn_container);
        if (layout != null) {
            layout.setBackgroundResource(R.drawable.remove_bg);
            layout.setAlpha(1.0f);
        }

        View btn = item.findViewById(R.id.item_btn);
        if (btn != null) {
            btn.setVisibility(INVISIBLE);
        }

        item.animate().cancel();
        item.animate().alpha(0.3f).setDuration(100);
    }

    /**
     * Returns every child, including the shadow view, to its pre-expand state: invisible, no
     * translation and container scale 1 after a collapse's shrink to 0.8. Item alpha is also set
     * to 0. The expand animations then reveal the items.
     */
    private void resetChildren() {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = getChildAt(i);
            if (view.getVisibility() != INVISIBLE) {
                view.setVisibility(INVISIBLE);
            }

            if (i >= 1) {
                if (view.getAlpha() != 0) {
                    view.setAlpha(0);
                }
            }

            if (view.getTranslationX() != 0 || view.getTranslationY() != 0) {
                view.setTranslationX(0);
                view.setTranslationY(0);
            }

            View layout = view.findViewById(R.id.item_btn_container);
            if (layout != null) {
                if (layout.getScaleX() != 1.0f || layout.getScaleY() != 1.0f) {
                    layout.setScaleX(1.0f);
                    layout.setScaleY(1.0f);
                }
            }
        }
    }

    /**
     * Cancels any running fade on the item before fading it out, so an earlier highlight animation
     * does not interfere.
     */
    private void fadeOutItem(int pos) {
        View view = getChildAt(pos + 1);
        if (view == null) {
            return;
        }

        view.animate().cancel();
        view.animate().alpha(0.0f).setDuration(200);
    }

    private void cancelPendingLongPress() {
        if (longPressRunnable != null) {
            removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Items already at full alpha were never dimmed and are left as they are.
     */
    private void fadeInItem(int pos) {
        View view = getChildAt(pos + 1);
        if (view == null || view.getAlpha() == 1.0f) {
            return;
        }

        View layout = view.findViewById(R.id.item_btn_container);
        if (layout != null) {
            layout.setBackground(null);
        }

        View btn = view.findViewById(R.id.item_btn);
        if (btn != null) {
            btn.setVisibility(VISIBLE);
        }

        view.animate().cancel();
        view.animate().alpha(1.0f).setDuration(200);
    }

    private void scheduleLongPress() {
        postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Runs once the long-press timeout has passed. A drag starts only if the last event's position
     * is still over the pressed button and, on a circle of more than seven items, that item is not
     * dimmed. Returns whether the drag started.
     */
    private boolean beginDrag() {
        View c = getChildAt(pressedIndex + 1);
        View v = null;
        if (c != null) {
            v = c.findViewById(R.id.item_btn);
        }

        if (v != null) {
            // reset button pressed state
            v.setPressed(false);
            Rect r = getViewRect(v);
            if (r.contains(lastTouchX, lastTouchY)) {
                if (adapter.getCount() > 7 && layoutStrategy instanceof CircleLayoutStrategy) {
                    int min = rotation.getSelectedIndex();
                    int max = rotation.getOppositeIndex();
                    if (pressedIndex < min || pressedIndex > max) {
                        return false;
                    }
                }

                dragImage = captureDragImage(v);
                // downPoint moves to the current point so dragOffset starts at zero even if the
                // finger drifted within touch slop.
                downPoint.set(lastTouchX, lastTouchY);
                dragOffset.set(0, 0);
                touchState = 1;
                trashBox.show();
                highlightRemove(pressedIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * downIndex is kept; only the draggable-press state is cleared.
     */
    private void resetPressed() {
        pressedIndex = -1;
        pressedView = null;
    }

    /**
     * Does nothing while no listener or adapter is set.
     */
    private void notifyItemChanged() {
        if (itemChangedListener == null || adapter == null) {
            return;
        }

        itemChangedListener.onItemChanged(adapter.getIdStrings());
    }

    /**
     * Posted from onLayout while an expand is pending, and also used as the end action of the
     * centre view's glide. The first run plays BEGIN, which falls through to the full expand when
     * fromTouch is false. With fromTouch, the glide ends, this runs again with pendingState None,
     * and the full expand plays.
     */
    private final Runnable expandEndAction = new Runnable() {
        @Override
        public void run() {
            if (pendingState == State.Expanded) {
                playExpandAnimation(BEGIN);
                pendingState = State.None;
            } else if (state == State.Collapsed) {
                // the touch-started centre move ended after a collapse: nothing is replayed
                expanding = false;
            } else {
                int newOri = getResources().getConfiguration().orientation;
                // If the orientation changed during the glide, the items are laid out again and
                // this runnable is reposted, so the expand plays after the new layout pass.
                if (newOri != orientation) {
                    // orientation has been changed. recompute item positions
                    orientation = newOri;
                    layoutItems(null);
                    requestLayout();

                    post(this);
                    return;
                }

                expanding = false;
                playExpandAnimation(NORMAL);
            }
        }
    };

    /**
     * The items are invisible after resetChildren, and each one becomes visible only when its
     * delayed move begins.
     */
    private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            ObjectAnimator anim = (ObjectAnimator)animation;
            Object target = anim.getTarget();
            if (!(target instanceof View)) {
                return;
            }

            View view = (View)target;
            if (view.getVisibility() != VISIBLE) {
                view.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * On start, shows the shadow view and restores the special item's button background, which
     * prepareMoveOffset may have set transparent. On end, hides the shadow view, fades the button
     * backgrounds of the shown items, and performs the rotateOnExpand turn.
     */
    private final Animator.AnimatorListener circleEffectListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (shadowView.getVisibility() != VISIBLE) {
                shadowView.setVisibility(VISIBLE);
            }

            if (specialView != null && specialView.getParent() != null) {
                View icon = specialView.findViewById(R.id.item_btn_bg);
                if (icon != null && icon.getAlpha() != 1.0f && icon.getAlpha() != 1.0f) {
                    icon.setAlpha(1.0f);
                }
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (shadowView.getVisibility() != INVISIBLE) {
                shadowView.setVisibility(INVISIBLE);
            }
            int count = getChildCount();
            for (int i = 2; i < count && i < 12; ++i) {
                View c = getChildAt(i);
                if (c == null || !c.isShown()) {
                    continue;
                }

                View btn = c.findViewById(R.id.item_btn_bg);
                if (btn != null) {
                    btn.animate().alpha(0.0f).setDuration(200).withLayer().start();
                }
            }

            // The turn is 15 degrees, with the sign set by direction, through the snapping
            // animateRotation. The flag is cleared first so the turn happens once per expand.
            if (rotateOnExpand) {
                rotateOnExpand = false;
                animateRotation(direction == 1 ? 15 : -15, 300);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (shadowView.getVisibility() != INVISIBLE) {
                shadowView.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Posted by scheduleLongPress when a pinned item is pressed, and removed on a move past touch
     * slop and on up.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            beginDrag();
        }
    };

    /**
     * Children show their pressed state only after a short tap timeout, so a touch that becomes a
     * rotation does not flash a button.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    /**
     * This layout handles each event before its children; the handler results decide whether
     * children see the event. Always returns true, so the rest of the gesture keeps coming here.
     * lastTouchX/Y are updated after the handler, so inside the handlers they still hold the
     * previous event's position.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getAction();
        int x = (int)e.getX();
        int y = (int)e.getY();
        boolean handled = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handled = onTouchDown(e);
                break;
            case MotionEvent.ACTION_MOVE:
                handled = onTouchMove(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handled = onTouchUp(e);
                break;
        }

        lastTouchX = x;
        lastTouchY = y;

        if (!handled) {
            super.dispatchTouchEvent(e);
        }

        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawDragShadow(canvas);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Orientation is read from the resources rather than from newConfig, and only item margins
        // are reapplied here.
        int newOri = context.getResources().getConfiguration().orientation;
        if (newOri != orientation) {
            orientation = newOri;
            layoutItems(null);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The first layout after expand() posts expandEndAction, replacing any earlier post. Repeated
     * layouts therefore start the expand once, with the views at their laid-out positions.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingState == State.Expanded) {
            removeCallbacks(expandEndAction);
            post(expandEndAction);
        }
    }

    private void setDirection(int dir) {
        direction = dir;
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    // Animated as "revolvingItem": the rotation angle in degrees.
    public void setRevolvingItem(float angle) {
        // Items are laid out again only when the controller accepts a new angle.
        if (rotation.setAngle(angle)) {
            layoutItems(layoutStrategy);
            requestLayout();
        }
    }

    // Animated as "circleEffect" from 0 to 100 on expand: the k-th shadow circle follows the k-th
    // undimmed button out of the centre and grows to its size.
    public void setCircleEffect(int progress) {
        ArrayList<ShadowEffect> circles = shadowView.getCircles();
        int k = 0;
        for (int i = 2; i < getChildCount() && k < circles.size(); ++i) {
            View cb = getChildAt(i).findViewById(R.id.item_btn);
            View ivp = getChildAt(i).findViewById(R.id.item_btn_container);
            // Dimmed buttons, whose container alpha is below 1, are skipped without using up a
            // circle.
            if (cb == null || ivp == null || ivp.getAlpha() < 1) {
                continue;
            }

            int[] p = new int[2];
            getLocationInRoot(cb, p);
            ShadowEffect effect = circles.get(k++);
            effect.centerX = p[0] + cb.getWidth() / 2.0f;
            effect.centerY = p[1] + cb.getHeight() / 2.0f;
            // For example, at progress 50 a 120 px button gets a circle of radius 30.
            effect.radius = cb.getWidth() / 2.0f * progress / 100;
        }
    }

    /**
     * Saves the current angle, truncated to an int, which rebuildItems restores when the item
     * count has changed. removeSelf selects the collapse to origin. runnable runs after the
     * animation, or at once when animated is false.
     */
    public void collapse(boolean animated, boolean removeSelf, Runnable runnable) {
        cancelAnimations();
        ShortcutPreferences.setRevolvingAngle(context, (int)rotation.getAngle());

        state = State.Collapsed;
        if (animated) {
            playCollapseAnimation(removeSelf, runnable);
        } else {
            int count = getChildCount();
            for (int i = 0; i < count; ++i) {
                if (getChildAt(i).getVisibility() != INVISIBLE) {
                    getChildAt(i).setVisibility(INVISIBLE);
                }
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public void expand(boolean animated, boolean fromTouch, boolean rotateOnExpand, int dir) {
        // rotateOnExpand is set before rebuildItems, which reads it to choose the starting angle.
        this.rotateOnExpand = rotateOnExpand;
        cancelAnimations();
        setDirection(dir);
        this.fromTouch = fromTouch;
        centerX = centerView.getX();
        centerY = centerView.getY();

        // Items are rebuilt and hidden here, but no animation starts until the layout pass.
        // pendingState Expanded is what makes onLayout post expandEndAction.
        rebuildItems();
        resetChildren();
        requestLayout();
        state = State.Expanded;
        pendingState = state;
        orientation = context.getResources().getConfiguration().orientation;
        touchState = 0;
    }

    public boolean isCollapsed() {
        return state == State.Collapsed;
    }

    /**
     * Must be set before expand() or any touch, because both call the adapter directly.
     */
    public void setItemAdapter(CmdAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnBackgroundClickListener(OnClickListener listener) {
        backgroundClickListener = listener;
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        itemChangedListener = listener;
    }

    /**
     * Must be set before a drag starts, because beginDrag, onTouchMove and onTouchUp call it
     * directly.
     */
    public void setTrashBoxUIController(TrashBoxController controller) {
        trashBox = controller;
    }

    /**
     * Types passed to playExpandAnimation: BEGIN runs the centre glide first, and NORMAL runs the
     * full expand.
     */
    private static final int BEGIN = 1;
    private static final int NORMAL = 2;

    private enum State {
        None,
        Collapsed,
        Expanded,
    }

    /**
     * The full translation for one view during an item move. The view is translated by this offset
     * multiplied by the eased progress.
     */
    private static class ItemOffset {
        public View view = null;
        public int dx = 0;
        public int dy = 0;

        public ItemOffset(View view, int dx, int dy) {
            this.view = view;
            this.dx = dx;
            this.dy = dy;
        }
    }

    /**
     * A single reusable 250 ms animator that moves a batch of views together and then runs an end
     * action. Callers clear the offsets, add new ones, set the action and then start.
     */
    private static class ItemMoveAnimator {

        private final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        private final ArrayList<ItemOffset> offsets = new ArrayList<>();

        private Runnable endAction = null;

        private final ValueAnimator.AnimatorUpdateListener updateListener =
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float per = animation.getAnimatedFraction();
                        per = Interpolators.easeInOut.getInterpolation(per);
                        int count = offsets.size();

                        for (int i = 0; i < count; ++i) {
                            ItemOffset offset = offsets.get(i);
                            // For example, at per 0.5 an offset of (200, -80) gives a translation
                            // of (100, -40).
                            float dx = offset.dx * per;
                            float dy = offset.dy * per;
                            offset.view.setTranslationX(dx);
                            offset.view.setTranslationY(dy);
                        }
                    }
                };

        private final Animator.AnimatorListener endListener =
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    }

                    // Android calls onAnimationEnd right after onAnimationCancel, so clearing
                    // endAction keeps the action from running twice. After a cancel, callers must
                    // set a new end action.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (endAction != null) {
                            endAction.run();
                            endAction = null;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                };

        public ItemMoveAnimator() {
            animator.addUpdateListener(updateListener);
            animator.addListener(endListener);
            animator.setDuration(250);
        }

        public ItemMoveAnimator setEndAction(Runnable r) {
            endAction = r;
            return this;
        }

        public void clearOffsets(){
            offsets.clear();
        }

        public void addOffset(ItemOffset offset) {
            if (offset != null)
                offsets.add(offset);
        }

        /**
         * Offsets are cleared after cancelling, which leaves each view at the translation it had
         * reached.
         */
        public void cancel() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            offsets.clear();
        }

        public boolean isRunning() {
            return animator.isRunning();
        }

        public void start() {
            animator.start();
        }
    }
}
