// Stand-in for OneSignal 3's OSNotificationPayload: the data the sender attached.
package com.onesignal;

import org.json.JSONObject;

public final class OSNotificationPayload {
    public JSONObject additionalData;
}
