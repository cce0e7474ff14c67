/*
 * Drives SettingsActivity end to end, with a fake contacts provider and the shortcut list seeded
 * in shared preferences before each launch. Helpers scroll, tap, pick a contact and feed raw touch
 * streams to the DndListView preview. The main looper is advanced in 16 ms frames so that row
 * animations and long-press timers run. Each test checks what the list shows, the "shortcut_list"
 * string saved as comma-separated phone ids, and whether the list is enabled again once its
 * animations end.
 */
package com.norvevio.quickcontact.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.settings.dnd.DndListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Phone rows 1..12 named "Name1".."Name12"; any other id is not in the address book. */
    public static class PhonesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String last = uri.getLastPathSegment();
            // A picked row arrives as a content URI ending in its id, while a selection query
            // passes the id as its first argument, so the provider takes whichever one is given:
            // ".../phones/9" gives 9 even when args is null.
            long id = Long.parseLong(last.matches("\\d+") ? last : args[0]);
            MatrixCursor cursor = new MatrixCursor(projection);
            // Ids outside 1..12 get an empty cursor with the requested columns, which is how a
            // stored id such as 99 stands for a contact that no longer exists.
            if (id < 1 || id > 12) return cursor;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                // Each row follows the caller's projection: id 7 yields _ID 7, DISPLAY_NAME
                // "Name7" and NUMBER "5557", and null for any other column.
                row[i] = column.equals(Phone._ID) ? (Object) id
                        : column.equals(Phone.DISPLAY_NAME) ? "Name" + id
                        : column.equals(Phone.NUMBER) ? "555" + id : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private DndListView list;

    @Before
    public void setUp() {
        // The provider is registered under the contacts authority, so every Phone query the
        // activity makes reaches PhonesProvider.
        Robolectric.setupContentProvider(PhonesProvider.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    private void open(String stored) {
        // commit() writes synchronously, so the list is already stored when the activity reads it
        // during setup().
        app.getSharedPreferences("preference_db", Context.MODE_PRIVATE).edit()
                .putString("shortcut_list", stored).commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = (DndListView) activity.findViewById(R.id.settings_preview_list);
        // The preview rows are laid out and animated over later frames, so time is let pass before
        // the tests read rows.
        idle(100);
    }

    /** Lets time pass a frame at a time. */
    private static void idle(long ms) {
        // A 100 ms idle runs as seven 16 ms frames (0, 16, … 96), so choreographer callbacks and
        // animations advance as they would on screen.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private String stored() {
        return app.getSharedPreferences("preference_db", Context.MODE_PRIVATE)
                .getString("shortcut_list", null);
    }

    private View row(int position) {
        // ListView children hold only the attached rows, so an adapter position is shifted by the
        // first visible position: with position 3 first on screen, position 5 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Names on the visible rows, "+" for the add cell. */
    private List<String> shownRows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.app_name_tv);
            // The add cell hides its name view, which is how it is told apart from contact rows.
            names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "+");
        }
        return names;
    }

    private void clickAdd() {
        // The add cell is the last adapter item and may be scrolled off, so it is brought on
        // screen before its child view is looked up.
        list.setSelection(list.getCount() - 1);
        idle(50);
        row(list.getCount() - 1).findViewById(R.id.empty_slot_bg_view).performClick();
    }

    /** Hands the picked phone row back the way the contact picker does. */
    private void pick(long id) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, picker.intent.getType());
        // The result carries the Phone content URI with the id appended, which PhonesProvider
        // parses from the last path segment.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(id))));
    }

    private void touch(int action, long downTime, int y) {
        // Every event of one gesture shares its downTime, and all events touch the horizontal
        // middle of the list.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                list.getWidth() / 2f, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Long-presses the row grabY below its top, moves the finger by dy in steps and holds it. */
    private void longPressAndDrag(int position, int grabY, int dy, long holdMs) {
        int y = row(position).getTop() + grabY;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, y);
        // 700 ms is held before moving, longer than the platform's default 500 ms long-press
        // timeout, so the drag starts as a long press.
        idle(700);
        for (int step = 1; step <= 4; step++) {
            // Integer division spreads dy over four moves: with dy 100 the finger goes to +25,
            // +50, +75 and +100.
            touch(MotionEvent.ACTION_MOVE, down, y + dy * step / 4);
            idle(20);
        }
        idle(holdMs);
        touch(MotionEvent.ACTION_UP, down, y + dy);
        idle(1000);
    }

    /** Below the icon: the name under the row's bottom edge. */
    private int nameY() {
        // Ten pixels above the bottom of row 0 lies its name, so the grab lands below the icon and
        // its delete badge.
        return row(0).getHeight() - 10;
    }

    @Test
    public void opensWithStoredContactsAndAddCellAndAsksForTheMissingPermission() {
        // READ_CONTACTS stays granted from setUp, so CALL_PHONE should be the only permission the
        // activity asks for.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        open("2,5");
        assertEquals(Arrays.asList("Name2", "Name5", "+"), shownRows());
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void addCellPicksAContactThatIsShownAndSaved() {
        // An empty stored string means no contacts, leaving only the add cell.
        open("");
        assertEquals(Arrays.asList("+"), shownRows());
        clickAdd();
        pick(9);
        idle(1000);
        // The picked id is saved on its own, with no separator, when it is the only entry.
        assertEquals("9", stored());
        assertEquals(Arrays.asList("Name9", "+"), shownRows());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addCellIsDrawnOnTheListBackground() {
        open("");
        View cell = row(0);
        View slot = cell.findViewById(R.id.empty_slot_bg_view);
        int background = app.getResources().getColor(R.color.settings_preview_list_background);
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap starts filled with the list background, so any pixel the cell draws over it
        // counts as changed.
        bitmap.eraseColor(background);
        cell.draw(new Canvas(bitmap));
        int changed = 0;
        for (int x = slot.getLeft(); x < slot.getRight(); x++) {
            // Only the middle row of the slot is sampled; more than half of its width must differ
            // from the background.
            changed += bitmap.getPixel(x, (slot.getTop() + slot.getBottom()) / 2) != background ? 1 : 0;
        }
        assertTrue(changed > slot.getWidth() / 2);
    }

    @Test
    public void deleteBadgeRemovesTheContactAndSaves() {
        open("1,2,3");
        row(0).findViewById(R.id.delete_badge_iv).performClick();
        // The new order is saved at the moment of the click, before the removal animation has run.
        assertEquals("2,3", stored());
        idle(1000);
        assertEquals(Arrays.asList("Name2", "Name3", "+"), shownRows());
    }

    @Test
    public void longPressAndDragReordersAndSaves() {
        open("1,2,3");
        // The drag covers the distance from row 0 down to row 2, so contact 1 lands in the third
        // place and "1,2,3" becomes "2,3,1".
        longPressAndDrag(0, nameY(), row(2).getTop() - row(0).getTop(), 0);
        assertEquals("2,3,1", stored());
        assertEquals(Arrays.asList("Name2", "Name3", "Name1", "+"), shownRows());
        // The list is disabled while rows move, so once the drop has settled it must be enabled
        // again.
        assertTrue(list.isEnabled());
    }

    @Test
    public void dragAfterOneWithASuppliedBitmapDrawsASnapshotUnderTheFinger() {
        open("1,2,3");
        // The supplied 10x10 bitmap is used by the first drag; the second drag checks the snapshot
        // that is drawn after it.
        list.setDragItemBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        longPressAndDrag(0, nameY(), row(1).getTop() - row(0).getTop(), 0);
        // A move of one row height swaps the first two contacts.
        assertEquals("2,1,3", stored());

        int y = row(0).getTop() + nameY();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, y);
        idle(700);
        touch(MotionEvent.ACTION_MOVE, down, y + 20);
        // The finger stays down here, so the drag is still live when the list is drawn.
        idle(300);
        final List<Bitmap> drawn = new ArrayList<>();
        // The canvas records every bitmap drawn instead of painting it, so the order of drawing
        // can be checked.
        list.dispatchDraw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        });
        touch(MotionEvent.ACTION_UP, down, y + 20);
        idle(1000);
        // the children's icons come first, then the row's snapshot over them
        Bitmap last = drawn.get(drawn.size() - 1);
        // A snapshot of the grabbed row has the row's size, unlike the 10x10 bitmap supplied
        // before the first drag.
        assertEquals(row(0).getWidth(), last.getWidth());
        assertEquals(row(0).getHeight(), last.getHeight());
    }

    @Test
    public void addWithTenChosenShowsTheMaximumToast() {
        // 99 is no longer in the address book: it stays chosen but gets no row
        open("1,2,3,4,5,6,7,8,9,99");
        clickAdd();
        assertEquals(activity.getString(R.string.settings_maximum_number, 10),
                ShadowToast.getTextOfLatestToast());
        // With the list full, tapping the add cell shows only the toast and launches no contact
        // picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void dragHeldAtTheBottomEdgeScrollsTheListAndSavesTheMove() {
        open("1,2,3,4,5,6,7,8");
        assertTrue(list.getLastVisiblePosition() < 8);
        // toEdge moves the grab point to 5 px above the bottom padding of the list, inside the
        // zone where a held drag scrolls.
        int toEdge = list.getHeight() - list.getPaddingBottom() - 5 - (row(0).getTop() + nameY());
        // The finger is held there for 1500 ms so the list scrolls and contact 1 can be carried
        // past row 8 to the end.
        longPressAndDrag(0, nameY(), toEdge, 1500);
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertEquals("2,3,4,5,6,7,8,1", stored());
    }

    @Test
    public void addedRowGrowsInWhileTheListWaitsForTheAnimation() {
        // frames come one vsync at a time, so the animation can be seen halfway
        ShadowChoreographer.setPaused(true);
        open("1,2");
        clickAdd();
        pick(6);
        idle(100);
        View added = row(2);
        assertEquals("Name6", ((TextView) added.findViewById(R.id.app_name_tv)).getText().toString());
        // Partway through, the added row is both faded and scaled down.
        assertTrue(added.getAlpha() < 1f && added.getScaleX() < 1f);
        // The list stays disabled until the add animation ends.
        assertFalse(list.isEnabled());
        idle(1000);
        assertEquals(1f, added.getAlpha(), 0f);
        assertTrue(list.isEnabled());
    }

    @Test
    public void formerAddCellNoLongerTakesTapsAndLongPressesOnceItHoldsAContact() {
        open("1");
        clickAdd();
        pick(4);
        idle(1000);
        View bg = row(1).findViewById(R.id.empty_slot_bg_view);
        // performClick returns false when no click listener is set, so the former add slot no
        // longer opens the picker.
        assertFalse(bg.performClick());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // grabbed on its background, just under the icon
        longPressAndDrag(1, bg.getBottom() - 2, row(0).getTop() - row(1).getTop(), 0);
        assertEquals("4,1", stored());
    }
}
