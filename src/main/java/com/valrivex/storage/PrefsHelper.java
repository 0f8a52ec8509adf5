/*
 * Reads and writes single values in the app's shared preferences file named by PREFS_NAME. Callers
 * pass one of the key constants together with any Context. Each accessor opens the file afresh
 * with mode 0, which is Context.MODE_PRIVATE. Each setter writes through commit(), which saves
 * synchronously before returning; its boolean result is ignored.
 */
package com.valrivex.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

	/**
	 * Changing this name points every accessor at a different file, so values already saved become
	 * unreachable.
	 */
	private static String PREFS_NAME = "c2dmPref";
	
	/**
	 * The stored strings, not the constant names, identify saved data; several constants map to
	 * differently named strings, such as EMAIL_KEY to "SELECTED_ID". Editing a string orphans
	 * values stored under the old one.
	 */
	public static String AUTO_PLAY_KEY = "AUTO_PLAY";
	public static String SETTINGS_KEY = "SETTINGS";
	public static String CONFIG_KEY = "CONFIG";
	public static String LOG_INFO_KEY = "LOG_INFO";
	public static String LOG_IN_KEY = "LOG_IN";
	public static String LOCATION_UPDATE_KEY = "LOCATION_UPDATE";
	public static String INTRO_COMMENT_SCREEN_KEY = "INTRO_COMMENT_SCREEN";
	public static String INTRO_PROFILE_SCREEN_KEY = "INTRO_PROFILE_SCREEN";
	public static String TWITTER_ACCESS_TOKEN_KEY = "SECRET_ID";
	public static String CLIENT_ID_KEY = "CLIENT_ID";
	public static String SECRET_KEY = "EMAIL_ID";
	public static String EMAIL_VALID_KEY = "EMAIL_VALID";
	public static String PROFILE_PICTURE_PATH_KEY = "PROFILE_PICTURE_PATH";
	public static String USER_DIALOG_KEY = "USER_DIALOG";
	public static String CLIENT_NAME_KEY = "CLIENT_NAME";
	public static String FB_ID_KEY = "FB_ID";
	public static String FB_TOKEN_KEY = "FB_TOKEN";
	public static String TWITTER_ID_KEY = "TWITTER_ID";
	public static String TWITTER_TOKEN_KEY = "TWITTER_TOKEN";
	public static String TWITTER_NAME_KEY = "TWITTER_NAME";
	public static String NOTIFICATION_PLAYER_ID_KEY = "NOTIFICATION_TOKEN";
	public static String IS_NEW_INSTALL_KEY = "IS_NEW_INSTALL";
	public static String REGISTER_TYPE_KEY = "REGISTER_TYPE";
	public static String POST_TO_LOAD_KEY = "POST_TO_LOAD";
	public static String LAST_UPDATE_NOTIFICATION_PLAYER_ID_KEY = "LAST_UPDATE_NOTIFICATION_TOKEN";
	public static String OS_USER_ID_KEY = "OS_USER_ID";
	public static String REGISTRATION_ID_KEY = "REGISTRATION_ID";
	public static String EMAIL_KEY = "SELECTED_ID";
	
	public static void setInt(String key, int value, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
	    editor.commit();
	}
	
	/**
	 * Returns defualtValue when the key has never been stored.
	 */
	public static int getInt(String key, Context context, int defualtValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(key, defualtValue);
	}
	
	public static void setLong(String key, long value, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
	    editor.commit();
	}
	
	/**
	 * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException;
	 * getBoolean unboxes its default the same way.
	 */
	public static void setBoolean(String key, Boolean value, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
	    editor.commit();
	}
	
	public static boolean getBoolean(String key, Context context, Boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(key, defaultValue);
	}
	
	public static void setString(String key, String value, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
	    editor.commit();
	}
	
	/**
	 * Returns null when the key is absent; use getStringOrDefault to supply another fallback.
	 */
	public static String getString(String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(key, null);
	}
	
	public static String getStringOrDefault(String key, Context context, String defaultString) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(key, defaultString);
	}
	
}
