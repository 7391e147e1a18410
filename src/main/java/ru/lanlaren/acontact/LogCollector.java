/*
 * Keeps a crash mark and a copy of the device log, so that the app can offer the log after a
 * crash. Constructing a LogCollector installs a default handler that stores a flag in private
 * preferences before passing the crash on. At the next start checkPrevForceClose reads that flag,
 * and hasForceCloseHappened reads and clears it. collect must run before saveLog or sendLog;
 * otherwise they write only the header and an empty log.
 */
package ru.lanlaren.acontact;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Collects the device log after a crash or on demand, and stores it to a file or hands it to an
 * e-mail app. A crash of the app leaves a mark in its own preferences, so the next start knows
 * of it.
 */
public class LogCollector {
    private static final String TAG = "aContact+++ LogCollector";
    private static final String PREFS_NAME = "logcollector";
    private static final String KEY_FORCE_CLOSE = "force_close_happened";

    private final Context mContext;
    /**
     * Stays empty until collect succeeds; a failed collect keeps the earlier text.
     */
    private String mLog = "";

    public LogCollector(Context context) {
        mContext = context;
        // The newest collector's marker replaces an older one, so the handlers do not pile up.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashMarker(getPrefs(),
                current instanceof CrashMarker ? ((CrashMarker) current).previous : current));
    }

    /** Marks a crash in the preferences, then lets the previous handler run as before. */
    private static class CrashMarker implements Thread.UncaughtExceptionHandler {
        final SharedPreferences prefs;
        final Thread.UncaughtExceptionHandler previous;

        CrashMarker(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            this.prefs = prefs;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e(TAG, "Force close", ex);
            // commit writes the flag synchronously, so it is stored before the process dies; apply
            // might not finish in time.
            prefs.edit().putBoolean(KEY_FORCE_CLOSE, true).commit();
            // Passing the crash on keeps the platform's usual crash handling after the mark is
            // set.
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Uses the application context, so the preferences that CrashMarker keeps hold no
        // reference to an activity.
        return mContext.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /** True when the previous run of the app crashed. */
    public boolean checkPrevForceClose() {
        return getPrefs().getBoolean(KEY_FORCE_CLOSE, false);
    }

    /** The same answer as checkPrevForceClose, once: the mark is cleared. */
    public boolean hasForceCloseHappened() {
        boolean bHappened = checkPrevForceClose();
        if (bHappened) {
            getPrefs().edit().remove(KEY_FORCE_CLOSE).commit();
        }
        return bHappened;
    }

    /**
     * Reads the device log with logcat in dump mode and keeps its text. False when the log could
     * not be read.
     */
    public boolean collect() {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the current log and exits instead of following it, so the read loop below
            // ends; -v time puts a timestamp on each line.
            Process process = Runtime.getRuntime().exec(
                    new String[] { "logcat", "-d", "-v", "time" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line;
            // The output is read in full before waitFor, so logcat does not block on a full pipe.
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
            // A nonzero exit discards what was read, and mLog keeps its earlier text.
            if (process.waitFor() != 0) {
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "collect - logcat failed", e);
            return false;
        } catch (InterruptedException e) {
            return false;
        }
        mLog = log.toString();
        return true;
    }

    /** Writes the header and the collected log to fileName in the backup folder. */
    public void saveLog(String fileName, String header) {
        try {
            FileWriter writer = new FileWriter(new File(Preferences.getBackupDir(), fileName));
            // The header goes on its own line before the log. An existing file of that name is
            // replaced.
            writer.write(header + "\n" + mLog);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "saveLog - " + fileName, e);
        }
    }

    /** Hands the header and the collected log to an e-mail app. */
    public void sendLog(String address, String subject, String header) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, header + "\n" + mLog);
        // The chooser lets the user pick an app each time; the address fills the recipient field.
        mContext.startActivity(Intent.createChooser(intent,
                mContext.getString(R.string.logcollector_sendlog)));
    }
}
