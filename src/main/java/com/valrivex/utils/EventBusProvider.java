/*
 * Hands out one EventBus, caching the library's default instance on first request and returning
 * that same instance afterwards.
 */
package com.valrivex.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusProvider {
    private static EventBus eventBus;

    public static EventBus getEventBus(){
        if(eventBus == null){
            eventBus = EventBus.getDefault();
        }
        return eventBus;
    }
}
