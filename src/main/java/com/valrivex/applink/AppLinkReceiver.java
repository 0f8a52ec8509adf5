/*
 * Receives SDL broadcasts and starts AppLinkService, either when SDL is enabled or when a router
 * start-service intent carries the RECONNECT_LANG_CHANGE flag. It also names the local router
 * service class for the base receiver.
 */
package com.valrivex.applink;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.velrario.transport.SdlBroadcastReceiver;

public class AppLinkReceiver extends SdlBroadcastReceiver {


    @Override
    public Class<? extends com.velrario.transport.SdlRouterService> defineLocalSdlRouterClass() {
        return SdlRouterService.class;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver handles the broadcast first; the flag check below only adds an extra
        // path to start the service.
        super.onReceive(context, intent);
        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("sdl.router.startservice")) {
                // The flag defaults to false, so only start intents that set it reach onSdlEnabled
                // here.
                boolean isFromDef = intent.getBooleanExtra("RECONNECT_LANG_CHANGE", false);
                if (isFromDef) {
                    Log.d("AppLinkReceiver", "Receive Intent");
                    onSdlEnabled(context, intent);
                }
            }
        }
    }

    @Override
    public void onSdlEnabled(Context context, Intent intent) {



        // The incoming intent is retargeted rather than copied, so its action and extras reach
        // AppLinkService.
        intent.setClass( context, AppLinkService.class);
        // From API 26 background service starts are restricted, so startForegroundService is used
        // and the service must promptly call startForeground.
        if(Build.VERSION.SDK_INT < 26){
            Log.d("AppLinkReceiver", "Comes to start service after orio device");
            context.startService(intent);
        }else{
            Log.d("AppLinkReceiver", "Comes to start service before orio device");
            context.startForegroundService(intent);
        }
    }




}
