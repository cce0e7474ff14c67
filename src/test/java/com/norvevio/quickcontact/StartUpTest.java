/*
 * Checks two start-up paths under Robolectric. The first is that the running Application is the
 * instance the app exposes and that the ad SDK has an app id. The second is that a boot-completed
 * broadcast starts FloatingCmdService only while the floating-touch setting is on. Both tests read
 * the started-service queue or SDK state after the app has set them up.
 */
package com.norvevio.quickcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.ads.MobileAds;
import com.norvevio.quickcontact.settings2.FloatingPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void applicationStartsAdSdk() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, QCApplication.getInstance());
        // Nothing in the test sets the app id, so it must already be set by the time the
        // Application has been created.
        assertNotNull(MobileAds.getInitializedAppId());
    }

    @Test
    public void bootStartsFloatingServiceOnlyWhenSettingIsOn() {
        Application app = RuntimeEnvironment.getApplication();

        FloatingPreferences.setFloatingTouchOn(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered through the main looper, so it is run before the
        // started-service queue is read.
        shadowMainLooper().idle();
        assertNull(shadowOf(app).getNextStartedService());

        FloatingPreferences.setFloatingTouchOn(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowMainLooper().idle();
        assertEquals(FloatingCmdService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
