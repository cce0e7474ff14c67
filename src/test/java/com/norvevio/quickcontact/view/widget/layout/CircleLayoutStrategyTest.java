/*
 * Sends points near each circle's centre through angleOf and then positionOnCircle, for alignments
 * 1 and 2. It expects each result to be the offset scaled to the radius from resources, within one
 * pixel.
 */
package com.norvevio.quickcontact.view.widget.layout;

import android.graphics.Point;

import com.norvevio.quickcontact.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CircleLayoutStrategyTest {

    // A touch anywhere is projected along its ray from the centre onto the circle, on either side.
    @Test
    public void touchIsProjectedOntoTheCircleAlongItsRay() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        CircleLayoutStrategy cs = new CircleLayoutStrategy(res);
        int radius = res.getDimensionPixelSize(R.dimen.revolving_item_radius);
        // The offsets fall on every side of the centre: one exactly left on the horizontal, one
        // far outside the circle and others inside it.
        int[][] offsets = { { 10, 0 }, { 0, -20 }, { -300, 0 }, { -30, 40 }, { 200, 150 } };

        for (int alignment = 1; alignment <= 2; ++alignment) {
            Point c = cs.getCenterPoint(alignment);
            for (int[] o : offsets) {
                Point p = cs.positionOnCircle(cs.angleOf(c.x + o[0], c.y + o[1], alignment), alignment);
                // For example, offset (-30, 40) has length 50, so the expected point is the centre
                // plus the offset times radius / 50.
                double scale = radius / Math.hypot(o[0], o[1]);
                // The 1.0 delta allows for Point holding whole pixels.
                assertEquals(c.x + o[0] * scale, p.x, 1.0);
                assertEquals(c.y + o[1] * scale, p.y, 1.0);
            }
        }
    }
}
