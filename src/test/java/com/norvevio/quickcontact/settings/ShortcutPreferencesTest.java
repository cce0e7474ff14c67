/*
 * Checks how ShortcutPreferences saves and reads the shortcut ids in the "shortcut_list" entry of
 * the "preference_db" store. It keeps the given order, keeps only the first ten ids, cuts a longer
 * stored list to ten when it is read, and saves an empty list as an empty string.
 */
package com.norvevio.quickcontact.settings;

import android.content.Context;

import com.norvevio.quickcontact.settings2.ShortcutPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String stored() {
        return context.getSharedPreferences("preference_db", Context.MODE_PRIVATE)
                .getString("shortcut_list", null);
    }

    @Test
    public void savedOrderIsKeptAndOnlyTheFirstTenCount() {
        ShortcutPreferences store = new ShortcutPreferences(context);
        // Twelve ids go in and only the first ten are saved, in the order given, so "10" and "11"
        // are dropped.
        store.setShortcuts(new ArrayList<>(Arrays.asList("12", "3", "7", "1", "2", "4", "5", "6", "8", "9", "10", "11")));
        assertEquals("12,3,7,1,2,4,5,6,8,9", stored());
        // A fresh instance reads the stored string again, so this shows the order survives a save.
        assertEquals(Arrays.asList("12", "3", "7", "1", "2", "4", "5", "6", "8", "9"),
                new ShortcutPreferences(context).getShortcuts());

        // a longer list already in the store is cut to ten as well
        context.getSharedPreferences("preference_db", Context.MODE_PRIVATE).edit()
                .putString("shortcut_list", "1,2,3,4,5,6,7,8,9,10,11").commit();
        // The store is written directly here, so the cut to ten must happen when the list is read,
        // not only when it is saved.
        assertEquals(10, store.getShortcuts().size());
    }

    @Test
    public void emptyStoreHoldsNoShortcuts() {
        ShortcutPreferences store = new ShortcutPreferences(context);
        assertTrue(store.getShortcuts().isEmpty());
        store.setShortcuts(new ArrayList<String>());
        // An empty list is saved as an empty string, not removed, and reading it back gives no
        // ids.
        assertEquals("", stored());
        assertTrue(store.getShortcuts().isEmpty());
    }
}
