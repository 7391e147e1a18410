/*
 * Drives the main screen's keypad through the shared start, click and longClick helpers, then
 * checks the call intents, broadcasts and dialogs that follow. Each test sets preferences or
 * device services first, because start() builds a fresh activity that reads them. nextStarted
 * gives the activity's next started intent, and it is null while a confirmation dialog is still
 * pending. The dual-SIM and clipboard cases answer the dialog now showing through the shared
 * dialog, items, choose and press helpers.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.Device;

/** Calls and the digits clipboard. */
public class CallTest extends AppTestBase {

    /**
     * Clicks the buttons in the order given, so the digits field receives them as one typed
     * number.
     */
    private static void type(aContactActivity activity, int... buttons) {
        for (int id : buttons) {
            click(activity, id);
        }
    }

    @Test
    public void dialButtonAndATapOnTheDigitsCallTheTypedNumber() {
        aContactActivity activity = start();
        type(activity, R.id.button1, R.id.button2, R.id.buttonpound);
        click(activity, R.id.dialButton);
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The pound key is percent-encoded in the URI, so typing 1, 2, # gives 12%23.
        assertEquals("tel://12%23", call.getDataString());
        // A call finishes the main screen, which is why the second half starts a new one.
        assertTrue(activity.isFinishing());

        aContactActivity again = start();
        type(again, R.id.button5);
        // Tapping the digits field itself places the call, just as the dial button does.
        click(again, R.id.digitsText);
        assertEquals("tel://5", nextStarted(again).getDataString());
    }

    @Test
    public void confirmPrefixAsksWithTheNoteAndSimPrefixPicksTheSlot() {
        // The stored value carries the prefixes named in the test, then the number 555 and, after
        // '?', the note that becomes the dialog's message; the call then gets simId 1.
        prefs().edit().putString("speed_dial_btn_2", "*0#*2#555?office")
                .putString("unknown_dualsim_test_modes", "1").commit();
        aContactActivity activity = start();
        longClick(activity, R.id.button2);
        AlertDialog confirm = dialog();
        assertEquals("office", shadowOf(confirm).getMessage().toString());
        assertEquals("Call to 555", shadowOf(confirm).getTitle().toString());
        // Nothing is started until the dialog is confirmed.
        assertNull(nextStarted(activity));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent call = nextStarted(activity);
        assertEquals("tel://555", call.getDataString());
        assertEquals(1, call.getIntExtra("simId", -1));
    }

    @Test
    public void dualSimDialModesChooseTheSlotOrBroadcast() {
        // Dual-SIM test mode 1 offers a slot list before calling, and the chosen index becomes the
        // simId extra.
        prefs().edit().putString("unknown_dualsim_test_modes", "1").commit();
        aContactActivity activity = start();
        type(activity, R.id.button7, R.id.button7);
        click(activity, R.id.dialButton);
        assertEquals(Arrays.asList("SIM1", "SIM2"), items());
        choose(1);
        assertEquals(1, nextStarted(activity).getIntExtra("simId", -1));

        // With mode 2 and dial_mode 2, the number goes out as a broadcast instead of an activity
        // start, still with simId 1.
        prefs().edit().putString("unknown_dualsim_test_modes", "2").putString("dial_mode", "2").commit();
        aContactActivity broadcasting = start();
        type(broadcasting, R.id.button7, R.id.buttonpound);
        click(broadcasting, R.id.dialButton);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the one this dial sent.
        Intent outgoing = sent.get(sent.size() - 1);
        assertEquals("out_going_call_to_phone_app", outgoing.getAction());
        // Unlike the tel URI, the broadcast keeps the number raw, with # not encoded.
        assertEquals("7#", outgoing.getStringExtra("number"));
        assertEquals(1, outgoing.getIntExtra("simId", -1));
    }

    @Test
    public void dialOverPhoneHandsTheNumberToTheDialer() {
        // With dial_over_phone set, the number goes to the system dialer with ACTION_DIAL instead
        // of being called directly.
        prefs().edit().putBoolean("dial_over_phone", true).commit();
        aContactActivity activity = start();
        type(activity, R.id.button3);
        click(activity, R.id.dialButton);
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("com.android.contacts.DialtactsActivity", dial.getComponent().getClassName());
    }

    @Test
    public void longOneCallsVoicemailAndLongDigitsSpeedDial() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Even with a voicemail number set on the device, a long press on 1 starts the generic
        // voicemail: URI, not that number.
        shadowOf(tm).setVoiceMailNumber("+7000");
        // Speed dial 9 is stored with spaces and dashes and is called exactly as stored.
        prefs().edit().putString("speed_dial_btn_9", "+7 926 777-88-99").commit();
        aContactActivity activity = start();
        longClick(activity, R.id.button1);
        assertEquals("voicemail:", nextStarted(activity).getDataString());
        longClick(activity, R.id.button9);
        assertEquals("tel://+7 926 777-88-99", nextStarted(activity).getDataString());
    }

    @Test
    public void digitsLongPressCopiesAndPastesOnlyDialableCharacters() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text mixes dialable characters with spaces, brackets, dashes and letters.
        clipboard.setText("+1 (555) 010-99 ext");
        aContactActivity activity = start();
        longClick(activity, R.id.digitsText);
        // With empty digits only Paste is offered; Copy appears once there is something to copy.
        assertEquals(Arrays.asList("Paste"), items());
        choose(0);
        // Paste keeps only the + and the digits, so '+1 (555) 010-99 ext' becomes '+155501099'.
        assertEquals("+155501099", text(activity.findViewById(R.id.digitsText)));

        longClick(activity, R.id.digitsText);
        assertEquals(Arrays.asList("Copy", "Paste"), items());
        // The clipboard is overwritten first, so the assertion below proves that Copy wrote the
        // digits.
        clipboard.setText("x");
        choose(0);
        assertEquals("+155501099", clipboard.getText().toString());
    }
}
