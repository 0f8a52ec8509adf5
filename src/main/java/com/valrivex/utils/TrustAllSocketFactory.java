/*
 * Returns a TLS socket factory with a 10,000 ms handshake timeout and an SSL session cache tied to
 * the application instance, or null if setup throws. The static SSLContext is initialised with the
 * default key managers, trust managers and random source, separately from the factory returned.
 */
package com.valrivex.utils;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.valrivex.core.ApplicationBase;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLCertificateSocketFactory {
    private static SSLContext sslContext;

    protected TrustAllSocketFactory() {
        super(0);
    }

    public static SSLSocketFactory createTrustAllFactory() {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // default trust managers
            sslContext.init(null, null, null);

            SSLSocketFactory factory = SSLCertificateSocketFactory.getDefault(10000,
                    new SSLSessionCache(ApplicationBase.getInstance()));
            return factory;
        } catch (Exception e) {
            // ignore errors, null is returned
        }
        return null;
    }
}
