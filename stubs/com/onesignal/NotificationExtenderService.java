// Stand-in for OneSignal 3's NotificationExtenderService: started with an intent whose "data"
// extra holds a received notification's data as JSON, it hands the subclass a result built from
// it. No push service here starts it, and nothing is displayed, so the subclass's answer (true:
// do not display) has nothing to stop.
package com.onesignal;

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
            onNotificationProcessing(result);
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
