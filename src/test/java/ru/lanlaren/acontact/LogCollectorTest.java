/*
 * Checks LogCollector along two paths. In the first, a crash caught by the app's
 * uncaught-exception handler is stored and reported on the next start. In the second, the
 * settings' send-log preference makes the main screen collect the log and offer to send or store
 * it. Stored logs land in the backup folder under a fixed name, and collection reads the file
 * named by the DEVICE_LOG environment variable.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import stubs.Device;

/** The error log after a crash and on demand from the settings. */
public class LogCollectorTest extends AppTestBase {

    private static File storedLog() {
        return new File(Preferences.getBackupDir(), "ru.lanlaren.acontact_log.txt");
    }

    @Test
    public void aCrashLeadsTheNextStartToStoreTheLogAndAskOnce() throws Exception {
        // Clearing the default handler first makes the handler read after start() the app's own.
        Thread.setDefaultUncaughtExceptionHandler(null);
        start();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        // The crash only marks that it happened; nothing is written yet.
        assertFalse(storedLog().exists());

        start();
        // The stored log opens with the package name and a Log heading, and it includes the
        // exception message.
        String log = new String(Files.readAllBytes(storedLog().toPath()));
        assertTrue(log.startsWith("ru.lanlaren.acontact\nLog\n"));
        assertTrue(log.contains("boom"));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("The application stopped"));
        // The crash mark is cleared, so the dialog is shown only once.
        assertFalse(new LogCollector(RuntimeEnvironment.getApplication()).hasForceCloseHappened());
    }

    /** Settings' "send log" closes the settings; the main screen then offers to collect the log. */
    private aContactActivity askForTheLogFromTheSettings() {
        start();
        main.pause();
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference sendLog = settings.getPreferenceScreen().findPreference("store_or_send_logs");
        // The listener is called directly, as a tap on the preference would call it.
        sendLog.getOnPreferenceClickListener().onPreferenceClick(sendLog);
        assertTrue(settings.isFinishing());
        // Resuming the main screen brings up the prompt to collect the log, which the positive
        // button accepts.
        main.resume();
        Device.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        return main.get();
    }

    @Test
    public void sendLogFromTheSettingsSendsOrStoresTheCollectedLog() throws Exception {
        aContactActivity activity = askForTheLogFromTheSettings();
        // A collected log can be sent, stored or dropped.
        assertEquals(java.util.Arrays.asList("Send", "Store", "Cancel"), items());
        choose(0);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Send wraps an ACTION_SEND in a chooser, carrying the support address and the log text,
        // which includes the app's own onCreate - Start entry.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("onCreate - Start"));

        askForTheLogFromTheSettings();
        // Store writes the same log to the backup folder.
        choose(1);
        assertTrue(new String(Files.readAllBytes(storedLog().toPath())).contains("onCreate - Start"));
    }

    @Test
    public void withoutALogReaderTheFailureIsShown() {
        File log = new File(System.getenv("DEVICE_LOG"));
        File aside = new File(log.getPath() + ".aside");
        // Moving the log file aside leaves nothing to read, so collection fails.
        assertTrue(log.renameTo(aside));
        try {
            askForTheLogFromTheSettings();
            assertEquals("The log could not be collected.", shadowOf(dialog()).getMessage().toString());
        } finally {
            // The file is put back even when an assertion fails, so later tests can still read the
            // log.
            aside.renameTo(log);
        }
    }
}
