package com.valrivex.logging;

import android.util.Log;

/**
 * The app's own log: one shared instance writing each message to the Android log.
 */
public class Logger {
	private static final String TAG = "Valrivex";
	private static Logger instance;

	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
