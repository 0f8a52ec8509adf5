// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry here serves:
// the Fabric kit, keeping the exceptions the app reports, in order, for a reader.
package com.crashlytics.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Crashlytics {
    public static final List<Throwable> logged = new CopyOnWriteArrayList<>();

    public static void logException(Throwable throwable) {
        logged.add(throwable);
    }
}
