package com.valrivex.core;

import android.app.Activity;

import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * What FacebookHelper reports to: the signed-in user's profile after a Facebook login, and the
 * activity that logins and share dialogs start from.
 */
public interface FacebookHost {
	/**
	 * profile holds "id", "name", "email", "birthday", "gender" and "pic" (the picture's URL).
	 */
	void onProfileLoaded(JSONObject profile, GraphResponse response);

	Activity getBaseActivity();
}
