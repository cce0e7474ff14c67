/*
 * Checks two rules the floating panel relies on. TouchTracker turns a stream of move events into a
 * velocity in pixels per second and reports whether that speed counts as a fling.
 * TrashBoxController shows and hides a TrashBoxLayout and counts a rectangle as hitting the box
 * only within one box width of it.
 */
package com.norvevio.quickcontact.view.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.norvevio.quickcontact.view.widget.TrashBoxLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmdRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Moves 4 steps of dx pixels, one every stepMs, and returns what computeVelocity reports. */
    private boolean fling(TouchTracker tracker, float[] out, int dx, long stepMs) {
        // Resetting first makes each fling measure only its own five events.
        tracker.reset();
        for (int k = 0; k <= 4; ++k) {
            // Five events at k = 0..4 make four steps; with dx -20 and stepMs 10, x runs 100, 80,
            // 60, 40, 20 over 40 ms.
            MotionEvent e = MotionEvent.obtain(0, k * stepMs, MotionEvent.ACTION_MOVE, 100 + k * dx, 100, 0);
            tracker.addMovement(e);
            e.recycle();
        }
        return tracker.computeVelocity(out);
    }

    @Test
    public void velocityInPixelsPerSecondAndFlingThreshold() {
        TouchTracker tracker = new TouchTracker(context);
        float[] out = new float[2];
        assertTrue(fling(tracker, out, -20, 10));
        // 80 px moved left in 40 ms is -2000 px/s, and a 100 px/s tolerance allows for how the
        // tracker fits the points.
        assertEquals(-2000, out[0], 100);
        assertEquals(0, out[1], 1);
        // 10 px/s is below a fling
        assertFalse(fling(tracker, out, 1, 100));
        tracker.recycle();
    }

    @Test
    public void trashBoxHitsWithinOneBoxWidth() {
        TrashBoxLayout layout = new TrashBoxLayout(context);
        View placeholder = new View(context);
        TrashBoxController trash = new TrashBoxController(layout, placeholder);
        assertFalse(trash.isShown());
        trash.show();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // The box position is only known after a layout pass, so the layout is given a 300 by 500
        // frame.
        layout.layout(0, 0, 300, 500);
        Rect box = layout.getBoxRect();
        assertEquals(150, box.centerX());
        assertTrue(box.bottom < 500);

        Rect r = new Rect(box);
        assertTrue(trash.contains(r));
        // Shifted right by one width minus 2 px, the rectangle still counts as a hit.
        r.offset(box.width() - 2, 0);
        assertTrue(trash.contains(r));
        // After 4 more px the offset is one width plus 2 px, which is past the limit.
        r.offset(4, 0);
        assertFalse(trash.contains(r));
        r.offsetTo(0, 0);
        assertFalse(trash.contains(r));

        // reject() hides the box and also sets the layout to GONE.
        trash.reject();
        assertFalse(trash.isShown());
        assertEquals(View.GONE, layout.getVisibility());
    }
}
