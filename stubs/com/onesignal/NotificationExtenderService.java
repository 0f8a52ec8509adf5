// Stand-in for OneSignal 3's NotificationExtenderService: started with an intent whose "data"
// extra holds a received notification's data as JSON (and "alert" its text), it hands the
// subclass a result built from it and, unless the subclass answers true, shows the notification.
// No push service here starts it: whoever plays the push service does.
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload.additionalData = new JSONObject(intent.getStringExtra("data"));
            if (!onNotificationProcessing(result)) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
                manager.notify(startId, new Notification.Builder(this, "push").setSmallIcon(getApplicationInfo().icon)
                        .setContentText(intent.getStringExtra("alert")).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
