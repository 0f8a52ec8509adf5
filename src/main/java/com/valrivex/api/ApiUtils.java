/*
 * Static helpers for API calls: turning a response's error code into a message text, and fetching
 * raw bytes from a URL.
 */
package com.valrivex.api;

import android.content.Context;

import com.valrivex.AppHelper;

import org.json.JSONObject;

public class ApiUtils {
	public static boolean enabled = true;
	public static String baseUrl = "https://service.example/API.ashx";
	
	public static String timeoutKey = "TimeOut";
	
	/**
	 * Builds the config key "Error" plus the response's Error value and returns that setting's
	 * text, or the key itself if the setting is empty; for example Error 12 gives "Error12". It
	 * returns null when Error is missing or null, and any exception leaves the message as it stood
	 * at that point.
	 */
	public static String getErrorMessage(Context context, JSONObject response){
		String message = null;
		try {
			if (!response.isNull("Error")){
				// Before any config is stored, loadConfig gives null and the code is the message.
				message = "Error" + response.optString("Error");
				message = AppHelper.loadConfig(context).getSetting(message);
				if (message.isEmpty()){
					message = "Error" + response.optString("Error");
				}
			}
		} catch (Exception e){
		}
		return message;
	}
	
	/**
	 * Returns the body bytes from HttpFetcher, or null after logging when any fetch step throws,
	 * including non-200 and network failures.
	 */
	public static byte[] sendRequest(String url){
		byte[] response;
    	try {
        	response = HttpFetcher.fetchBytes(url);
        }
        catch (Exception e){
        	AppHelper.ignoreError(e, "sendLikeList");
        	CrashReporter.logException(e);
        	response = null;
        }
    	return response; 
	}
}
