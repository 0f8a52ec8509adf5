package com.valrivex.api;

import com.valrivex.core.ApplicationBase;
import javax.net.ssl.SSLSocketFactory;

import d.a.a.w.j_2;
import d.a.a.w.k_2;
import d.a.a.w.o;

public class RequestManager {
    private d.a.a.o requestQueue;
    private k_2 imageLoader;

    private static RequestManager instance;

    private RequestManager() {
        requestQueue = o.a(ApplicationBase.appContext, new j_2(null, (SSLSocketFactory) SSLSocketFactory.getDefault()));
        imageLoader = new k_2(requestQueue, new BitmapCache());

    }

    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    public d.a.a.o getRequestQueue() {
        return requestQueue;
    }

    public k_2 getImageLoader() {
        return imageLoader;
    }
}
