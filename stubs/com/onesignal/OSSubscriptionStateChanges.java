// Stand-in for OneSignal 3's OSSubscriptionStateChanges: the states before and after a change.
package com.onesignal;

public final class OSSubscriptionStateChanges {
    private final OSSubscriptionState from, to;

    OSSubscriptionStateChanges(OSSubscriptionState from, OSSubscriptionState to) {
        this.from = from;
        this.to = to;
    }

    public OSSubscriptionState getFrom() {
        return from;
    }

    public OSSubscriptionState getTo() {
        return to;
    }
}
