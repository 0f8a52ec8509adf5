/*
 * Handles taps on OneSignal notifications by logging any customkey value and the id of a pressed
 * button. It then starts SplashScreen, passing the payload's additional data as a JSON string
 * under the extra custom. It depends on ApplicationBase.appContext, which ApplicationBase.onCreate
 * sets.
 */
package com.valrivex.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valrivex.SplashScreen;
import com.valrivex.core.ApplicationBase;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/*
 * Class that registers when the user opens a notification.
 * */
public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {
    // This fires when a notification is opened by tapping on it.
    @Override public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;
        String customKey;

        if (data != null) {
            // The null fallback means an absent customkey yields null, so no log line is written.
            customKey = data.optString("customkey", null);
            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customKey);
        }

        if (actionType == OSNotificationAction.ActionType.ActionTaken)
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);

        Bundle bundle = new Bundle();
        // Without additional data, SplashScreen gets an empty extras bundle.
        if (data != null)
            bundle.putString("custom", data.toString());
        Intent hmoIntent = new Intent(ApplicationBase.appContext, SplashScreen.class);
        hmoIntent.putExtras(bundle);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity; REORDER_TO_FRONT brings an existing SplashScreen forward instead
        // of stacking another one.
        hmoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ApplicationBase.appContext.startActivity(hmoIntent);
    }
}
