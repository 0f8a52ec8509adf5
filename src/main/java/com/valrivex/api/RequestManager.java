/*
 * Lazily created singleton that owns one Volley request queue and one image loader sharing it. The
 * queue uses an HttpStack set up with no URL rewriter and the platform's default SSL socket
 * factory, and images are cached through BitmapCache. ApplicationBase.appContext must be set
 * before the first getInstance call, because the constructor builds the queue right away.
 */
package com.valrivex.api;

import com.valrivex.core.ApplicationBase;
import javax.net.ssl.SSLSocketFactory;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private com.android.volley.RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static RequestManager instance;

    private RequestManager() {
        init();
    }

    /** Creates the request queue and the image loader, once. */
    public void init() {
        // A second call leaves the existing queue and loader in place, so in-flight requests and
        // cached images are kept.
        if (requestQueue != null) return;
        requestQueue = Volley.newRequestQueue(ApplicationBase.appContext, new HurlStack(null, (SSLSocketFactory) SSLSocketFactory.getDefault()));
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());

    }

    /**
     * Creates the instance on first use; every later call returns that same object.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    public com.android.volley.RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
