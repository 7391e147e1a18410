/*
 * Checks what a list row offers: a tap, a long tap that opens the context menu, and the row's call
 * button, on contact rows and on history rows. The helpers fire the list's item listeners directly
 * with the row view and then idle. The resulting dialog items, started intents and provider rows
 * are compared with the seeded data.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.Device;

/** What a tap, a long tap, the right button and the context menu do with a list row. */
public class RowActionsTest extends AppTestBase {

    private static View tap(aContactActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.contactlist);
        View view = row(activity, position);
        // The position doubles as the item id.
        list.performItemClick(view, position, position);
        Device.idle();
        return view;
    }

    private static void longTap(aContactActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.contactlist);
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, position), position, position);
        Device.idle();
    }

    @Test
    public void tapListsTheNumbersAndRightButtonOpensTheDetails() {
        aContactActivity activity = start();
        View ivan = tap(activity, 2);
        assertEquals(Arrays.asList("+7 916 123-45-67\nMobile", "8 495 111-22-33\nWork"), items());
        choose(1);
        assertEquals("tel://8 495 111-22-33", nextStarted(activity).getDataString());

        // The row's call button opens CalllogDetails for Ivan, whose contact id is 1.
        ivan.findViewById(R.id.call_button).performClick();
        Intent details = nextStarted(activity);
        assertEquals(CalllogDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(1L, details.getLongExtra("contact_details_id", -1));
    }

    @Test
    public void contextMenuOffersWhatTheRowAllows() {
        aContactActivity activity = start();
        longTap(activity, 2);
        assertEquals(Arrays.asList("Details", "Call", "Numbers", "SMS", "Edit contact", "Add to favorites",
                "Copy number", "Contact groups", "Delete contact"), items());

        click(activity, R.id.btnHistory);
        // The newest history row, +78005550000, belongs to no contact. Its menu therefore offers
        // to create or extend a contact instead of edit, favorites and groups.
        assertEquals("+78005550000", text(row(activity, 0).findViewById(R.id.name)));
        longTap(activity, 0);
        assertEquals(Arrays.asList("Details", "Call", "SMS", "New contact", "Add to contact", "Copy number",
                "Delete from history"), items());
        choose("New contact");
        Intent insert = nextStarted(activity);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+78005550000", insert.getStringExtra("phone"));
    }

    @Test
    public void contextActionsChangeTheContact() {
        aContactActivity activity = start();
        // Row 1 is Boris Ivanov, contact 3; starring him raises the starred raw contacts from 2 to
        // 3.
        longTap(activity, 1);
        choose("Add to favorites");
        assertEquals(3, count(RawContacts.CONTENT_URI, "starred = 1"));

        longTap(activity, 1);
        choose("Copy number");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+7 495 222-33-44", clipboard.getText().toString());

        longTap(activity, 1);
        choose("Contact groups");
        assertEquals(Arrays.asList("Friends", "Work"), items());
        // Index 0 checks Friends and the positive button saves it, leaving Boris with two group
        // membership rows.
        choose(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, count(Data.CONTENT_URI, "contact_id = 3 AND mimetype = 'vnd.android.cursor.item/group_membership'"));

        longTap(activity, 1);
        choose("SMS");
        assertEquals("+7 495 222-33-44", nextStarted(activity).getData().getSchemeSpecificPart());

        longTap(activity, 1);
        choose("Delete contact");
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting removes his data rows and the contact row itself, and the list reloads without
        // him.
        assertEquals(0, count(Data.CONTENT_URI, "contact_id = 3"));
        assertEquals(0, count(Contacts.CONTENT_URI, "_id = 3"));
        assertFalse(names(activity).contains("Boris Ivanov"));
    }

    @Test
    public void deleteFromHistoryRemovesEveryCallOfTheCollapsedRow() {
        aContactActivity activity = start();
        click(activity, R.id.btnHistory);
        // "[2]" shows this collapsed row stands for two calls of +79161234567. Deleting it removes
        // both, so 8 calls become 6 and the 7 groups become 6.
        assertEquals("[2]", text(row(activity, 2).findViewById(R.id.calllog_count)));
        longTap(activity, 2);
        choose("Delete from history");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(Calls.CONTENT_URI, "number = '+79161234567'"));
        assertEquals(6, count(Calls.CONTENT_URI, null));
        assertEquals("Calls grouped by number and day (6)", header(activity));
    }
}
