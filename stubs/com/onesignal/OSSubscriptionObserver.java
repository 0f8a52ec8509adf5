// Stand-in for OneSignal 3's OSSubscriptionObserver (see OneSignal.setSubscription).
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
