/*
 * Robolectric tests of FloatingCmdService. Each test starts the service, lets the main looper run,
 * and then finds its overlay views through the shadow window manager. They check that screen-off
 * and close-system-dialogs broadcasts collapse an open panel, and that screen-on adds or removes
 * the floating button according to the stored setting. They also check that a null-intent restart
 * is sticky only while the setting is on, and that dismissing the panel turns the setting off and
 * stops the service.
 */
package com.norvevio.quickcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norvevio.quickcontact.settings2.FloatingPreferences;
import com.norvevio.quickcontact.view.cmd.CmdController;
import com.norvevio.quickcontact.view.widget.CircleCmdLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FloatingCmdServiceTest {

    private FloatingCmdService service;

    @Before
    public void setUp() {
        // Started as BootCompleteReceiver does, with the setting on by default.
        service = Robolectric.buildService(FloatingCmdService.class).create().startCommand(0, 1).get();
        // Runs the work the start posted to the main looper, so the overlay windows exist before a
        // test looks them up.
        shadowMainLooper().idle();
    }

    /**
     * Searches every window root the shadow window manager holds and returns the first view with
     * the id; null when no window has it, which tests use to see that a window was removed.
     */
    private View windowView(int id) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private void tapFloatingButton() {
        View button = windowView(R.id.sub_minimized_btn);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the floating button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Lets the work the tap posted run, so the panel's state has settled before the
        // assertions.
        shadowMainLooper().idle();
    }

    @Test
    public void screenOffAndSystemDialogsCollapseTheOpenPanel() {
        CircleCmdLayout circle = (CircleCmdLayout) windowView(R.id.cmd_layout);

        tapFloatingButton();
        assertFalse(circle.isCollapsed());
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowMainLooper().idle();
        assertTrue(circle.isCollapsed());

        tapFloatingButton();
        assertFalse(circle.isCollapsed());
        service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowMainLooper().idle();
        assertTrue(circle.isCollapsed());
    }

    @Test
    public void screenOnReappliesTheSetting() {
        assertNotNull(windowView(R.id.sub_minimized_btn));

        // Screen-on makes the service apply the stored setting: off removes the floating button's
        // window, on adds it back.
        FloatingPreferences.setFloatingTouchOn(service, false);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowMainLooper().idle();
        assertNull(windowView(R.id.sub_minimized_btn));

        FloatingPreferences.setFloatingTouchOn(service, true);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowMainLooper().idle();
        assertNotNull(windowView(R.id.sub_minimized_btn));
    }

    @Test
    public void restartWithNullIntentStaysStickyOnlyWhenOn() {
        // A null intent, as a sticky restart brings, gets a result that follows the stored
        // setting.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));

        FloatingPreferences.setFloatingTouchOn(service, false);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3));
    }

    @Test
    public void panelDismissTurnsSettingOffAndStopsService() throws Exception {
        ShadowService shadowService = shadowOf(service);
        assertEquals(13522, shadowService.getLastForegroundNotificationId());

        // Reads the private floatingPanel field by reflection, so the test can call dismiss(true)
        // on the panel directly.
        Field panel = FloatingCmdService.class.getDeclaredField("floatingPanel");
        panel.setAccessible(true);
        ((CmdController) panel.get(service)).dismiss(true);

        // Dismissing with true stores the setting as off, leaves the foreground state and stops
        // the service from inside.
        assertFalse(FloatingPreferences.isFloatingTouchOn(service));
        assertTrue(shadowService.isForegroundStopped());
        assertTrue(shadowService.isStoppedBySelf());
    }
}
