// Stand-in for the car head-unit library's SdlBroadcastReceiver (com.velrario.*, a device's
// library that no registry serves). No head unit is connected unless a caller says so with
// setHeadUnitConnected(context, true); then, as when a head unit connects, the router-start
// broadcast "sdl.router.startservice" goes to this app's receivers, and a receiver that gets it
// while a head unit is connected calls onSdlEnabled.
package com.velrario.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class SdlBroadcastReceiver extends BroadcastReceiver {
    public static final String START_ROUTER_SERVICE = "sdl.router.startservice";
    private static volatile boolean headUnitConnected;

    public abstract Class<? extends SdlRouterService> defineLocalSdlRouterClass();

    public abstract void onSdlEnabled(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (headUnitConnected && intent != null && START_ROUTER_SERVICE.equalsIgnoreCase(intent.getAction())) {
            onSdlEnabled(context, intent);
        }
    }

    /** Sends the router-start broadcast to this app if a head unit is connected. */
    public static void queryForConnectedService(Context context) {
        if (headUnitConnected) {
            context.sendBroadcast(new Intent(START_ROUTER_SERVICE).setPackage(context.getPackageName()));
        }
    }

    public static void setHeadUnitConnected(Context context, boolean connected) {
        headUnitConnected = connected;
        queryForConnectedService(context);
    }

    public static boolean isHeadUnitConnected() {
        return headUnitConnected;
    }
}
