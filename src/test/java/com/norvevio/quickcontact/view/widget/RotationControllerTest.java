/*
 * Tests the rotation controller as plain Java: snapping to 30-degree steps within the range for 11
 * items, the selected and opposite indices as the angle changes, and how timed samples become a
 * fling step.
 */
package com.norvevio.quickcontact.view.widget;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RotationControllerTest {

    @Test
    public void snapRoundsToTheNearestStepWithinTheRange() {
        RotationController r = new RotationController();
        r.setItemCount(11);
        // With 11 items the range runs from 0 to -120: -40 rounds to -30, -46 passes the -45
        // midpoint to -60, and -500 and 20 clamp to the ends.
        assertEquals(-30f, r.snapForward(-40), 0);
        assertEquals(-60f, r.snapForward(-46), 0);
        assertEquals(-120f, r.snapForward(-500), 0);
        assertEquals(0f, r.snapForward(20), 0);

        r.setAngle(-50);
        // The results match snapping the angle minus the argument: -50 - 5 = -55 gives -60, and
        // -50 + 15 = -35 gives -30.
        assertEquals(-60f, r.snapBackward(5), 0);
        assertEquals(-30f, r.snapBackward(-15), 0);
        assertEquals(-50f, r.getAngle(), 0);
    }

    @Test
    public void visibleItemsFollowTheAngleAndAFlingAddsTheReleaseSpeed() {
        RotationController r = new RotationController();
        r.setItemCount(11);
        assertEquals(1, r.getSelectedIndex());
        assertEquals(6, r.getOppositeIndex());
        // Scrolling back by 200 stops at -120, four steps, so both indices move up by four.
        r.scrollBackBy(200);
        assertEquals(-120f, r.getAngle(), 0);
        assertEquals(5, r.getSelectedIndex());
        assertEquals(10, r.getOppositeIndex());

        r.addVelocitySample(0, 1000);
        r.addVelocitySample(3, 1010);
        r.addVelocitySample(3, 1020);
        r.updateVelocity();
        assertEquals(45f, r.clampedStep(150, 90), 0.001f);
        // A 17-unit jump in 10 ms makes the result equal to the second argument, 90.
        r.addVelocitySample(20, 1030);
        r.updateVelocity();
        assertEquals(90f, r.clampedStep(150, 90), 0);

        r.resetVelocity();
        r.updateVelocity();
        assertEquals(0f, r.clampedStep(150, 90), 0);
    }
}
