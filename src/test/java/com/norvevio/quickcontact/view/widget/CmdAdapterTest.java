/*
 * Checks with Robolectric that the contact adapter keeps its saved id keys and its views in the
 * same order after items are moved or removed. It also checks that a contact's view shows the name
 * and hands that contact to the click listener. Each test builds its own list and adapter, so only
 * the application context is shared.
 */
package com.norvevio.quickcontact.view.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norvevio.quickcontact.R;
import com.norvevio.quickcontact.contacts.Contact;
import com.norvevio.quickcontact.contacts.ShortcutContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CmdAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The string id becomes the contact's saved key; the 3 and true arguments are passed as they
     * stand.
     */
    private static ShortcutContact contact(String id, String name) {
        ShortcutContact c = new ShortcutContact(id, 3, true);
        c.displayName = name;
        return c;
    }

    @Test
    public void reorderAndRemoveKeepSavedKeysAndViewsAligned() {
        // A header first and a divider last wrap three contacts, so adapter positions 1 to 3 are
        // the contacts.
        ArrayList<ShortcutContact> items = new ArrayList<>(Arrays.asList(ShortcutContact.createHeader(),
                contact("11", "Ann"), contact("22", "Bob"), contact("33", "Cy"), ShortcutContact.createDivider()));
        CmdAdapter adapter = new CmdAdapter(items, null);
        // Views are fetched before any reordering, so the later assertSame checks prove the
        // adapter moves these same objects rather than building new ones.
        View ann = adapter.getView(context, 1);
        View bob = adapter.getView(context, 2);
        View cy = adapter.getView(context, 3);
        // the keys are the contact ids, header and add tile left out
        assertEquals(Arrays.asList("11", "22", "33"), adapter.getIdStrings());

        // Moving position 3 to 1 shifts Ann and Bob down one: 11,22,33 becomes 33,11,22, and Bob
        // moves from position 2 to 3.
        adapter.moveItem(3, 1);
        assertEquals(Arrays.asList("33", "11", "22"), adapter.getIdStrings());
        assertSame(cy, adapter.getView(context, 1));
        assertSame(bob, adapter.getView(context, 3));

        // Moving position 1 to 2 swaps neighbours: 33,11,22 becomes 11,33,22.
        adapter.moveItem(1, 2);
        assertEquals(Arrays.asList("11", "33", "22"), adapter.getIdStrings());
        assertSame(ann, adapter.getView(context, 1));

        // Removing position 2 drops id 33, and Bob's view moves up from 3 to 2; the count of 4 is
        // the header, two contacts and the divider.
        adapter.removeItem(2);
        assertEquals(Arrays.asList("11", "22"), adapter.getIdStrings());
        assertSame(bob, adapter.getView(context, 2));
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void contactButtonShowsNameAndHandsItsContactToTheListener() {
        final Contact[] clicked = new Contact[1];
        ShortcutContact bob = contact("22", "Bob");
        // A one-element array holds the clicked contact because a lambda can only capture
        // effectively final locals.
        CmdAdapter adapter = new CmdAdapter(new ArrayList<>(Arrays.asList(bob)), (v, c) -> clicked[0] = c);

        // With no header in this list, position 0 is the contact itself.
        View view = adapter.getView(context, 0);
        assertEquals("Bob", ((TextView)view.findViewById(R.id.item_text)).getText().toString());
        view.findViewById(R.id.item_btn).performClick();
        assertSame(bob, clicked[0]);
    }
}
