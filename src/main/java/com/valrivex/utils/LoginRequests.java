/*
 * Builds small JSON request bodies that carry the saved customer id, and forwards analytics calls
 * to the application object. sendSilentLogin maps the stored sign-in method to an action name and
 * logs it together with the id.
 */
package com.valrivex.utils;

import com.valrivex.AppHelper;
import com.valrivex.core.ApplicationBase;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequests {
	
	public static String buildUidPayload() {
		JSONObject payload = new JSONObject();

		try {
			// A JSONException from put is caught and printed, so the payload is still returned,
			// possibly without the key.
			payload.put("uid",AppHelper.getSavedCustomerId(ApplicationBase.getInstance().getApplicationContext()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload.toString();
	}
	
	public static String buildUidPayloadWithSpk(String gender) {
		JSONObject payload = new JSONObject();

		try {
			payload.put("uid",AppHelper.getSavedCustomerId(ApplicationBase.getInstance().getApplicationContext()));
			// A null gender is sent as the number 0 rather than a string, so the spk field is
			// numeric only in that case.
			if(gender == null){
				payload.put("spk", 0);			
			}else{
				payload.put("spk", gender);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload.toString();
	}
	
	
	public static void trackEvent(String category, String action,String label){
		ApplicationBase.getInstance().trackEvent(category, action, label);
	}

	public static void sendSilentLogin(){
        String method;
        // Sign-in method "1" maps to fbLogin, "2" to twLogin, and any other value to emailLogin.
        if(AppHelper.getSignInMethod().equals("1")){
            method = "fbLogin";
        }else if(AppHelper.getSignInMethod().equals("2")){
            method = "twLogin";
        }else{
            method = "emailLogin";
        }
        // The label is a JSON object built by concatenation with the id inserted unquoted; an id
        // of 42 gives {"uid":42}.
        trackEvent("SilentLogin", method, "{\"uid\":"+ AppHelper.getSavedCustomerId(ApplicationBase.getInstance().getApplicationContext()) + "}");
	}
	
	public static void trackScreen(String name){
		ApplicationBase.getInstance().trackScreen(name);
	}
}
