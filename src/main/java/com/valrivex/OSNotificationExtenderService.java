/*
 * Filters incoming OneSignal notifications by the Source field in their additional data and
 * decides for each one whether the default display happens.
 */
package com.valrivex;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;

public class OSNotificationExtenderService extends NotificationExtenderService {

	// notifications whose "Source" is "2" are shown, all others are suppressed
	@Override
	protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

		String source;
		try {
			// Missing additional data, or a missing Source key, falls back to "1", so such
			// notifications are suppressed.
			source = receivedResult.payload.additionalData != null
					? receivedResult.payload.additionalData.getString("Source") : "1";
		} catch (JSONException e) {
			e.printStackTrace();
			source = "1";
		}
		if (source.equals("2")) {

			return false;

		}

		return true;
	}

}
