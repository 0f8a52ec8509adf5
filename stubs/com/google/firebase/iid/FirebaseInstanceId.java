// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), which no
// registry here serves: there is no Firebase server; it counts the deletions asked for.
package com.google.firebase.iid;

import java.io.IOException;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    public volatile int deletions;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public void deleteInstanceId() throws IOException {
        deletions++;
    }
}
