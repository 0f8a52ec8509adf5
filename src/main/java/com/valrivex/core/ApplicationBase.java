/*
 * Sets up the application's services when the process starts: crash reporting, Google Analytics,
 * OneSignal push handling, the default Calligraphy font and Firebase Analytics. It also exposes
 * itself and its context through static fields. trackScreen and trackEvent depend on the tracker
 * and Firebase instance created in onCreate, so they only work after it runs. They report to
 * Google Analytics and Firebase, and any exception is caught and printed.
 */
package com.valrivex.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.notification.NotificationOpenHandler;
import com.valrivex.utils.ValriVexUtils;
import com.onesignal.OneSignal;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The type Application base.
 */
public class ApplicationBase extends Application {
    /**
     * Set in onCreate, so getInstance returns null until then.
     */
    private static ApplicationBase instance;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Written in onCreate and read by NotificationOpenHandler to start activities; volatile so
     * that other threads see the write.
     */
    public static volatile Context appContext = null;

    Tracker tracker;
    GoogleAnalytics analytics;

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static synchronized ApplicationBase getInstance() {
        return instance;
    }

    private static synchronized void setInstance(ApplicationBase instance) {
        ApplicationBase.instance = instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        appContext = getApplicationContext();

        new Handler(appContext.getMainLooper());

        setInstance(this);
        analytics = GoogleAnalytics.getInstance(getApplicationContext());
        tracker = analytics.newTracker("UA-XXXXXXXX-X");

        // OneSignal Initialization
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None);
        // Notification taps are routed to NotificationOpenHandler, which launches SplashScreen.
        builder.setNotificationOpenedHandler(new NotificationOpenHandler());
        builder.init();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ubuntu_r.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Obtain the FirebaseAnalytics instance
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is in place before the SDK setup
        // there loads its classes.
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Track screen.
     *
     * @param screenName the screen name
     */
    public void trackScreen(String screenName) {
        try {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            // Firebase screen reporting needs the object from AppHelper; when it is null, only
            // Google Analytics receives the screen.
            if(AppHelper.getAppCallbacks() != null) {
                firebaseAnalytics.setCurrentScreen(AppHelper.getAppCallbacks(), screenName, null);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track event.
     *
     * @param category     the category
     * @param action       the action
     * @param customBundle the custom bundle
     */
    public void trackEvent(String category, String action, String customBundle) {
        try {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(customBundle).build());
            // The bundle stays null when customBundle is null or empty, so the Firebase event is
            // logged without parameters.
            Bundle bundle = null;
            if(customBundle != null && !customBundle.isEmpty()) {
                bundle = ValriVexUtils.parseJsonToBundle(customBundle);
                // When parseJsonToBundle gives null, the raw string is kept under the key data;
                // for example "abc" becomes {data: "abc"}.
                if(bundle == null) {
                    bundle = new Bundle();
                    bundle.putString("data", customBundle);
                }
            }
            // The Firebase event name joins category and action with an underscore; for example,
            // category video and action play give video_play.
            firebaseAnalytics.logEvent(category+"_"+action, bundle);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
