// Stand-in for OneSignal 3's OSNotification: the opened notification's payload.
package com.onesignal;

public final class OSNotification {
    public final OSNotificationPayload payload = new OSNotificationPayload();
}
