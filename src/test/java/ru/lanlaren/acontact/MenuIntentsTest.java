/*
 * Exercises the main screen's options menu, the intents it is started or re-entered with, and how
 * it follows changes in the contacts and call log providers and in the call state. Changes go
 * straight through the content resolver or the shadowed telephony and package managers.
 * Device.idle then lets the screen react before the header and rows are checked.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Device;

/** The options menu, incoming intents and live updates. */
public class MenuIntentsTest extends AppTestBase {

    /**
     * Picks an options item by its id and idles, so whatever the item posts has run before the
     * caller checks anything.
     */
    private static void menu(aContactActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Device.idle();
    }

    /** Logs a call from +79000000001 dated a day ahead, flagged NEW as the platform logs it. */
    private void logNewIncomingCall() {
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, "+79000000001");
        call.put(Calls.TYPE, Calls.INCOMING_TYPE);
        // 86400000 ms is one day, so this call is newer than every seeded one and comes first in
        // the history.
        call.put(Calls.DATE, System.currentTimeMillis() + 86400000L);
        call.put(Calls.DURATION, 5);
        call.put(Calls.NEW, 1);
        resolver.insert(Calls.CONTENT_URI, call);
        Device.idle();
    }

    @Test
    public void optionsMenuStartsItsScreensAndClearsTheCallLog() {
        aContactActivity activity = start();
        // Item 6 opens the new-contact screen. Item 0 opens insert-or-edit and passes the typed
        // digits, here "5", as the phone extra.
        menu(activity, 6);
        assertEquals(Intent.ACTION_INSERT, nextStarted(activity).getAction());
        click(activity, R.id.button5);
        menu(activity, 0);
        Intent add = nextStarted(activity);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("5", add.getStringExtra("phone"));
        // Item 9 opens groupsDetails, item 4 opens Preferences for a result, and item 5 asks for
        // confirmation before clearing the whole call log.
        menu(activity, 9);
        assertEquals(groupsDetails.class.getName(), nextStarted(activity).getComponent().getClassName());
        menu(activity, 4);
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent
                .getComponent().getClassName());

        menu(activity, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(Calls.CONTENT_URI, null));
        assertTrue(header(activity).endsWith("(0)"));
    }

    @Test
    public void dialAndViewIntentsFillTheDigitsAndChooseTheView() {
        // A dial intent copies the number after "tel:" into the digits and opens the call history.
        // A view intent of the call log type opens the history too.
        aContactActivity activity = start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234")));
        assertEquals("5551234", text(activity.findViewById(R.id.digitsText)));
        assertTrue(header(activity).startsWith("Calls grouped"));

        Intent calls = new Intent(Intent.ACTION_VIEW).setType(Calls.CONTENT_TYPE);
        assertTrue(header(start(calls)).startsWith("Calls grouped"));

        ActivityController<aContactActivity> controller = Robolectric.buildActivity(aContactActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // newIntent reaches the activity already running: a contacts URI brings back all contacts,
        // and a tel: URI fills the digits as a dial intent does.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
        Device.idle();
        assertEquals("All (4)", header(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:777")));
        Device.idle();
        assertEquals("777", text(controller.get().findViewById(R.id.digitsText)));
    }

    @Test
    public void providerChangesReloadTheListsAndHistoryClearsNewMissedCalls() {
        aContactActivity activity = start();
        long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        // Zoe sorts last, so the reloaded list shows her at position 4 with a count of 5, and the
        // test never asks for a reload.
        Device.insertData(resolver, rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Zoe");
        Device.insertData(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+7 900 000-00-01");
        Device.idle();
        assertEquals("All (5)", header(activity));
        assertEquals("Zoe", text(row(activity, 4).findViewById(R.id.name)));

        // Three seeded calls carry the NEW flag, the missed ones, and opening the history clears
        // it on all of them.
        assertEquals(3, count(Calls.CONTENT_URI, "new = 1"));
        click(activity, R.id.btnHistory);
        assertEquals(0, count(Calls.CONTENT_URI, "new = 1"));

        logNewIncomingCall();
        // The new call from +79000000001 is shown under Zoe's name, though her number is stored as
        // "+7 900 000-00-01". A number not logged before adds an eighth group.
        assertEquals("Zoe", text(row(activity, 0).findViewById(R.id.name)));
        assertEquals("Calls grouped by number and day (8)", header(activity));
    }

    @Test
    public void contactChangesReloadTheListsAgainOnceACallHasEnded() {
        // With finishing on a call turned off, the screen survives ringing, off-hook and idle. The
        // test then checks that it still reloads on a contact change after the call.
        prefs().edit().putBoolean("finish_when_call", false).commit();
        aContactActivity activity = start();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+79161234567");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        Device.idle();
        long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        // A raw contact with only a phone number still counts as a fifth contact.
        Device.insertData(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+7 900 000-00-01");
        Device.idle();
        assertEquals("All (5)", header(activity));
    }

    @Test
    public void deletedCallsLeaveTheHistoryWhileANewCallIsFlagged() {
        aContactActivity activity = start();
        click(activity, R.id.btnHistory);
        logNewIncomingCall();
        assertEquals("Calls grouped by number and day (8)", header(activity));
        // Removing +78005550000 takes the grouped count from 8 to 6, so its calls fall on two
        // different days.
        resolver.delete(Calls.CONTENT_URI, Calls.NUMBER + " = ?", new String[] { "+78005550000" });
        Device.idle();
        assertEquals("Calls grouped by number and day (6)", header(activity));
    }

    private static ResolveInfo callLogActivity(String packageName) {
        // Names the activity after its package, which is enough for the shadow package manager to
        // return it when the call log view intent is resolved.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".CallLog";
        return info;
    }

    @Test
    public void historyWithNewMissedCallsOpensTheFirstBuiltInCallLogThatStarts() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setType(Calls.CONTENT_TYPE);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addResolveInfoForIntent(view, callLogActivity("org.other.calls"));
        packages.addResolveInfoForIntent(view, callLogActivity("com.android.removed"));
        packages.addResolveInfoForIntent(view, callLogActivity("com.android.dialer"));
        packages.addOrUpdateActivity(callLogActivity("com.android.dialer").activityInfo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, Calls.CONTENT_TYPE);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        packages.addIntentFilterForActivity(new ComponentName("com.android.dialer", "com.android.dialer.CallLog"), filter);
        // With checkActivities on, starting an activity that no package registers throws. That is
        // how the com.android.removed entry fails while the dialer's entry, given an activity and
        // a matching filter, starts; org.other.calls has neither.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        aContactActivity activity = start();
        click(activity, R.id.btnHistory);
        List<String> started = new ArrayList<>();
        // Drains every started intent until none is left.
        for (Intent intent; (intent = nextStarted(activity)) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        // Newest first: the restart after the built-in call log that starts, that call log, and
        // the restarts before it and before the built-in one that fails; other packages are skipped.
        String self = aContactActivity.class.getName();
        assertEquals(Arrays.asList(self, "com.android.dialer.CallLog", self, self), started);
    }
}
