// Stand-in for OneSignal 3's OSNotificationReceivedResult, built by NotificationExtenderService.
package com.onesignal;

public final class OSNotificationReceivedResult {
    public final OSNotificationPayload payload = new OSNotificationPayload();
}
