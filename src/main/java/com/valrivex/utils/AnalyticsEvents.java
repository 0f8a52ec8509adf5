/*
 * Sends analytics events through AppHelper.eventLogger, each tagged with the saved customer id
 * under "uid". Every public log method builds a fresh map of its event's parameters, converts it
 * with toBundle into string extras, and passes it to logEvent under a fixed event name. Song ids
 * go under "spk", and sign-in or search origins go under "source".
 */
package com.valrivex.utils;

import android.os.Bundle;

import com.valrivex.AppHelper;
import com.valrivex.core.ApplicationBase;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvents {
	/**
	 * Copies every entry into the Bundle as a string through toString, so numbers or other objects
	 * arrive as text, and a null value would throw NullPointerException.
	 */
	public static Bundle toBundle(Map<String, Object> params) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			bundle.putString(param.getKey(), param.getValue().toString());
		}
		return bundle;
	}
	
	/**
	 * Unlike the song events, this one carries only the uid.
	 */
	public static void logRecord() {
		Map<String, Object> params = new HashMap<String, Object>();
		//default USER param
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		
		AppHelper.eventLogger.logEvent("af_record", toBundle(params));
	}

	public static void logComment(String songId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		params.put("spk", songId);

		AppHelper.eventLogger.logEvent("af_comment", toBundle(params));
	}

	/**
	 * Records a registration with its source and the email given; the uid is whatever customer id
	 * is saved at the moment this runs.
	 */
	public static void logRegister(String regsoure, String email) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		params.put("source", regsoure);
		params.put("email", email);

		AppHelper.eventLogger.logEvent("af_register", toBundle(params));
	}

	public static void logSilentLogin() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		
		AppHelper.eventLogger.logEvent("af_SilentLogin", toBundle(params));
	}
	
	public static void logFindFriends(String source) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		params.put("source", source); 
		
		AppHelper.eventLogger.logEvent("af_findFriends", toBundle(params));
	}

	/**
	 * Like, comment, play and repost events share one shape, the uid plus the song id under "spk";
	 * only the event name differs.
	 */
	public static void logLike(String songId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		params.put("spk", songId);

		AppHelper.eventLogger.logEvent("af_like", toBundle(params));
	}

	/**
	 * Uses the same "source" key as logRegister and logFindFriends, but sends no email.
	 */
	public static void logLogin(String regsoure) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		params.put("source", regsoure);
		
		AppHelper.eventLogger.logEvent("af_Login", toBundle(params));
	}

	public static void logPlay(String songId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		params.put("spk", songId);

		AppHelper.eventLogger.logEvent("af_play", toBundle(params));
	}

	public static void logRepost(String songId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.appContext));
		params.put("spk", songId);

		AppHelper.eventLogger.logEvent("af_repost", toBundle(params));
	}

}
