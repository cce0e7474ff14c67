/*
 * Turns touch gestures on list rows into drag-and-drop reordering. Drag starts from a long press,
 * or from touch down on the grab handle when one is set. Touches go through onInterceptTouchEvent
 * and onTouchEvent into startDrag, onDragMove, updateDragPosition, shiftItems and onDragEnd.
 * Drawing uses per-position animations from the TileAnimator loop and hides the dragged child
 * while a snapshot bitmap follows the finger. The DndCallback decides what may be dragged and
 * where it may drop, and receives onMove when a drop completes. setDndController must be called
 * before setDndMode, which otherwise throws.
 */
package com.norvevio.quickcontact.settings.dnd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.settings.dnd.TileAnimator.AnimationListener;
import com.norvevio.quickcontact.settings.dnd.TileAnimator.AnimationLoop;
import com.norvevio.quickcontact.settings.dnd.TileAnimator.BaseAnimation;
import com.norvevio.quickcontact.settings.dnd.TileAnimator.ScaleAnimation;
import com.norvevio.quickcontact.settings.dnd.TileAnimator.TranslateAnimation;
import com.norvevio.quickcontact.view.animation.Interpolators;

/**
 * ListView which allows the user to reorder its items by drag and drop.
 *
 * A drag starts on long press (or on touch down over the grab handle, if one
 * is set). While dragging, a bitmap of the dragged item follows the finger and
 * the other items slide out of the way. The list is auto scrolled when the
 * finger gets close to its top or bottom edge. On finger up the dragged item is
 * animated to its destination and the {@link DndCallback} is notified of the
 * move.
 */
