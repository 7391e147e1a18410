/*
 * Exercises CalllogDetails, which shows the calls of a history row and, for a saved contact, that
 * contact's data. Each test reaches it as a user would: the main screen's row button starts it for
 * a result, the main screen pauses, and the started intent builds the details activity. Actions in
 * the details either start intents of their own or finish with a result code for the main screen:
 * 1 makes it dial and 2 makes it refresh. Edits go through dialogs answered by the shared press
 * and choose helpers, and Device.idle lets the reloads they start finish.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.List;

import stubs.Device;

/** The call-log details of a history row and the details of a contact. */
public class DetailsTest extends AppTestBase {

    /**
     * setup runs the details through create, start and resume; idling then lets its loads fill the
     * lists.
     */
    private static CalllogDetails open(Intent intent) {
        CalllogDetails details = Robolectric.buildActivity(CalllogDetails.class, intent).setup().get();
        Device.idle();
        return details;
    }

    /** Opens the details through the right button of a row of the main screen, which pauses. */
    private CalllogDetails openFromRow(aContactActivity activity, int position) {
        // The row's call button starts the details for a result instead of placing a call.
        row(activity, position).findViewById(R.id.call_button).performClick();
        main.pause();
        return open(shadowOf(activity).getNextStartedActivityForResult().intent);
    }

    /** Opens the details of a row of the main screen's history. */
    private CalllogDetails openHistoryRow(int position) {
        aContactActivity activity = start();
        click(activity, R.id.btnHistory);
        return openFromRow(activity, position);
    }

    private static void tapRow(CalllogDetails details, int listId, int position) {
        tap((ListView) details.findViewById(listId), position);
    }

