package com.norvevio.quickcontact.view.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.settings2.ShortcutPreferences;
import com.norvevio.quickcontact.view.widget.layout.CircleLayoutStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CircleCmdLayoutTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private long time = 1000;

    // header, nine contacts and the add tile: the circle can turn by up to four steps (-120 degrees)
    private CircleCmdLayout expanded(int direction) {
        ArrayList<ShortcutContact> items = new ArrayList<>();
        items.add(ShortcutContact.createHeader());
        for (int i = 1; i <= 9; ++i) {
            items.add(new ShortcutContact(i, 3, true));
        }
        items.add(ShortcutContact.createDivider());
        CircleCmdLayout layout = new CircleCmdLayout(context, new ImageButton(context));
        layout.setItemAdapter(new CmdAdapter(items, null));
        layout.expand(false, false, false, direction);
        return layout;
    }

    // Drags along the circle from one angle to another (degrees clockwise from the top), 5 degrees
    // every 100 ms, lets the snap run out and returns the angle collapse saves.
    private int dragAndCollapse(CircleCmdLayout layout, int direction, int from, int to) {
        CircleLayoutStrategy cs = new CircleLayoutStrategy(context.getResources());
        int step = to > from ? 5 : -5;
        for (int a = from; a != to + step; a += step) {
            Point p = cs.positionOnCircle(Math.toRadians(a), direction);
            int action = a == from ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(1000, time += 100, action, p.x, p.y, 0));
            if (a == to) {
                layout.dispatchTouchEvent(MotionEvent.obtain(1000, time, MotionEvent.ACTION_UP, p.x, p.y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.collapse(false, false, null);
        return ShortcutPreferences.getRevolvingAngle(context);
    }

    @Test
    public void draggingTurnsTheCircleOnEitherSideAndSnapsToAStep() {
        // left-hand circle: 50 degrees anticlockwise, and the release speed carries it on to -60
        assertEquals(-60, dragAndCollapse(expanded(1), 1, 90, 40));

        // right-hand circle, restored at the saved -60: 30 degrees anticlockwise across the
        // horizontal left of the centre, where atan2 jumps from -PI to PI, turns it back one step
        assertEquals(-30, dragAndCollapse(expanded(2), 2, 285, 255));
    }
}
