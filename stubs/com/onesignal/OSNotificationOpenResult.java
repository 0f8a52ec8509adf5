// Stand-in for OneSignal 3's OSNotificationOpenResult, built by OneSignal.notificationOpened.
package com.onesignal;

public final class OSNotificationOpenResult {
    public final OSNotification notification = new OSNotification();
    public final OSNotificationAction action = new OSNotificationAction();
}
