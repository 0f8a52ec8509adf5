// Stand-in for OneSignal 3's OSSubscriptionState: a device is subscribed once it has a push token.
package com.onesignal;

public final class OSSubscriptionState {
    private final String userId, pushToken;

    OSSubscriptionState(String userId, String pushToken) {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public boolean getSubscribed() {
        return userId != null && pushToken != null;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
