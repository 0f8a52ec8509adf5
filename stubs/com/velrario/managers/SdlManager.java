// Stand-in for the car head-unit library's SdlManager (com.velrario.*): holds the screen manager
// of the (absent) head unit's display.
package com.velrario.managers;

import com.velrario.managers.screen.ScreenManager;

public class SdlManager {
    private final ScreenManager screenManager = new ScreenManager();

    public ScreenManager getScreenManager() {
        return screenManager;
    }
}