    /**
     * Runs create and then prepare on a fresh menu, so the item's visibility reflects the details
     * as they are now.
     */
    private static boolean menuVisible(CalllogDetails details, int id) {
        RoboMenu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        details.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void historyRowShowsItsCallsAndATapDialsThroughTheMainScreen() {
        CalllogDetails details = openHistoryRow(0);
        assertEquals("+78005550000", text(details.findViewById(R.id.cld_name)));
        // Each call line ends with its duration in minutes and seconds, so a 0-second call reads
        // (0:00) and a 15-second call reads (0:15).
        List<String> times = column(details, R.id.calllogdetailslistview, R.id.cld_time_duration);
        assertEquals(2, times.size());
        assertTrue(times.get(0).endsWith("(0:00)"));
        assertTrue(times.get(1).endsWith("(0:15)"));
        // Each call also shows the SIM slot it was made on.
        assertEquals(Arrays.asList("Slot 0", "Slot 1"), column(details, R.id.calllogdetailslistview, R.id.calllog_dualsim_text));
        assertTrue(menuVisible(details, 1));

        // Tapping a call finishes the details with result 1.
        tapRow(details, R.id.calllogdetailslistview, 0);
        assertTrue(details.isFinishing());
        assertEquals(1, shadowOf(details).getResultCode());
        // Handing the result to the main screen directly lets the test check that result 1 makes
        // it dial the number.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), CalllogDetails.class), 1, null);
        assertEquals("tel://+78005550000", nextStarted(main.get()).getDataString());
    }

    @Test
    public void deleteFromCallLogRemovesTheNumbersCallsAndAsksForARefresh() {
        CalllogDetails details = openHistoryRow(0);
        // Menu item 3 asks first; confirming deletes every call of the number and finishes with
        // result 2, so the main screen reloads.
        shadowOf(details).clickMenuItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(Calls.CONTENT_URI, "number = '+78005550000'"));
        assertEquals(2, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void unknownNumberHasNoCallsToDialAndCannotBeAdded() {
        // History row 5 has no number: it shows as unknown, lists no calls and hides menu item 1.
        CalllogDetails details = openHistoryRow(5);
        assertEquals("Unknown number", text(details.findViewById(R.id.cld_name)));
        assertFalse(menuVisible(details, 1));
        assertEquals(0, ((ListView) details.findViewById(R.id.calllogdetailslistview)).getCount());
    }

    private void addDetailsToIvan() {
        // Adds one row of each further data kind to contact 1, so the details show every kind; the
        // type values choose the labels.
        Device.insertData(resolver, 1, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ivan@example.com", Email.TYPE, "2");
        Device.insertData(resolver, 1, Im.CONTENT_ITEM_TYPE, Im.DATA, "ivan.p", Im.PROTOCOL, "3");
        Device.insertData(resolver, 1, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.POSTCODE, "101000",
                StructuredPostal.CITY, "Moscow", StructuredPostal.TYPE, "1");
        Device.insertData(resolver, 1, Website.CONTENT_ITEM_TYPE, Website.URL, "example.com/ivan", Website.TYPE, "1");
        Device.insertData(resolver, 1, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1980-05-17", Event.TYPE, "3");
        Device.insertData(resolver, 1, Note.CONTENT_ITEM_TYPE, Note.NOTE, "Met at the conference");
    }

    @Test
    public void contactDetailsListEveryKindWithItsActions() {
        addDetailsToIvan();
        CalllogDetails details = openFromRow(start(), 2);
        assertEquals("Ivan Petrov", text(details.findViewById(R.id.cld_name)));
        assertEquals("Acme Ltd, Engineer", text(details.findViewById(R.id.cld_orgtitlename)));
        // Rows follow kind order: phones, email, IM, postal address, organization, groups,
        // website, event and note; the address joins its postcode and city with a comma.
        assertEquals(Arrays.asList("+7 916 123-45-67", "8 495 111-22-33", "ivan@example.com", "ivan.p",
                "101000, Moscow", "Acme Ltd, Engineer", "Friends, Work", "example.com/ivan", "1980-05-17",
                "Met at the conference"), column(details, R.id.contactdetailslistview, R.id.view_data));
        // Labels come from the type codes: email type 2 is Work and IM protocol 3 is Skype.
        assertEquals(Arrays.asList("Mobile", "Work", "Work", "Skype", "Home"),
                column(details, R.id.contactdetailslistview, R.id.view_label).subList(0, 5));

        tapRow(details, R.id.contactdetailslistview, 2);
        // Tapping the email row starts an intent whose URI carries the address.
        assertEquals("ivan@example.com", shadowOf(details).getNextStartedActivity().getData().getSchemeSpecificPart());
        tapRow(details, R.id.contactdetailslistview, 7);
        assertEquals("http://example.com/ivan", shadowOf(details).getNextStartedActivity().getDataString());
        tapRow(details, R.id.contactdetailslistview, 0);
        // Tapping a phone row finishes with result 1 and leaves the number in
        // aContactActivity.strDialedNumber for the main screen to dial.
        assertEquals(1, shadowOf(details).getResultCode());
        assertEquals("+7 916 123-45-67", aContactActivity.strDialedNumber);
    }

    @Test
    public void starEditGroupsAndDeleteChangeTheContact() {
        CalllogDetails details = openFromRow(start(), 2);
        // After a tap on the star, raw contact 1 has starred unset.
        details.findViewById(R.id.cls_contact_starred).performClick();
        assertEquals(0, count(RawContacts.CONTENT_URI, "_id = 1 AND starred = 1"));

        shadowOf(details).clickMenuItem(5);
        // Menu item 5 starts an activity on the contact's own URI.
        assertEquals("content://com.android.contacts/contacts/1", shadowOf(details).getNextStartedActivity().getDataString());

        // Menu item 7 lists the groups; choosing item 1 and confirming changes the membership, so
        // after the reload the fourth row, the groups row, reads 'Friends'.
        shadowOf(details).clickMenuItem(7);
        choose(1);
        press(AlertDialog.BUTTON_POSITIVE);
        Device.idle();
        assertEquals("Friends", column(details, R.id.contactdetailslistview, R.id.view_data).get(3));

        // For a contact the call list starts hidden, and a tap on the header shows it.
        assertEquals(View.GONE, details.findViewById(R.id.calllogdetailslistview).getVisibility());
        details.findViewById(R.id.cld_contact_header).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.calllogdetailslistview).getVisibility());

        // Menu item 8 deletes the contact and its data once confirmed, and closes the details.
        shadowOf(details).clickMenuItem(8);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(Data.CONTENT_URI, "contact_id = 1"));
        assertEquals(0, count(Contacts.CONTENT_URI, "_id = 1"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void eventsAreCreatedEditedAndDeleted() {
        CalllogDetails details = openFromRow(start(), 2);
        // Menu item 9 opens the new-event dialog.
        shadowOf(details).clickMenuItem(9);
        assertEquals("New event", shadowOf(dialog()).getTitle().toString());
        ((DatePicker) dialog().findViewById(R.id.datePickerEvent)).updateDate(1990, 2, 7);
        // DatePicker months count from 0, so month 2 is stored as March (1990-03-07), with type 3
        // shown as Birthday.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count(Data.CONTENT_URI, "mimetype = '" + Event.CONTENT_ITEM_TYPE + "' AND data1 = '1990-03-07' AND data2 = 3"));
        List<String> data = column(details, R.id.contactdetailslistview, R.id.view_data);
        int event = data.indexOf("1990-03-07");
        assertEquals("Birthday", column(details, R.id.contactdetailslistview, R.id.view_label).get(event));

        // Tapping an event reopens it, and the first radio button turns it into an Anniversary.
        tapRow(details, R.id.contactdetailslistview, event);
        dialog().findViewById(R.id.radio1Event).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Anniversary", column(details, R.id.contactdetailslistview, R.id.view_label).get(event));

        tapRow(details, R.id.contactdetailslistview, event);
        android.widget.EditText label = (android.widget.EditText) dialog().findViewById(R.id.editTextEvent);
        // The custom-label field is enabled only while the third radio button is checked.
        assertFalse(label.isEnabled());
        dialog().findViewById(R.id.radio3Event).performClick();
        assertTrue(label.isEnabled());
        label.setText("Name day");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Name day", column(details, R.id.contactdetailslistview, R.id.view_label).get(event));

        ListView list = (ListView) details.findViewById(R.id.contactdetailslistview);
        // The row view is taken from the adapter to reach its sub-action button, which deletes the
        // event once confirmed.
        list.getAdapter().getView(event, null, list).findViewById(R.id.button_subaction).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(Data.CONTENT_URI, "mimetype = '" + Event.CONTENT_ITEM_TYPE + "'"));
    }

    @Test
    public void anEventWithoutAYearOpensOnItsMonthAndDay() {
        // A date starting with '--' has no year.
        Device.insertData(resolver, 1, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "--05-12", Event.TYPE, "3");
        CalllogDetails details = openFromRow(start(), 2);
        tapRow(details, R.id.contactdetailslistview,
                column(details, R.id.contactdetailslistview, R.id.view_data).indexOf("--05-12"));
        DatePicker picker = (DatePicker) dialog().findViewById(R.id.datePickerEvent);
        // The picker opens on May 12, which DatePicker reports as month 4.
        assertEquals(Arrays.asList(4, 12), Arrays.asList(picker.getMonth(), picker.getDayOfMonth()));
    }

    /** A reload builds its sections aside: the list keeps those of the rows it shows until the new rows arrive. */
    @Test
    public void reloadedListsChangeTheirSectionsOnlyWithTheirRows() {
        CalllogDetails details = openFromRow(start(), 0);
        assertEquals(2, sections(details, R.id.calllogdetailslistview));
        shadowOf(details).clickMenuItem(3);
        // Right after the press the reload has not run yet, so the old sections remain.
        pressUpToResults(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, sections(details, R.id.calllogdetailslistview));
        Device.idle();
        // Once the reload runs, the deleted calls take their sections with them.
        assertEquals(0, sections(details, R.id.calllogdetailslistview));

        int shown = sections(details, R.id.contactdetailslistview);
        shadowOf(details).clickMenuItem(9);
        pressUpToResults(AlertDialog.BUTTON_POSITIVE);
        assertEquals(shown, sections(details, R.id.contactdetailslistview));
        Device.idle();
        // The new event adds one section, again only after the reload.
        assertEquals(shown + 1, sections(details, R.id.contactdetailslistview));
    }
}
