/*
 * Keeps the app's theme choice in static state shared by all callers. SetDefaultTheme records a
 * theme number and fills the resource-id fields with matching drawables and colors. SetTheme later
 * applies the matching style to an activity. Both switch on sTheme, so any number other than
 * THEME_WHITE gets the default set.
 */
package ru.lanlaren.acontact;

import android.app.Activity;

public class ThemeUtils {
	public static final int THEME_DEFAULT = 0;
	public static final int THEME_WHITE = 1;

	/**
	 * Written by SetDefaultTheme and read by SetTheme, so a new value reaches only activities that
	 * call SetTheme afterwards.
	 */
	public static int sTheme = THEME_DEFAULT;

	/**
	 * These ids are 0 until SetDefaultTheme first runs, since static int fields start at zero.
	 */
	public static int iThemeBtnBackground;
	public static int iThemeBtnForeground;
	public static int iThemeAppBackground;
	public static int iThemeBtnBackgroundSelected;
	public static int iThemeDigitsBackground;
	public static int iThemeDigitsBackgroundSelected;
	public static int iThemeDialBtnBackgroundSelected;
	public static int iThemeDialBtnBackground;

	/**
	 * Set the theme settings
	 * 
	 * @param theme
	 */
	public static void SetDefaultTheme(int theme) {
		sTheme = theme;

		switch (sTheme) {
		case THEME_WHITE:
			iThemeBtnBackground = R.drawable.theme_white_btn_dial;
			iThemeBtnForeground = R.color.theme_white_dialer_button_number;
			iThemeAppBackground = R.color.theme_white_application_backgroud_color;
			iThemeBtnBackgroundSelected = R.drawable.theme_white_btn_dial_activated;
			iThemeDigitsBackground = R.drawable.theme_white_btn_digits;
			iThemeDigitsBackgroundSelected = R.drawable.theme_white_btn_digits_activated;
			iThemeDialBtnBackgroundSelected = R.drawable.theme_white_btn_digits_left_normal_green;
			iThemeDialBtnBackground = R.drawable.theme_white_btn_digits_left_normal;
			break;
		case THEME_DEFAULT:
		// An unknown number such as 5 lands here and gets the default resources, while sTheme
		// keeps 5.
		default:
			iThemeBtnBackground = R.drawable.btn_dial;
			iThemeBtnForeground = R.color.dialer_button_number;
			iThemeAppBackground = R.color.application_backgroud_color;
			iThemeBtnBackgroundSelected = R.drawable.btn_dial_activated;
			iThemeDigitsBackground = R.drawable.btn_digits;
			iThemeDigitsBackgroundSelected = R.drawable.btn_digits_activated;
			iThemeDialBtnBackgroundSelected = R.drawable.btn_digits_left_normal_green;
			iThemeDialBtnBackground = R.drawable.btn_digits_left_normal;
			break;
		}
	}

	/**
	 * Apply the current theme to the activity
	 * 
	 * @param activity
	 */
	public static void SetTheme(Activity activity) {
		switch (sTheme) {
		case THEME_WHITE:
			activity.setTheme(R.style.Theme_White);
			break;
		case THEME_DEFAULT:
		default:
			activity.setTheme(R.style.Theme);
			break;
		}
	}
}
