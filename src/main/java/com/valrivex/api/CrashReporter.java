/*
 * Prints an exception's stack trace and reports it to Crashlytics, ignoring any failure while
 * reporting.
 */
package com.valrivex.api;

public class CrashReporter {
	public static void logException(Exception exception){
		try {
			exception.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(exception);
		} catch (Exception e){
			e.printStackTrace();
		}

	}
}
