// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry here serves: keeps the
// kits the app starts.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Fabric {
    public static final List<Object> kits = new CopyOnWriteArrayList<>();

    private Fabric() {}

    public static void with(Context context, Object... kitsToStart) {
        kits.addAll(Arrays.asList(kitsToStart));
    }
}
