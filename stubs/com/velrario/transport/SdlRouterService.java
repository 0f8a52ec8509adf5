// Stand-in for the car head-unit library's SdlRouterService (com.velrario.*): the service that
// would carry traffic to a head unit. None is attached to these machines, so it routes nothing
// and offers no binding.
package com.velrario.transport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SdlRouterService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
