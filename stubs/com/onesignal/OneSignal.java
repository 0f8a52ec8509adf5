// Stand-in for the OneSignal 3 push SDK (com.onesignal.OneSignal), which no registry here serves.
// The push service is a host these machines lack: this keeps what the app hands it (settings,
// the opened handler, subscription observers, tags), and two calls play the service's part:
// notificationOpened(data, actionId) hands the handler a result built from a notification's data,
// and setSubscription(userId, pushToken) tells the observers that the device has subscribed.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneSignal {
    public enum OSInFocusDisplayOption { None, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static final Map<String, String> tags = new ConcurrentHashMap<>();
    public static volatile Builder settings;
    private static final List<OSSubscriptionObserver> observers = new CopyOnWriteArrayList<>();
    private static OSSubscriptionState subscription = new OSSubscriptionState(null, null);

    private OneSignal() {}

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.add(observer);
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.remove(observer);
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    /** The user opened a notification carrying data (actionId null: tapped, else that button). */
    public static void notificationOpened(JSONObject data, String actionId) {
        Builder b = settings;
        if (b == null || b.openedHandler == null) return;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification.payload.additionalData = data;
        result.action.actionID = actionId;
        result.action.type = actionId == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
        b.openedHandler.notificationOpened(result);
    }

    /** The push service registered this device (pushToken null: it unsubscribed). */
    public static void setSubscription(String userId, String pushToken) {
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(subscription, new OSSubscriptionState(userId, pushToken));
        subscription = changes.getTo();
        for (OSSubscriptionObserver o : observers) o.onOSSubscriptionChanged(changes);
    }

    public static final class Builder {
        public final Context context;
        public OSInFocusDisplayOption inFocusDisplay;
        public boolean unsubscribeWhenDisabled;
        NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplay = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            settings = this;
        }
    }
}