public class DndListView extends ListView implements
        AdapterView.OnItemLongClickListener, AnimationListener {

    /**
     * Pixels by which the grab handle frame is shifted left on both edges before gravity is
     * applied.
     */
    private final int dragMargin = 10;

    /** @see #onTouchEvent */
    private int activePointerId = -1;

    /**
     * While scrollDirection is not SCROLL_NONE, it reposts itself every 10 ms and re-evaluates the
     * drop target on each run.
     */
    private class AutoScroller implements Runnable {
        @Override
        public void run() {
            // updateDragPosition skips shiftItems while hoverPending is set, so clearing it here
            // lets items shift during auto scroll even if the hover animation is unfinished.
            hoverPending = false;

            int speed = 0;
            if (scrollDirection == SCROLL_UP)
                speed = scrollUpSpeed;
            if (scrollDirection == SCROLL_DOWN)
                speed = scrollDownSpeed;
            // scrollUpSpeed is positive and moves the content down, that is the list towards its top
            scrollListBy(-speed);

            updateDragPosition();

            // The loop ends only when onDragMove, onDragEnd or clearDragState set SCROLL_NONE and
            // remove the callback.
            if (scrollDirection != SCROLL_NONE)
                postOnAnimationDelayed(this, 10);
        }
    }

    /** Used to scroll views automatically. */
    private AutoScroller autoScroller;

    static final int SCROLL_NONE = 0;

    static final int SCROLL_UP = 1;

    static final int SCROLL_DOWN = 2;

    /** Direction of scrolling (NONE, UP, DOWN) */
    private int scrollDirection;

    /** Amount of scrolling up during drag */
    private int scrollUpSpeed;

    /** Amount of scrolling down during drag */
    private int scrollDownSpeed;

    /**
     * Told when a drag begins and when it ends, whether by drop or by cancel; may be null.
     */
    private DragListener dragListener;

    /**
     * Built with this view, and calls back onAnimationEnd through setListener in the constructor.
     */
    private TileAnimator animationManager;

    /**
     * Animations keyed by adapter position; drawChild applies the one stored for each visible row.
     */
    private AnimationLoop animationStore;

    /**
     * Scratch objects reused during drawing and hit testing so nothing is allocated per frame.
     */
    private Rect tmpRect;

    private Transformation tmpTransformation;

    /** Drop controller, handles change order events among other things. */
    private DndCallback dropController;

    /**
     * Private copy of the last down event; the previous copy is recycled before it is replaced.
     */
    private MotionEvent downEvent;

    private boolean dragEnabled;

    /**
     * IDLE means no drag, START means a drag has begun with no move seen yet, MOVE means at least
     * one move was tracked.
     */
    private static final int DND_TOUCH_STATUS_IDLE = 0, DND_TOUCH_STATUS_START = 1, DND_TOUCH_STATUS_MOVE = 2;

    private int dragState;

    /**
     * Adapter position of the item being dragged, or -1 when there is none.
     */
    private int dragFromPosition;

    /**
     * Current drop target position; it only changes to positions the callback accepts, and starts
     * equal to dragFromPosition.
     */
    private int dragToPosition;

    /**
     * Top of the drag bitmap at the last dispatchDraw, not counting dragOffsetY; onDragEnd uses it
     * as the start of the drop slide.
     */
    private int lastDragY;

    /**
     * Last touch coordinates in view space; Integer.MIN_VALUE when no touch is tracked.
     */
    private int touchX;

    private int touchY;

    /**
     * Y of the down event; finger travel of more than 15 px from it ends the hover phase early.
     */
    private int downY;

    /**
     * Distance from the finger to the top of the dragged item, so the bitmap top is touchY -
     * touchOffsetY.
     */
    private int touchOffsetY;

    /** Measured density, used for the auto scroll speeds. */
    private final float density;

    /** View which is being dragged with finger. */
    private View dragView;

    /** Rectangle defining drag view position during drag. */
    private Rect dragRect;

    /**
     * Paint, which sets world transparency of view which is being dragged below
     * the finger.
     */
    private Paint dragPaint;

    /** Bitmap representing drag view. */
    private Bitmap dragBitmap;

    /**
     * True while the lift (scale) animation runs. During it the real item is drawn instead of the
     * bitmap, and neighbours are not shifted.
     */
    private boolean hoverPending = false;

    /**
     * True from the drop animation's start until onAnimationEnd reports it; the list stays
     * disabled meanwhile.
     */
    private boolean dropPending = false;

    private ScaleAnimation hoverAnimation;

    /**
     * Once setDragItemBitmap sets this, the next startDrag uses the supplied bitmap instead of
     * taking a snapshot of the row.
     */
    private boolean bitmapProvided = false;

    /** @see #getChildDrawingOrder(int, int) */
    private int dragItemPosition = -1;

    /** Resource for handle view (drag handle which is being dragged etc). */
    private Drawable grabHandle;

    /** Gravity of the grab handle within the item frame. */
    private int grabGravity;

    /** Various padding compensation for the grab handle. */
    private Rect grabPadding;

    /**
     * Heights (including divider) of items keyed by their position. Used to
     * compute slide offsets of items.
     */
    SparseIntArray itemHeights = new SparseIntArray();

    /**
     * Offset of the dragged view on canvas while it is animated to its final
     * position on finger up.
     */
    private int dragOffsetY = 0;

    /**
     * Transparency level of view which is being dragged. Low value -> more
     * transparent.
     */
    private int dragAlpha = 255;

    public interface DragListener {
        public void onDragStart();

        public void onDragStop();
    }

    /**
     * All constructors chain to the three-argument one, defaulting to the list view style
     * attribute.
     */
    public DndListView(Context context) {
        this(context, null);
    }

    public DndListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DndListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        tmpRect = new Rect();
        tmpTransformation = new Transformation();

        animationManager = new TileAnimator(this);
        animationStore = animationManager.loop;

        dragEnabled = false;
        dragState = DND_TOUCH_STATUS_IDLE;
        dragFromPosition = -1;
        dragToPosition = -1;

        // MIN_VALUE marks the touch values as unset until a down event arrives.
        touchX = Integer.MIN_VALUE;
        touchY = Integer.MIN_VALUE;
        touchOffsetY = Integer.MIN_VALUE;

        density = getContext().getResources().getDisplayMetrics().density;
        dragView = null;
        dragRect = new Rect();

        dragPaint = new Paint();
        // 179 of 255, so the dragged bitmap is drawn at about 70% opacity.
        dragAlpha = 179;
        grabHandle = null;
        // By default the handle is centred vertically at the right edge of each row.
        grabGravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        grabPadding = new Rect();

        animationManager.setListener(this);

        // View settings
        setOnItemLongClickListener(this);
        // Lets getChildDrawingOrder draw the dropped item above its neighbours during the drop
        // animation.
        setChildrenDrawingOrderEnabled(true);

        autoScroller = new AutoScroller();
        // Seven density-independent pixels each way; at density 2 this gives 14 and -14.
        scrollUpSpeed = (int) (7.f * density);
        scrollDownSpeed = (int) (-7.f * density);
    }

    /**
     * Slides item at given position along the y axis.
     *
     * @param slot
     * @param y
     */
    private void slideItem(int slot, int y) {
        // An existing slide for the slot is reused, so a slide in progress is retargeted rather
        // than started over.
        BaseAnimation animationObject = animationStore.getAnimation(slot);
        TranslateAnimation ta;
        if (animationObject instanceof TranslateAnimation) {
            ta = (TranslateAnimation) animationObject;
        } else {
            ta = new TranslateAnimation();
        }
        int from = 0;
        // From the offset already reached, so a retargeted slide knows how far it still has to go.
        if (!ta.isFinished()) {
            from = (int) ta.getCurrentY();
        }
        // set animation positions
        ta.setPositions(0, 0, y, y - from);
        // A running slide resumes at its current progress to avoid a visible jump; a finished or
        // new one starts from 0.
        if (!ta.isFinished()) {
            ta.startFromFraction(ta.getProgress());
        } else {
            ta.start(0);
        }
        // add/update animation in base
        animationStore.putAnimation(slot, ta);
    }

    /**
     * Draws handle view on canvas.
     *
     * @param canvas
     * @param frame
     */
    private void drawGrabHandle(Canvas canvas, Rect frame, boolean pressed,
                                                           boolean canDrag) {
        // Nothing is drawn when there is no handle or when the callback refuses to let the row be
        // dragged.
        if (grabHandle == null || !canDrag)
            return;

        positionGrabHandle(frame, tmpRect);

        grabHandle.setBounds(tmpRect);

        // The handle on the floating bitmap is drawn pressed, and the handles on resting rows are
        // drawn unpressed.
        grabHandle.setState(pressed ? PRESSED_STATE_SET : EMPTY_STATE_SET);
        grabHandle.draw(canvas);
    }

    /**
     * Handles appear only in drag mode, on enabled rows that are neither header nor footer.
     */
    private void drawGrabHandleFor(Canvas canvas, View child, long drawingTime) {
        if (!isDragEnabled())
            return;

        // Converts the child index to an adapter position by adding the first visible position.
        int position = getFirstVisiblePosition() + indexOfChild(child);

        if (getAdapter().isEnabled(position) && !isHeaderOrFooter(position)) {
            child.getHitRect(tmpRect);
            drawGrabHandle(canvas, tmpRect, false,
                    this.dropController.canDrag(position));
        }
    }

    /**
     * Positions grab handle on canvas.
     *
     * @param frame
     * @param out
     */
    private void positionGrabHandle(Rect frame, Rect out) {
        // Mutates the passed frame in place, so callers hand in a scratch or disposable rect.
        if (grabHandle == null)
            return;

        int w = grabHandle.getIntrinsicWidth();
        int h = grabHandle.getIntrinsicHeight();

        // All four paddings are added, so positive right or bottom paddings push those edges
        // outward, and then both sides move left by dragMargin. Example: a frame of 0..400 with no
        // padding becomes -10..390, and right gravity ends the handle at x 390.
        frame.left += grabPadding.left;
        frame.top += grabPadding.top;
        frame.right += grabPadding.right;
        frame.bottom += grabPadding.bottom;
        frame.left -= dragMargin;
        frame.right -= dragMargin;
        // Places an intrinsic-size w by h box inside the frame according to grabGravity and writes
        // it to out.
        Gravity.apply(grabGravity, w, h, frame, out);
    }

    /**
     * Tracks the finger during drag, starts or stops auto scrolling near the
     * edges and updates the drag position.
     */
    private void onDragMove(MotionEvent event) {
        // If the tracked pointer is missing (for example after a reset to -1), the first pointer
        // of the event is adopted.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex == -1) {
            activePointerId = event.getPointerId(0);
            pointerIndex = 0;
        }
        touchX = (int) event.getX(pointerIndex);
        touchY = (int) event.getY(pointerIndex);
        // Moving more than 15 px while the lift animation still runs ends the hover phase, so the
        // bitmap shows and items begin to shift.
        if (hoverAnimation != null && !hoverAnimation.isFinished() && Math.abs(touchY - downY) > 15) {
            hoverPending = false;
        }
        dragState = DND_TOUCH_STATUS_MOVE;

        // The auto scroll zones reach half the height of the first and last visible children in
        // from each edge. Example: no padding, height 800 and rows of 100 give top 50 and bottom
        // 750, so a finger at 770 scrolls down.
        int top = getPaddingTop();
        View child = getChildAt(0);
        if(child != null) {
            top += child.getHeight() / 2;
        }
        // getBottom() - getTop() is this view's own height.
        int bottom = getBottom() - getPaddingBottom() - getTop();
        child = getChildAt(getChildCount() - 1);
        if(child != null) {
            bottom -= child.getHeight() / 2;
        }

        boolean needAutoScroll = false;
        // auto scroll while the finger is near the top or bottom edge
        if (touchY > bottom || touchY < top) {
            needAutoScroll = true;
            // Only entering a zone posts the runner, with a 150 ms delay; later moves inside a
            // zone just update the direction.
            if (scrollDirection == SCROLL_NONE) {
                postOnAnimationDelayed(autoScroller, 150);
            }

            if (touchY > bottom) {
                scrollDirection = SCROLL_DOWN;
            }
            if (touchY < top) {
                scrollDirection = SCROLL_UP;
            }
        }

        // Leaving both zones stops the runner at once.
        if (!needAutoScroll) {
            scrollDirection = SCROLL_NONE;
        }
        if (scrollDirection == SCROLL_NONE) {
            removeCallbacks(autoScroller);
        }
        updateDragPosition();
    }

    /**
     * The scale animation is stored under dragFromPosition, so drawChild applies it to the lifted
     * row while the bitmap is hidden.
     */
    private void startHoverAnimation(View view) {
        Rect frame = new Rect();
        view.getHitRect(frame);
        hoverPending = true;
        hoverAnimation = new ScaleAnimation(frame);
        hoverAnimation.start(150);
        animationStore.putAnimation(dragFromPosition, hoverAnimation);
        animationStore.finishNow();
    }

    /**
     * Initialisation process after determining if drag gesture has started.
     *
     * @return <code>True</code> if rearrange gesture was chosen by user.
     */
    private boolean startDrag(int position) {
        // The row must be on screen; an off-screen position yields a null child and no drag.
        dragView = getChildAt(position - getFirstVisiblePosition());

        if (dragView == null) {
            return false;
        }

        dragState = DND_TOUCH_STATUS_START;
        dragFromPosition = position;
        // Target starts on the source, so no items shift until the finger crosses into another
        // row.
        this.dragToPosition = this.dragFromPosition;

        if(dragListener != null) {
            dragListener.onDragStart();
        }

        // Initialisation of drag view
        if (!bitmapProvided) {
            if (dragBitmap != null) {
                dragBitmap.recycle();
            }
            dragBitmap = createDragBitmap(dragView).getBitmap();
        }

        // Reapplies the stored alpha to the paint used by dispatchDraw.
        setDragViewAlpha(dragAlpha);

        // Needed in order to determine drag object correctly.
        if (dragBitmap != null) {
            // Example: finger at y 230 on a row whose top is 200 gives an offset of 30, so the
            // bitmap keeps the same grip under the finger.
            dragView.getHitRect(dragRect);
            this.touchOffsetY = this.touchY - dragRect.top;

        }

        startHoverAnimation(dragView);

        invalidate();
        return true;
    }


    /**
     * Calculates center y of provided view.
     *
     * @param view
     * @return y coordinate of center point of provided view.
     */
    private int getViewCenterY(View view) {
        // Midpoint of the view's layout bounds; top 100 and bottom 200 give 150.
        return (view.getTop() + view.getBottom()) / 2;
    }

    /**
     * Shift items (animations) depending on drag move event.
     *
     * @param from
     *          Starting position (at previous drag point)
     * @param to
     *          Ending position (at current drag point)
     */
    private void shiftItems(int from, int to) {
        // Neighbours move by the dragged row's height plus one divider.
        int dividerHeight = getDividerHeight();
        int firstVisiblePosition = getFirstVisiblePosition();
        final int dragItemHeight = dragRect.height() + dividerHeight;
        // if we moved down
        if (to > from) {
            for (int i = from + 1; i <= to; i++) {
                // Rows after the source move up into the gap left by the dragged row.
                if (i > dragFromPosition) {
                    // Item that is placed after dragged slot should go up
                    if (dropController.canDrop(dragFromPosition, i)) {
                        // The offset grows by the stored heights of consecutive rows just above i,
                        // which are rows that stay put, so i slides past them. Example: dragged
                        // height 90 and divider 2 give 92; if position 4 is stored at 102 and
                        // position 3 is not stored, position 5 slides by -194.
                        int offset = dragItemHeight;
                        int swapKey = i;
                        while (true) {
                            swapKey--;
                            if (itemHeights.indexOfKey(swapKey) < 0)
                                break;
                            offset += itemHeights.get(swapKey);
                        }
                        slideItem(i, -offset);
                    } else {
                        // store height of the item so that items further
                        // down slide past it
                        View child = getChildAt(i - firstVisiblePosition);
                        if (child == null)
                            continue;
                        itemHeights.put(i, child.getHeight() + dividerHeight);
                    }
                    continue;
                }
                // A row at or above the source being crossed downward means the finger is
                // returning, so the row whose slid position covers this child's centre eases back
                // to 0.
                View child = getChildAt(i - firstVisiblePosition);
                if (child == null) {
                    continue;
                }
                final int oldTo = findSwapTarget(getViewCenterY(child));
                clearItemSlide(oldTo);
            }
        } else {
            for (int i = from - 1; i >= to; i--) {
                // Rows before the source move down by the dragged height plus the stored heights
                // of consecutive rows below them.
                if (i < dragFromPosition) {
                    // Item that is placed before dragged slot should go down
                    if (dropController.canDrop(dragFromPosition, i)) {
                        int offset = dragItemHeight;
                        int swapKey = i;
                        while (true) {
                            swapKey++;
                            if (itemHeights.indexOfKey(swapKey) < 0)
                                break;
                            offset += itemHeights.get(swapKey);
                        }
                        slideItem(i, offset);
                    } else {
                        // The height is stored only once in this direction.
                        if (itemHeights.get(i, -1) == -1) {
                            View child = getChildAt(i
                                    - firstVisiblePosition);
                            if (child != null) {
                                itemHeights.put(i, child.getHeight()
                                        + dividerHeight);
                            }
                        }
                    }
                } else {
                    View child = getChildAt(i - firstVisiblePosition);
                    if (child == null)
                        continue;
                    final int oldTo = findSwapTarget(getViewCenterY(child));
                    clearItemSlide(oldTo);
                }
            }
        }
    }

    /**
     * Triggered on finger up during drag. Animates drag view to destination
     * position if drag view was dragged. Also cleans any other possible flags
     * set during drag process.
     */
    private void onDragEnd(MotionEvent event) {
        // Forget the tracked pointer so the next gesture adopts a fresh one.
        activePointerId = -1;
        int firstVisiblePosition = getFirstVisiblePosition();
        // A drag that never moved is cancelled and reported. cancelDrag sets the state to IDLE, so
        // the next check returns.
        if (dragState == DND_TOUCH_STATUS_START) {
            cancelDrag();
            if (dragListener != null) {
                Log.d("DndListView", "dndListener.OnDragAndDropStop() DND_TOUCH_STATUS_START");
                dragListener.onDragStop();
            }
        }
        if (dragState != DND_TOUCH_STATUS_MOVE)
            return;

        View fromPositionView = getChildAt(this.dragFromPosition - firstVisiblePosition);
        View toPositionView = getChildAt(this.dragToPosition
                - firstVisiblePosition);
        // Both rows visible: the real row is slid from the bitmap's last drawn top to the target
        // slot.
        if (fromPositionView != null && toPositionView != null) {
            // Both views are visible: animate the dragged item to its
            // destination position.
            if (hoverPending) {
                cancelDrag();
                if (dragListener != null) {
                    dragListener.onDragStop();
                }
            } else {
                // dy is the distance between the source and target slots, and dyFromBitmap is the
                // distance from the last drawn bitmap top to the target.
                int dy = toPositionView.getTop() - fromPositionView.getTop();
                int dyFromBitmap = toPositionView.getTop() - lastDragY;

                TranslateAnimation dragAnimation = new TranslateAnimation();
                dragAnimation.setPositions(0, 0, dy, dyFromBitmap);
                dragAnimation.startFromFraction(0.7f);
                // Stored under the source position so drawChild moves the real row, which is no
                // longer hidden because dropPending is set.
                animationStore.putAnimation(this.dragFromPosition, dragAnimation);
                animationStore.finishNow();
                // As a child index, this makes getChildDrawingOrder draw the moving row last,
                // above its neighbours.
                dragItemPosition = this.dragFromPosition
                        - firstVisiblePosition;
                // The list stays disabled until onAnimationEnd. clearDragState releases the bitmap
                // but keeps the from and to positions needed for onMove.
                setEnabled(false);
                dropPending = true;
                clearDragState();
            }
        } else {
            // A view is off screen: animate the drag bitmap towards the
            // destination or the list edge
            int y;
            // Current top of the bitmap, from which the bitmap slide starts.
            final int fromY = touchY - touchOffsetY;
            if (toPositionView != null) {
                y = toPositionView.getTop() - fromY;
            } else {
                // Target above the visible rows: slide up past the first child's top by the bitmap
                // height. Example: fromY 40, first top -20 and height 90 give -150.
                if (this.dragToPosition < firstVisiblePosition) {
                    y = -(fromY - getChildAt(0).getTop() + dragRect.height());
                } else {
                    // Target below the visible rows: slide to the bottom of the last child.
                    final int bottom = getChildAt(getChildCount()-1).getBottom();
                    y = bottom - fromY;
                }
            }
            // Animates dragOffsetY from 0 to y over 210 ms with ease-out; dispatchDraw adds it to
            // the bitmap position.
            ValueAnimator va = ValueAnimator.ofInt(0, y);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dragOffsetY = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // onMove is called only when the position changed, and before the drag state
                    // and positions are reset.
                    if (dragFromPosition != dragToPosition) {
                        dropController.onMove(dragFromPosition, dragToPosition);
                    }
                    animationStore.clear();
                    cancelDrag();
                    if (dragListener != null) {
                        dragListener.onDragStop();
                    }
                }
            });
            va.setDuration(210L);
            va.setInterpolator(Interpolators.easeOut);
            va.start();
        }
        // Auto scroll always stops on finger up, whichever branch ran.
        scrollDirection = SCROLL_NONE;
        removeCallbacks(autoScroller);

        invalidate();
    }

    /**
     * Tries to start drag if settings meet requirements. Drag is only started
     * when there is no grab handle and more than one item. Also if DndCallback
     * rejects drag, drag is not triggered.
     *
     * @param position
     *          Position on which individual has pressed
     * @return <code>True</code> if drag began.
     */
    private boolean tryStartDrag(int position) {
        // point validity check is underlying startDrag() method
        if (!isDragEnabled() || !hasNoGrabHandle() || getCount() <= 1)
            return false;

        // Used only on the long-press path, so it applies only when no grab handle is set and
        // there are at least two items.
        if (position < 0 || position >= getCount()
                || !canDropAt(touchX, touchY, position)) {
            cancelDrag();
            return false;
        }

        return startDrag(position);
    }

    /**
     * @see DndCallback#canDrag(int)
     * @return <code>True</code> in case the touch hits the item and drag is
     *     allowed.
     */
    private boolean canDropAt(int x, int y, int position) {
        // The touch must hit the row, or its handle when one exists, and the callback must allow
        // dragging that position.
        if (!isDropTargetHit(x, y, position))
            return false;

        return dropController.canDrag(position);
    }

    /**
     * Finds position of item at specific Y offsets.
     */
    private int findItemAt(int positionY) {
        // Only visible children are scanned, and the test uses each row's horizontal centre so
        // that only y matters; returns an adapter position or INVALID_POSITION.
        int childCount = getChildCount();
        int firstVisiblePosition = getFirstVisiblePosition();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = this.getChildAt(i);
                child.getHitRect(tmpRect);
                if (tmpRect.contains(tmpRect.centerX(), positionY)) {
                    return i + firstVisiblePosition;
                }
            }

        }
        return AdapterView.INVALID_POSITION;
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of the same size; the caller owns the bitmap
     * and recycles it.
     */
    private BitmapDrawable createDragBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        view.draw(canvas);

        return new BitmapDrawable(getResources(), bitmap);
    }

    private boolean hasNoGrabHandle() {
        return grabHandle == null;
    }

    /**
     * Determines which position needs to be shifted. Iterates over visible
     * items with a slide animation and compares their rect enclosing areas
     * (minus the animation end offset) with the given y.
     *
     * @param y
     *          Y coordinate to look up.
     * @return Position of element on which the point rests. Takes into
     *     consideration visible items on layout.
     */
    private int findSwapTarget(int y) {
        // Checks if there is item at position
        int childCount = getChildCount();
        // The dragged row is skipped, and only rows with a slide animation are considered.
        int firstVisiblePosition = getFirstVisiblePosition();
        if (childCount > 0) {
            for (int i = 0; i < childCount; ++i) {
                if (i == this.dragFromPosition - firstVisiblePosition)
                    continue;
                View child = this.getChildAt(i);
                child.getHitRect(tmpRect);
                int position = i + firstVisiblePosition;
                BaseAnimation ba = animationStore.getAnimation(position);
                if (ba instanceof TranslateAnimation) {
                    int offset = ((TranslateAnimation)ba).getEndY();
                    // Subtracting the end offset tests y against where the row will rest after its
                    // slide. Example: a row at 300..400 sliding -92 matches y from 208 to 308.
                    if (tmpRect.contains(tmpRect.centerX(), y - offset)) {
                        return position;
                    }
                }
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    /**
     * Updates drag position (and all what are related to it) based on current
     * y-position. If some changes are made forces redrawing.
     */
    private void updateDragPosition() {
        // The previous target, compared with the new one to decide whether rows must shift.
        int from = this.dragToPosition;

        // Probes at the vertical centre of the bitmap; touchY 330, offset 30 and height 90 give
        // 345.
        int to = findItemAt(touchY - touchOffsetY + dragRect.height() / 2);

        // If no row is found or the callback refuses, the previous target is kept.
        if (to != AdapterView.INVALID_POSITION) {
            // If there is a valid target
            if (dropController.canDrop(this.dragFromPosition, to))
                // If it is possible to drop. Control is delegated to
                // DndCallback
                this.dragToPosition = to;
        }

        if (from != this.dragToPosition) {

            // If exchanging old position with another (which might be different
            // to previous one)
            if (!hoverPending) {
                // since first move was done hover pending animation is let to
                // be finished
                shiftItems(from, this.dragToPosition);
                animationStore.finishNow();
            }
        }

        // Redraws whenever a bitmap exists, since it follows the finger even when the target stays
        // the same.
        if (from != this.dragToPosition || dragBitmap != null)
            invalidate();
    }

    /**
     * Resets click flags, releases drag bitmap.
     */
    private void cancelDrag() {
        clearDragState();
        resetDragPositions();
    }

    /**
     * Eases a slid row back to offset 0 from its current offset, keeping its progress; rows
     * without a slide are ignored.
     */
    private void clearItemSlide(final int position) {
        BaseAnimation ba = animationStore.getAnimation(position);
        if (!(ba instanceof TranslateAnimation))
            return;
        // update slide animation
        TranslateAnimation slide = (TranslateAnimation)ba;
        slide.setPositions(0, 0, 0, -(int) slide.getCurrentY());
        slide.startFromFraction(slide.getProgress());
    }

    /**
     * Leaves dragFromPosition and dragToPosition intact, because the drop paths still read them
     * afterwards.
     */
    private void clearDragState() {
        this.dragState = DND_TOUCH_STATUS_IDLE;
        this.touchX = Integer.MIN_VALUE;
        this.touchY = Integer.MIN_VALUE;
        this.downY = Integer.MIN_VALUE;
        this.dragView = null;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        // A supplied bitmap served this drag only; the next one takes a snapshot again.
        bitmapProvided = false;
        // Stored heights only describe the current drag.
        itemHeights.clear();
        dragOffsetY = 0;
        scrollDirection = SCROLL_NONE;
        removeCallbacks(autoScroller);
    }

    /**
     * Positions counted in full list terms, headers and footers included.
     */
    private boolean isHeaderOrFooter(int position) {
        return position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount();
    }

    private void resetDragPositions() {
        this.dragFromPosition = -1;
        this.dragToPosition = this.dragFromPosition;
        dragItemPosition = -1;
    }

    /**
     * Called by TileAnimator when animations finish; this ends either the lift phase or a drop
     * started by onDragEnd.
     */
    @Override
    public void onAnimationEnd() {
        if (hoverPending) {
            hoverPending = false;
        } else if (dropPending) {
            // Completes the drop: notifies the callback, drops all animations, resets positions
            // and re-enables the list that onDragEnd disabled.
            dropPending = false;
            if (this.dropController != null) {
                this.dropController.onMove(this.dragFromPosition,
                        this.dragToPosition);
            }
            animationStore.clear();
            resetDragPositions();
            if (dragListener != null) {
                dragListener.onDragStop();
            }

            setEnabled(true);
        }
    }

    /**
     * Without a handle, any point on the row counts as a hit.
     */
    protected boolean isDropTargetHit(int x, int y, int position) {
        if (hasNoGrabHandle()) {
            return true;
        }

        Rect hit = new Rect();
        // The row must be visible, since the child is looked up by its offset from the first
        // visible position.
        getChildAt(position - getFirstVisiblePosition()).getHitRect(hit);

        positionGrabHandle(hit, tmpRect);
        return tmpRect.contains(x, y);
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    //canvas related functions
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the bitmap lands on top of them.
        super.dispatchDraw(canvas);
        if (!isDragEnabled() || dragBitmap == null) return;
        final int paddingLeft = getPaddingLeft();
        // since translations and scale animations alter getTop() of mask
        // we need manually set temporary y value
        int tempY = touchY - touchOffsetY;
        lastDragY = tempY;
        // During hover the bitmap stays hidden and the scaling real row shows instead.
        if (!hoverPending) {
            if (dragBitmap.isRecycled())
                return;
            canvas.drawBitmap(dragBitmap,
                    paddingLeft, tempY + dragOffsetY,
                    dragPaint);

            // A list-wide rect at the bitmap's height and position; positionGrabHandle then
            // applies padding and margin to it.
            tmpRect.left = -getPaddingRight();
            tmpRect.top = tempY + dragOffsetY;
            tmpRect.bottom = tmpRect.top + dragRect.height();
            tmpRect.right = tmpRect.left + getWidth();
            drawGrabHandle(canvas, tmpRect, true, true);
        }
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The source row is hidden during a drag, since the bitmap stands in for it, but it is
        // drawn during hover and during the drop slide.
        int position = indexOfChild(child) + getFirstVisiblePosition();
        if (isDragEnabled() && position == dragFromPosition && !dropPending
                && !hoverPending) {
            return false;
        }

        // The row's animation matrix is applied in a saved canvas layer, and its handle is drawn
        // under the same transform.
        BaseAnimation ba = animationStore.getAnimation(position);
        if (ba != null) {
            ba.applyTransformation(tmpTransformation);
            int sc = canvas.save();
            canvas.concat(tmpTransformation.getMatrix());
            boolean ret = super.drawChild(canvas, child, drawingTime);
            drawGrabHandleFor(canvas, child, drawingTime);
            canvas.restoreToCount(sc);
            return ret;
        }

        boolean ret = super.drawChild(canvas, child, drawingTime);
        drawGrabHandleFor(canvas, child, drawingTime);
        return ret;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Swaps the dropped row with the last drawing slot. Example: with 6 children and
        // dragItemPosition 2, slot 2 draws child 5 and slot 5 draws child 2.
        if (dragItemPosition != -1) {
            if (i == dragItemPosition) {
                return childCount - 1;
            }
            if (i == childCount - 1) {
                // The comparison keeps the result within range if the stored index exceeds the
                // child count.
                return dragItemPosition <= childCount - 1 ? dragItemPosition
                        : childCount - 1;
            }
        }
        return i;
    }

    public DragListener getDndListener() {
        return this.dragListener;
    }

    /**
     * The padding getters return Integer.MIN_VALUE when no handle is set.
     */
    public int getDragGrabHandlePaddingBottom() {
        if (grabHandle != null)
            return this.grabPadding.bottom;

        return Integer.MIN_VALUE;
    }

    public int getDragGrabHandlePaddingLeft() {
        if (grabHandle != null)
            return this.grabPadding.left;

        return Integer.MIN_VALUE;
    }

    public int getDragGrabHandlePaddingRight() {
        if (grabHandle != null)
            return this.grabPadding.right;

        return Integer.MIN_VALUE;
    }

    public int getDragGrabHandlePaddingTop() {
        if (grabHandle != null)
            return this.grabPadding.top;

        return Integer.MIN_VALUE;
    }

    /**
     * Returns null outside drag mode, or when no drag is in progress.
     */
    public View getDragView() {
        if (isDragEnabled())
            return this.dragView;

        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (!isEnabled()) {
                return super.onInterceptTouchEvent(event);
            }

            // The stored copy is recycled before it is replaced, so only one is held at a time.
            if (downEvent != null) {
                downEvent.recycle();
            }

            downEvent = MotionEvent.obtain(event);
            // Get the id of the first pointer on the MotionEvent.
            activePointerId = event.getPointerId(0);

            touchX = (int) event.getX();
            touchY = (int) event.getY();
            downY = touchY;

            // Drags need at least two items, and the down must land on a row.
            if (isDragEnabled() && getCount() > 1) {
                final int touchPosition = pointToPosition(touchX, touchY);
                if (touchPosition == AdapterView.INVALID_POSITION) {
                    return super.onInterceptTouchEvent(event);
                }

                // Without a handle, a drag waits for the long press, so the down is not
                // intercepted.
                if (hasNoGrabHandle())
                    break;

                // With a handle, the down must hit an allowed row's handle, or any pending drag
                // state is cleared.
                if (touchPosition < 0 || touchPosition >= getCount()
                        || !canDropAt(touchX, touchY, touchPosition)) {
                    cancelDrag();
                    break;
                }
                // Intercepting hands the rest of the gesture to onTouchEvent.
                if (startDrag(touchPosition))
                    return true;
            }

            break;

        case MotionEvent.ACTION_MOVE:
            if (isDragEnabled()) {
                // After a long press started a drag, moves are intercepted so the children stop
                // receiving them.
                if (dragState == DND_TOUCH_STATUS_START && getCount() > 1) {
                    if(hasNoGrabHandle())
                        return true;
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Ends a drag that is still in progress when the gesture finishes here.
            if (isDragEnabled()) {
                if (dragState != DND_TOUCH_STATUS_IDLE) {
                    onDragEnd(event);
                }
            }
            break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        return tryStartDrag(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a drag, touches are handled by the ListView as usual.
        if (!isDragEnabled() || dragState == DND_TOUCH_STATUS_IDLE) {
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
                onDragEnd(event);
                return true;
            }

        case MotionEvent.ACTION_POINTER_DOWN: {
            break;
        }

        // If the tracked finger lifts, tracking switches to the other of the first two pointers.
        case MotionEvent.ACTION_POINTER_UP: {
            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(pointerIndex);
            if (pointerId == activePointerId) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                activePointerId = event.getPointerId(newPointerIndex);
            }

            break;
            }

        case MotionEvent.ACTION_MOVE: {
                onDragMove(event);
                return true;
            }
        }

        // Every other action during a drag is consumed so the list does not scroll itself.
        return true;
    }

    /**
     * Header and footer counts are read here, so headers and footers must be added before this
     * call for the offset wrapper to be chosen.
     */
    public void setDndController(DndCallback dndController) {
        if (dndController == null) {
            this.dropController = null;
        } else if (getHeaderViewsCount() == 0 && getFooterViewsCount() == 0) {
            // No header or footer, so we don't need translation
            this.dropController = dndController;
        } else {
            this.dropController = new HeaderFooterOffsetController(dndController);
        }
    }

    public void setDndListener(DragListener dndListener) {
        this.dragListener = dndListener == null ? null : dndListener;

    }

    /**
     * Disabling also drops all animations and any drag in progress.
     */
    public void setDndMode(boolean dragEnabled) {
        if (this.dropController == null) {
            throw new RuntimeException(
                    "You must specify dndController to activate Drag&Drop.");
        }

        this.dragEnabled = dragEnabled;

        if (!dragEnabled) {
            animationStore.clear();
            cancelDrag();
        }

        invalidate();
    }

    public void setDragGrabHandleDrawable(int id) {
        setDragGrabHandleDrawable(getContext().getResources()
                .getDrawable(id));
    }

    /**
     * Setting a handle switches drag start from long press to touch down on the handle.
     */
    public void setDragGrabHandleDrawable(Drawable drawable) {
        this.grabHandle = drawable;
    }

    public void setDragGrabHandlePositionGravity(int gravity) {
        this.grabGravity = gravity;
    }

    /**
     * Allow clients to provide their own dragging view.
     *
     * @param bitmap
     *          - bitmap clients wants to use as "mask"
     */
    public void setDragItemBitmap(Bitmap bitmap) {
        // Ignored outside drag mode; otherwise it replaces and recycles the current bitmap, and
        // stops the next startDrag from taking a snapshot.
        if (!isDragEnabled())
            return;

        // Recycling in case of "jumping" mask
        if (dragBitmap != null) {
            dragBitmap.recycle();
        }

        this.dragBitmap = bitmap;

        bitmapProvided = true;
    }

    /**
     * Values run from 0 (transparent) to 255 (opaque).
     */
    public void setDragViewAlpha(int alpha) {
        if (dragPaint != null) {
            this.dragAlpha = alpha;
            dragPaint.setAlpha(alpha);
        }
    }

    /** Drag controller wrapper which takes into account header/footers. */
    private class HeaderFooterOffsetController implements DndCallback {
        /**
         * Converts list positions to content positions by subtracting the header count before
         * calling the wrapped callback.
         */
        private final DndCallback controller;

        HeaderFooterOffsetController(DndCallback controllerToWrap) {
            this.controller = controllerToWrap;
        }

        @Override
        public boolean canDrag(int position) {
            // Headers and footers can never be dragged; with 2 headers, position 5 reaches the
            // callback as 3.
            if (this.controller != null) {
                if (position < getHeaderViewsCount())
                    return false;

                if (position >= getCount() - getFooterViewsCount())
                    return false;

                return this.controller.canDrag(position
                        - getHeaderViewsCount());
            }
            return false;
        }

        @Override
        public boolean canDrop(final int from, final int to) {
            if (this.controller != null) {
                // Drops onto headers or footers are refused, and both positions are shifted by the
                // header count.
                if (to < getHeaderViewsCount())
                    return false;
                if (to >= getCount() - getFooterViewsCount())
                    return false;

                return this.controller.canDrop(from
                        - getHeaderViewsCount(), to
                        - getHeaderViewsCount());
            }
            return false;
        }

        @Override
        public void onMove(final int from, final int to) {
            if (this.controller != null) {
                // Both positions are clamped into the content range before shifting. Example: 2
                // headers, 1 footer and count 13 give content positions 2..11, so a target of 12
                // becomes 11 and is passed on as 9.
                int clampedFrom = from;
                if (from < getHeaderViewsCount())
                    clampedFrom = getHeaderViewsCount();
                else if (from > getCount() - getFooterViewsCount())
                    clampedFrom = getCount() - getFooterViewsCount() - 1;

                int clampedTo = to;
                if (to < getHeaderViewsCount())
                    clampedTo = getHeaderViewsCount();
                else if (to >= getCount() - getFooterViewsCount())
                    clampedTo = getCount() - getFooterViewsCount() - 1;

                this.controller.onMove(clampedFrom - getHeaderViewsCount(),
                        clampedTo - getHeaderViewsCount());
                }
        }
    }
}
