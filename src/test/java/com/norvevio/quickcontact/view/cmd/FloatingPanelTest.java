/*
 * Runs the floating panel as the app wires it: FloatingCmdService is started with the
 * floating-touch setting on and a seeded shortcut list. The test then finds the two windows it
 * adds to the WindowManager, the main layer and the small floating button. Taps, key events and
 * timed touch streams are sent to those views, and the main looper is advanced by fixed amounts so
 * that long presses, animations and saves finish. The tests check started activities, visibility,
 * and the location, shortcut order and rotation angle saved in preferences.
 */
package com.norvevio.quickcontact.view.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norvevio.quickcontact.FloatingCmdService;
import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.contacts.ShortcutContact;
import com.norvevio.quickcontact.settings.SettingsActivity;
import com.norvevio.quickcontact.settings2.FloatingPreferences;
import com.norvevio.quickcontact.settings2.ShortcutPreferences;
import com.norvevio.quickcontact.view.widget.TrashBoxLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The floating panel's jobs, through FloatingCmdService and CmdController as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPanelTest {

    /** Answers the Phone query Contact.loadFromContacts makes: id n is "Name n" with number 555n. */
    public static class FakeContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // Every query returns one row built from the first selection argument, with values
            // placed by position: id, name, two nulls, then number. The projection must therefore
            // list five columns in that order.
            c.addRow(new Object[]{Long.parseLong(args[0]), "Name " + args[0], null, null, "555" + args[0]});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private ServiceController<FloatingCmdService> service;
    private ViewGroup mainRoot;
    private View subButton;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // The provider is registered under the contacts authority, so the service's Phone queries
        // reach FakeContacts.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    private void start(String... ids) {
        FloatingPreferences.setFloatingTouchOn(app, true);
        // The setting and the shortcut ids are stored before the service is created, because the
        // service builds its views from them.
        new ShortcutPreferences(app).setShortcuts(new ArrayList<>(Arrays.asList(ids)));
        service = Robolectric.buildService(FloatingCmdService.class).create().startCommand(0, 1);
        idle(100);
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        for (View v : views) {
            // The main layer is found by its root id, and the only other window holds the floating
            // button.
            if (v.getId() == R.id.main_root_layout) {
                mainRoot = (ViewGroup) v;
            } else {
                subButton = v.findViewById(R.id.sub_minimized_btn);
            }
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x, float y) {
        touch(v, action, x, y, SystemClock.uptimeMillis());
    }

    private static void touch(View v, int action, float x, float y, long t) {
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
        idle(1000);
    }

    private View circle() {
        return mainRoot.findViewById(R.id.cmd_layout);
    }

    /** The item button of the circle's child whose contact has the given type (and id, for contacts). */
    private View item(int type, long id) {
        ViewGroup circle = (ViewGroup) circle();
        // The loop starts at child 1, skipping the shadow view at index 0.
        for (int i = 1; i < circle.getChildCount(); ++i) {
            View btn = circle.getChildAt(i).findViewById(R.id.item_btn);
            ShortcutContact c = (ShortcutContact) btn.getTag();
            // Type 3 tiles are contacts and are also matched on id; the other types appear once
            // each, so type alone picks them.
            if (c.type == type && (type != 3 || c.id == id)) {
                return btn;
            }
        }
        throw new AssertionError("no item " + type + "/" + id);
    }

    /** Centre of v in the coordinates of the main layer. */
    private Point centre(View v) {
        int[] a = new int[2];
        int[] b = new int[2];
        v.getLocationInWindow(a);
        mainRoot.getLocationInWindow(b);
        // Both window locations are subtracted, so the point is in main-layer coordinates, the
        // ones touch events on the circle use.
        return new Point(a[0] - b[0] + v.getWidth() / 2, a[1] - b[1] + v.getHeight() / 2);
    }

    private boolean circleOpen() {
        return mainRoot.getVisibility() == View.VISIBLE && circle().isShown();
    }

    private void open() {
        tap(subButton);
        assertTrue(circleOpen());
    }

    private void assertStarted(String action, String data) {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Explicit intents have no action, so their class name stands in for it; the settings
        // launch is checked this way.
        assertEquals(action, i.getAction() == null ? i.getComponent().getClassName() : i.getAction());
        // Calls carry a tel: URI as their data, while the settings launch from the add tile marks
        // itself with a "from" extra.
        assertEquals(data, i.getDataString() != null ? i.getDataString() : i.getStringExtra("from"));
        // Activities started from the service's context need FLAG_ACTIVITY_NEW_TASK.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Holds the floating button for 600 ms, then drags it to the main layer point (x, y) in four moves. */
    private void dragButton(int x, int y, long stepMs) {
        holdButton();
        dragHeldButton(x, y, stepMs);
    }

    private void holdButton() {
        touch(subButton, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding for 600 ms first turns the touch into a drag of the button.
        idle(600);
    }

    private void dragHeldButton(int x, int y, long stepMs) {
        int[] loc = new int[2];
        subButton.getLocationOnScreen(loc);
        long t = SystemClock.uptimeMillis();
        for (int k = 1; k <= 4; ++k) {
            t += stepMs;
            // Move coordinates are relative to the button, so the screen target less the button's
            // screen position is added to the 10,10 press point, a quarter per step.
            touch(subButton, MotionEvent.ACTION_MOVE, 10 + (x - loc[0]) * k / 4f, 10 + (y - loc[1]) * k / 4f, t);
            idle(20);
        }
        // The release reuses the last move's time, so stepMs alone sets the speed the tracker
        // sees.
        touch(subButton, MotionEvent.ACTION_UP, 10 + x - loc[0], 10 + y - loc[1], t);
        idle(1000);
    }

    @Test
    public void serviceShowsFloatingButton() {
        start("1", "2");
        assertNotNull(mainRoot);
        assertNotNull(subButton);
        assertTrue(subButton.isShown());
        assertEquals(View.GONE, mainRoot.getVisibility());
    }

    @Test
    public void tapOpensCircleOfContacts() {
        start("1", "2");
        tap(subButton);
        assertEquals(View.VISIBLE, mainRoot.getVisibility());
        ViewGroup circle = (ViewGroup) circle();
        assertTrue(circle.isShown());
        // shadow view, header, two contacts, add tile
        assertEquals(5, circle.getChildCount());
        // The centre item (type 2), both contacts and the add tile (type 1) must all be on screen.
        for (View v : new View[]{item(2, 0), item(3, 1), item(3, 2), item(1, 0)}) {
            assertTrue(v.isShown());
        }
    }

    @Test
    public void tapContactCallsIt() {
        start("1", "2");
        open();
        item(3, 2).performClick();
        idle(1000);
        assertStarted(Intent.ACTION_CALL, "tel:5552");
        assertFalse(circleOpen());
    }

    @Test
    public void centreBackgroundBackAndVolumeClose() {
        start("1");
        open();
        item(2, 0).performClick();
        idle(1000);
        assertFalse(circleOpen());

        open();
        // A tap at 1,1 falls on the circle's background rather than on any tile.
        touch(circle(), MotionEvent.ACTION_DOWN, 1, 1);
        touch(circle(), MotionEvent.ACTION_UP, 1, 1);
        idle(1000);
        assertFalse(circleOpen());

        for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            open();
            // The main layer handles keys itself, since it is a separate window.
            mainRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            mainRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            idle(1000);
            assertFalse(circleOpen());
        }
        assertTrue(subButton.isShown());
    }

    @Test
    public void settingsButtonOpensSettings() {
        start("1");
        open();
        mainRoot.findViewById(R.id.settings_btn).performClick();
        idle(1000);
        assertStarted(SettingsActivity.class.getName(), null);
        assertFalse(circleOpen());
    }

    @Test
    public void addTileLeadsToAddingShortcuts() {
        start("1");
        open();
        item(1, 0).performClick();
        idle(1000);
        assertStarted(SettingsActivity.class.getName(), "start_from_cmd");
    }

    @Test
    public void dragSnapsToSideAndSaves() {
        start("1");
        dragButton(30, 200, 200);
        float[] saved = FloatingPreferences.getFloatingLocation(app);
        // x is saved as a fraction of the width, and a drop at 30 px ends on the left side.
        assertTrue(saved[0] >= 0 && saved[0] < 0.5f);
        assertTrue(subButton.isShown());
        assertEquals(View.GONE, mainRoot.getVisibility());
    }

    @Test
    public void holdAndDropOnTrashDismisses() {
        start("1");
        TrashBoxLayout trash = (TrashBoxLayout) mainRoot.findViewById(R.id.trashbox_layout);
        holdButton();
        assertTrue(trash.isShown());
        Rect box = trash.getBoxRect();
        // The target is offset by half the button's size so that the button's centre lands on the
        // box centre.
        dragHeldButton(box.centerX() - subButton.getWidth() / 2, box.centerY() - subButton.getHeight() / 2, 200);
        assertFalse(FloatingPreferences.isFloatingTouchOn(app));
        // A drop on the trash turns the setting off, stops the service and removes both windows.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
    }

    @Test
    public void dragRotatesManyContactsToAStep() {
        start("1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        open();
        Point p = centre(item(3, 5));
        long t = SystemClock.uptimeMillis();
        touch(circle(), MotionEvent.ACTION_DOWN, p.x, p.y, t);
        for (int k = 1; k <= 10; ++k) {
            // Ten moves of 12 px upward, 20 ms apart, drag the touched contact 120 px in 200 ms.
            touch(circle(), MotionEvent.ACTION_MOVE, p.x, p.y - 12 * k, t + 20 * k);
            idle(20);
        }
        touch(circle(), MotionEvent.ACTION_UP, p.x, p.y - 120, t + 220);
        idle(1000);
        assertNotEquals(p, centre(item(3, 5)));
        // The angle is read only after the circle has been closed with Back.
        mainRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
        int angle = ShortcutPreferences.getRevolvingAngle(app);
        // The saved angle is a nonzero multiple of 30, so the rotation ends on a step.
        assertTrue(angle != 0 && angle % 30 == 0);
    }

    /** Long-presses contact id in the open circle, drags it to the point (the trash box if null) and lifts. */
    private void longPressDrag(long id, Point to) {
        Point p = centre(item(3, id));
        long t = SystemClock.uptimeMillis();
        touch(circle(), MotionEvent.ACTION_DOWN, p.x, p.y, t);
        idle(700);
        if (to == null) {
            Rect box = ((TrashBoxLayout) mainRoot.findViewById(R.id.trashbox_layout)).getBoxRect();
            to = new Point(box.centerX(), box.centerY());
        }
        for (int k = 1; k <= 4; ++k) {
            // The moves are timed after the 700 ms hold, so the contact is already picked up when
            // it is dragged.
            touch(circle(), MotionEvent.ACTION_MOVE, p.x + (to.x - p.x) * k / 4f, p.y + (to.y - p.y) * k / 4f, t + 700 + 50 * k);
            idle(100);
        }
        touch(circle(), MotionEvent.ACTION_UP, to.x, to.y, t + 1000);
        idle(1000);
    }

    @Test
    public void longPressDragReordersAndSaves() {
        start("1", "2", "3");
        open();
        // Dropping contact 1 on contact 2's place swaps the first two.
        longPressDrag(1, centre(item(3, 2)));
        assertEquals(Arrays.asList("2", "1", "3"), new ShortcutPreferences(app).getShortcuts());
    }

    @Test
    public void longPressDropOnTrashRemovesAndSaves() {
        start("1", "2", "3");
        open();
        // A null target sends the drag to the trash box's centre.
        longPressDrag(2, null);
        assertEquals(Arrays.asList("1", "3"), new ShortcutPreferences(app).getShortcuts());
    }

    // Rules the jobs rest on.

    @Test
    public void flingSnapsToTheSideItHeadsForAndPlaceSurvivesRestart() {
        start("1");
        dragButton(20, 200, 200);
        // The window's x and y are recorded after a slow drop on the left, to compare after the
        // restart.
        WindowManager.LayoutParams left = (WindowManager.LayoutParams) subButton.getRootView().getLayoutParams();
        int leftX = left.x;
        int leftY = left.y;
        // lifted in the left half, but moving fast to the right
        dragButton(120, 200, 10);
        assertTrue(FloatingPreferences.getFloatingLocation(app)[0] > 0.5f);
        // a slow drag to the same point stays left
        dragButton(120, 200, 200);
        assertTrue(FloatingPreferences.getFloatingLocation(app)[0] < 0.5f);

        // A new service reads the saved place, so its button window is placed again at the
        // recorded x and within 1 px of y.
        service.destroy();
        start("1");
        WindowManager.LayoutParams again = (WindowManager.LayoutParams) subButton.getRootView().getLayoutParams();
        assertEquals(leftX, again.x);
        assertEquals(leftY, again.y, 1);
    }
}
