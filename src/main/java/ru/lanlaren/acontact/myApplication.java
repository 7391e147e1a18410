/*
 * Applies the language chosen in the settings when the process starts, before any screen is built.
 * ChangeLanguage can be called again after the setting changes. It sets both the JVM default
 * locale and the locale of the app's resources.
 */
package ru.lanlaren.acontact;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Application class: applies the language chosen in the settings ("pref_language", a code from
 * the langsCodes array; empty means the system's language).
 */
public class myApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A later start opens in the language saved before.
        ChangeLanguage();
    }

    /**
     * Makes the chosen language the default locale and the resources' configuration, so screens
     * built afterwards use it.
     */
    public void ChangeLanguage() {
        String sLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "pref_language", "");
        // An empty setting returns to the system's locale rather than keeping an earlier choice.
        Locale locale = TextUtils.isEmpty(sLanguage)
                ? Resources.getSystem().getConfiguration().locale : new Locale(sLanguage);
        Locale.setDefault(locale);
        Resources res = getResources();
        // Copies the current configuration, so only its locale changes.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        // Screens already built keep their text; only screens built afterwards use the new locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
