/*
 * Settings screen loaded from the preferences XML resource, with click handlers attached to five
 * preferences in onCreate. Send-logs, restore and language change raise static flags on
 * aContactActivity and close the screen; the website entry opens its own summary text as a web
 * address; donate shows a dialog. Backup and restore copy the shared-preferences XML file between
 * the app's data directory and a folder on external storage, reporting the outcome with a toast. A
 * preference-change listener, active only between onResume and onPause, reacts to the language
 * key.
 */
package ru.lanlaren.acontact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Preferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "aContact+++ Preferences";

    private Preference mPreferenceSendLogs;
    private Preference mPreferenceWebsite;
    private Preference mPreferenceDonate;
    private Preference mPreferenceBackupSettings;
    private Preference mPreferenceRestoreSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the preferences defined in preferences.xml.
        addPreferencesFromResource(R.xml.preferences);
        //Set Listener for Loggin Preference
        mPreferenceSendLogs = getPreferenceScreen().findPreference("store_or_send_logs");
        // The click only raises a static flag on aContactActivity and closes this screen; the flag
        // is what carries the request.
        mPreferenceSendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                aContactActivity.bNeedActivitySendLogs = true;
                finish();
                return true;
            }
        });
        //Set Listener for website
        mPreferenceWebsite = getPreferenceScreen().findPreference("about_www");
        mPreferenceWebsite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String sdata = preference.getSummary().toString();
                if (!sdata.startsWith("http://") && !sdata.startsWith("https://")) {
                    sdata = "http://" + sdata;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sdata));
                // When no installed app handles the view intent, startActivity throws; the error
                // is logged and the click still counts as handled.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "mPreferenceWebsite - Application not found", e);
                }
                return true;
            }
        });
        //Set Listener for backup settings
        mPreferenceBackupSettings = getPreferenceScreen().findPreference("backup_settings_file");
        mPreferenceBackupSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                backupSettings();

                return true;
            }
        });
        //Set Listener for restore settings
        mPreferenceRestoreSettings = getPreferenceScreen().findPreference("restore_settings_file");
        mPreferenceRestoreSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Only a successful copy sets the restart flag and closes the screen; a failed
                // restore leaves the screen open after its error toast.
                if (restoreSettings()) {
                    // restart Activity after restoring settings
                    aContactActivity.bNeedActivityRestart = true;
                    finish(); //to create changes - Activity must be restarted
                }

                return true;
            }
        });
        //Set Listener for donate
        mPreferenceDonate = getPreferenceScreen().findPreference("about_donate");
        mPreferenceDonate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // setCancelable(false) keeps back from dismissing the dialog, so only the Ok
                // button closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                builder.setMessage(R.string.pref_text_donate)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });
    }

    /**
     * Registering here and unregistering in onPause limits change callbacks to the time this
     * screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Lets the application object apply the chosen language, then sets the restart flag and closes
     * this screen.
     */
    public void ChangeLanguage() {
        // Change update language
        ((myApplication) getApplication()).ChangeLanguage();
        // restart Activity after change language
        aContactActivity.bNeedActivityRestart = true;
        finish();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the language key is handled; changes to other keys are ignored by this listener.
        if (key.equals("pref_language")) {
            Toast.makeText(this, "Please white, language changed... ", Toast.LENGTH_SHORT).show();
            ChangeLanguage();
        }
    }

    /**
     * Returns the backup folder under external storage, first creating it with any missing
     * parents; static, so it needs no instance.
     */
    public static String getBackupDir() {

        File backupDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/data/aContact");

        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        return backupDir.getAbsolutePath();
    }

    /**
     * Matches the file name Android uses for the package's default shared preferences: the package
     * name plus _preferences.xml.
     */
    private String getFileName() {
    	return "ru.lanlaren.acontact_preferences.xml";
    }

    /**
     * The path is assembled from the data directory and package name rather than asked of the
     * Context.
     */
    private String getSettingsFilePath() {
    	// Yields e.g. /data/data/ru.lanlaren.acontact/shared_prefs/ru.lanlaren.acontact_preferences.xml.
    	return Environment.getDataDirectory().getAbsolutePath()
    			+ "/data/" + getPackageName() + "/shared_prefs/"
    			+ getFileName();
    }

    /**
     * Copies the live preferences XML into the backup folder, replacing any earlier backup. A
     * missing source file or any exception gives the error toast; nothing is rethrown.
     */
    private void backupSettings() {

        File sourceFile = new File(getSettingsFilePath());
        boolean bDone = false;

        if (sourceFile.exists()) {
        	try {
        		File targetFile = new File(getBackupDir() + "/" + getFileName());

        		if (!targetFile.getParentFile().exists()) {
        			targetFile.getParentFile().mkdirs();
        		}
        		if (!targetFile.exists()) {
        			targetFile.createNewFile();
        		}

        		// Both streams close, also when the copy fails.
        		try (FileInputStream input = new FileInputStream(sourceFile);
        				FileOutputStream output = new FileOutputStream(targetFile)) {
        			int count;
        			byte[] buffer = new byte[1024];

        			// Copies in 1024-byte chunks until read returns -1 at end of file.
        			while ((count = input.read(buffer)) > 0) {
        				output.write(buffer, 0, count);
        			}
        		}

        		// Reached only after both streams closed without an exception, so a copy that
        		// failed part-way still reports an error.
        		bDone = true;
            } catch (Exception e) {
            }
        }

        if (bDone) {
        	Toast.makeText(this, R.string.backup_settings_complited,
                    Toast.LENGTH_SHORT).show();
        } else {
        	Toast.makeText(this, R.string.backup_settings_error,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reverse of backupSettings: writes the backup file over the live preferences XML. Returns
     * true only when the whole copy succeeded, which the restore click handler needs before
     * restarting.
     */
    private boolean restoreSettings() {

        boolean bDone = false;
        try {
        	File sourceFile = new File(getBackupDir() + "/" + getFileName());

	        if (sourceFile.exists()) {
	            File targetFile = new File(getSettingsFilePath());

	            // Parent and file are created only when the file is missing; an existing file is
	            // overwritten by the stream below.
	            if (!targetFile.exists()) {
	                if (!targetFile.getParentFile().exists()) {
	                    targetFile.getParentFile().mkdirs();
	                }
	                if (!targetFile.exists()) {
	                    targetFile.createNewFile();
	                }
	            }

	            // Opening the output stream truncates the current preferences file, so the backup
	            // replaces it whole rather than merging with it.
	            try (FileInputStream input = new FileInputStream(sourceFile);
	            		FileOutputStream output = new FileOutputStream(targetFile)) {
	            	int count;
	            	byte[] buffer = new byte[1024];

	            	while ((count = input.read(buffer)) > 0) {
	            		output.write(buffer, 0, count);
	            	}
	            }

	            // Also unset when no backup exists, so a missing backup and a failed copy give the
	            // same error toast and return value.
	            bDone = true;
	        }
        } catch (Exception e) {
        }

        if (bDone) {
        	Toast.makeText(this, R.string.restore_settings_complited,
                    Toast.LENGTH_SHORT).show();
        } else {
        	Toast.makeText(this, R.string.restore_settings_error,
                    Toast.LENGTH_SHORT).show();
        }

        return bDone;
    }
}
