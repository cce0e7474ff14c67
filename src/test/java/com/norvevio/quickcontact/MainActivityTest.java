/*
 * Robolectric tests of MainActivity. They cover how it asks for the contacts and call permissions,
 * the dialog it shows once they were denied for good, and the wait for the overlay permission.
 * They also check that the on/off row starts and stops the floating service through
 * FloatingCmdIntentService, and where the other rows lead. A helper runs each intent-service
 * request by hand and collects the services it started or bound. Each test begins with the overlay
 * permission granted and PermissionRequester's static cache cleared.
 */
package com.norvevio.quickcontact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;

import com.norvevio.quickcontact.permission.PermissionRequester;
import com.norvevio.quickcontact.settings.SettingsActivity;
import com.norvevio.quickcontact.settings2.FloatingPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The overlay permission is granted by default, so opening the activity goes on to the
        // runtime permission request; one test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        // Cleared before each test as well, in case an earlier test class left the cache filled.
        clearDeniedForGoodCache();
    }

    // PermissionRequester caches the "denied for good" set statically; each test, here and in the
    // other classes, starts as a fresh install, whose preference file is empty.
    @After
    public void clearDeniedForGoodCache() throws Exception {
        Field cache = PermissionRequester.class.getDeclaredField("neverAskPermissions");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private MainActivity open() {
        // setup() takes the activity through create, start and resume, by which point the tests
        // expect the permission request.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void deny(MainActivity activity) {
        // Checks that the contacts and call permissions are asked for together, in that order,
        // then reports both as denied under the same request code.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE},
                request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void opensWithStoredSettingAndRequestsPermissions_denialCloses() {
        MainActivity activity = open();

        // The switch shows the stored setting, which is on in a fresh install.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.main_switch_sw_onoff)).isChecked());
        assertFalse(activity.isFinishing());
        deny(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsDeniedForGood_dialogOffersAppSettingsAndCancelCloses() {
        // The first opening's denial is recorded, so the next opening shows the dialog instead of
        // the system request.
        deny(open());

        MainActivity activity = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Drops the activities started so far, so the next one read is the one the positive button
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        // Sending the user to the app details keeps the activity open.
        assertFalse(activity.isFinishing());

        MainActivity other = open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        // The negative button finishes the activity that shows the dialog.
        assertTrue(other.isFinishing());
    }

    @Test
    public void deniedForGoodIsSavedBesideAnEarlierRecord() throws Exception {
        // READ_CONTACTS was denied for good in an earlier run and has since been granted
        app.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putStringSet(
                "NEVER_ASK_PERMISSIONS", Collections.singleton(Manifest.permission.READ_CONTACTS)).commit();
        // Only CALL_PHONE is still missing, so it is the only permission requested.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = open();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // Reads the preference file from disk rather than through SharedPreferences, so the check
        // covers what was actually written.
        String saved = new String(Files.readAllBytes(app.getSharedPreferencesPath("APP_PREF").toPath()));
        assertTrue(saved.contains(Manifest.permission.CALL_PHONE));
    }

    @Test
    public void withoutOverlayPermission_requestsItAndWaitsForResume() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Without the overlay permission, the activity opens the system overlay screen for its
        // package and requests no runtime permissions.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming after the grant is what lets the activity go on to the runtime
        // permission request.
        controller.pause().resume();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.main_switch_sw_onoff)).isChecked());
        deny(activity);
    }

    @Test
    public void switchRow_turnsPanelOnAndOffThroughTheServices() {
        // Stored as off before opening, so the switch starts unchecked.
        FloatingPreferences.setFloatingTouchOn(app, false);
        MainActivity activity = open();
        FloatingCmdService service = Robolectric.buildService(FloatingCmdService.class).create().get();
        // Binding to FloatingCmdService in this test hands back the binder of this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FloatingCmdService.class), service.onBind(null));
        ShadowService shadowService = shadowOf(service);
        assertFalse(((SwitchCompat) activity.findViewById(R.id.main_switch_sw_onoff)).isChecked());

        // Clicking the whole row toggles the setting and sends a request to
        // FloatingCmdIntentService.
        activity.findViewById(R.id.main_switch_container).performClick();
        assertTrue(FloatingPreferences.isFloatingTouchOn(app));
        // the service is not running yet: turning on starts and binds it, turning off only binds it
        assertEquals(2, handleNextRequest(1004).size());
        assertEquals(13522, shadowService.getLastForegroundNotificationId());
        assertFalse(shadowService.isForegroundStopped());

        activity.findViewById(R.id.main_switch_container).performClick();
        assertFalse(FloatingPreferences.isFloatingTouchOn(app));
        // Turning off sends the other request type; handling it only binds, and the service leaves
        // the foreground.
        assertEquals(1, handleNextRequest(1003).size());
        assertTrue(shadowService.isForegroundStopped());
        assertFalse(FloatingPreferences.isFloatingTouchOn(app));
    }

    // Runs the request MainActivity sent to FloatingCmdIntentService, as its worker thread does, and
    // returns the services that the request started or bound (Robolectric lists both as started).
    private List<Intent> handleNextRequest(int type) {
        // Takes the next started service intent, which must target the intent service and carry
        // the expected type extra.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FloatingCmdIntentService.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra("type", -1));
        // onHandleIntent is called directly on the test thread, and the main looper then runs what
        // it posted.
        Robolectric.buildService(FloatingCmdIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowMainLooper().idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Cleared, so the next call counts only its own starts and binds.
        shadowOf(app).clearStartedServices();
        return started;
    }

    @Test
    public void rows_openSettingsPrivacyStoreAndDeveloperPages() {
        MainActivity activity = open();
        // Clears the activities started while opening, so each click's intent is the next one
        // read.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.main_actions_container).performClick();
        assertEquals(new ComponentName(app, SettingsActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());

        activity.findViewById(R.id.main_other_privacy_container).performClick();
        assertEquals("https://apps.example/quick-contact/", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.main_other_more_container).performClick();
        assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Rate: the web page when no store app takes market://, the store app when one does.
        String market = "market://details?id=" + app.getPackageName();
        String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        // From here on, starting an activity that no intent resolves to fails, so the rate row has
        // to pick a target that resolves.
        shadowOf(app).checkActivities(true);
        handle(web);
        activity.findViewById(R.id.main_other_rate_container).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the store scheme resolves too, the rate row uses it instead of the web page.
        handle(market);
        activity.findViewById(R.id.main_other_rate_container).performClick();
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void handle(String uri) {
        // Registers a resolver entry for ACTION_VIEW on the uri, so the package manager reports an
        // activity for it; only the resolution matters here.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }
}
