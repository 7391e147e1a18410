/*
 * Checks the settings screen as it is reached from the main screen. openSettings starts the main
 * activity, has its menu open Preferences for a result, and builds that activity from the very
 * same intent while the main one is paused. Settings change through preference objects or straight
 * in the shared preferences. The main screen is then handed result code 0 and resumed, which is
 * when it applies them or finishes to restart.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import stubs.Device;

/** The settings screen, opened from the main screen's menu. */
public class PreferencesTest extends AppTestBase {

    /**
     * The intent that opened the settings, kept so the main screen can later be given a result for
     * it.
     */
    private Intent settingsIntent;

    private ActivityController<Preferences> openSettings() {
        aContactActivity activity = start();
        shadowOf(activity).clickMenuItem(4);
        settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Paused here so the tests can resume it later, as when the settings close.
        main.pause();
        return Robolectric.buildActivity(Preferences.class, settingsIntent).setup();
    }

    private static void click(Preferences settings, String key) {
        Preference preference = settings.getPreferenceScreen().findPreference(key);
        // The click listener is called directly, so the preference must have one.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Device.idle();
    }

    private static void choose(Preferences settings, String key, String value) {
        ((ListPreference) settings.getPreferenceScreen().findPreference(key)).setValue(value);
        Device.idle();
    }

    @Test
    public void defaultsOfTheSettingsAreTheCodesDefaults() {
        start();
        // After the first start the stored values are the app's defaults, while button_labels_2
        // has no stored value at all.
        assertEquals("1", prefs().getString("default_history_mode", null));
        assertEquals("3", prefs().getString("dial_mode", null));
        assertEquals("7", prefs().getString("phone_number_id_digits", null));
        assertEquals("-3355444", prefs().getString("matched_highlight_choice", null));
        assertEquals("5", prefs().getString("action_rightbtn_onlongtap", null));
        assertEquals(true, prefs().getBoolean("hide_bottom_navigation_menu", false));
        assertEquals(false, prefs().contains("button_labels_2"));
    }

    @Test
    public void changedSettingsApplyOnReturnAndRestartTheMainScreen() {
        ActivityController<Preferences> settings = openSettings();
        choose(settings.get(), "search_type", "2");
        prefs().edit().putBoolean("name_order", true).putBoolean("accounts_sim_show", true)
                .putString("action_listitem_onclick", "2").commit();
        settings.pause().stop().destroy();
        aContactActivity activity = main.get();
        shadowOf(activity).receiveResult(settingsIntent, 0, null);
        Device.idle();
        // search_type takes effect as soon as the result arrives, while the restart waits for the
        // resume.
        assertEquals(2, aContactActivity.matchSearchType);
        main.resume();
        assertTrue(activity.isFinishing());
        assertEquals(aContactActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        aContactActivity restarted = start();
        // accounts_sim_show adds a fifth contact, Sidorov, and name_order puts family names first
        // and sorts by them.
        assertEquals("All (5)", header(restarted));
        assertEquals(Arrays.asList("Ivanov, Boris", "Kuznetsova, Maria", "Petrov, Ivan", "Sidorov, Oleg",
                "Smirnova, Anna"), names(restarted));
        assertFalse(restarted.isFinishing());
        // Nothing here turns off finishing on a call, so going off-hook ends the restarted screen.
        shadowOf((TelephonyManager) restarted.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(restarted.isFinishing());
        // With action_listitem_onclick at "2", a tap dials the row's number at once; row 0 is
        // Boris Ivanov.
        tap((android.widget.ListView) restarted.findViewById(R.id.contactlist), 0);
        assertEquals("tel://+7 495 222-33-44", nextStarted(restarted).getDataString());
    }

    @Test
    public void whiteThemeIsAppliedToTheRestartedScreen() {
        ActivityController<Preferences> settings = openSettings();
        choose(settings.get(), "pref_themes", "1");
        shadowOf(main.get()).receiveResult(settingsIntent, 0, null);
        main.resume();
        assertTrue(main.get().isFinishing());
        start();
        assertEquals(ThemeUtils.THEME_WHITE, ThemeUtils.sTheme);
        assertEquals(R.drawable.theme_white_btn_dial, ThemeUtils.iThemeBtnBackground);
    }

    @Test
    public void chosenDefaultModesShowInTheHeadersOnReturn() {
        ActivityController<Preferences> settings = openSettings();
        choose(settings.get(), "default_history_mode", "0");
        choose(settings.get(), "default_favorites_mode", "1");
        settings.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(settingsIntent, 0, null);
        main.resume();
        click(main.get(), R.id.btnHistory);
        assertEquals("Every call (8)", header(main.get()));
        click(main.get(), R.id.btnFavorites);
        assertEquals("Most contacted (2)", header(main.get()));
    }

    @Test
    public void restoredSettingsFileTakesEffectInTheRestartedScreen() {
        Preferences settings = openSettings().get();
        click(settings, "backup_settings_file");
        assertEquals("Settings backed up", ShadowToast.getTextOfLatestToast());
        // This is changed after the backup, so the restore has to undo it, and the restarted
        // screen shows all four contacts rather than the Work group.
        prefs().edit().putString("contacts_group_default", "Work").commit();
        click(settings, "restore_settings_file");
        assertEquals("Settings restored", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        assertTrue(aContactActivity.bNeedActivityRestart);
        assertEquals("All (4)", header(start()));
    }

    @Test
    public void chosenLanguageBecomesTheAppsAndRebuildsTheScreens() {
        // The default locale is shared by the whole JVM, so it is put back in finally to keep
        // Russian out of later tests.
        Locale before = Locale.getDefault();
        try {
            Preferences settings = openSettings().get();
            choose(settings, "pref_language", "ru");
            assertEquals("ru", Locale.getDefault().getLanguage());
            assertEquals("ru", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
            assertTrue(aContactActivity.bNeedActivityRestart);
            assertTrue(settings.isFinishing());
            aContactActivity russian = start();
            // The restarted screen takes Russian labels, including the Cyrillic letters on key 2.
            assertEquals("Контакты", text(russian.findViewById(R.id.btnContacts)));
            assertEquals("АБВГ", text(russian.findViewById(R.id.btn2Secondary)));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aboutOpensTheWebsiteAndTheDonateDialog() {
        Preferences settings = openSettings().get();
        click(settings, "about_www");
        assertEquals("http://www.example.com", shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, "about_donate");
        assertEquals("Thank you! Donations are not taken in this version.",
                shadowOf(dialog()).getMessage().toString());
    }
}
