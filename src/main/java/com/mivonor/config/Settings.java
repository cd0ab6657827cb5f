package com.mivonor.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Settings {

	private static final String USER_ID = "user_id";
	private static final String SPLIT_SCREEN = "split_screen";

	/**
	 * The default shared preferences, which the settings screen writes.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A random id made on first use and kept in the preferences.
	 */
	public static String getUserId(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String userId = prefs.getString(USER_ID, null);
		if(userId == null)
		{
			userId = UUID.randomUUID().toString();
			prefs.edit().putString(USER_ID, userId).apply();
		}
		return userId;
	}

	/**
	 * The split_screen setting; on by default, as in xml/settings.
	 */
	public static boolean shouldSplitScreen(Context context) {
		return getPreferences(context).getBoolean(SPLIT_SCREEN, true);
	}
}
