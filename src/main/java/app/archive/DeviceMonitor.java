/*
 * Keeps the backlight on by running BacklightTask every second on a Timer, only where ColorUtil
 * finds the DeviceControl class.
 */
package app.archive;

import app.ui.ColorUtil;

import java.util.Timer;

public final class DeviceMonitor {
    private static Timer timer;

    public static void setKeepBacklightOn(boolean enabled) {
        if (!ColorUtil.isClassAvailable("com.nokia.mid.ui.DeviceControl")) {
            return;
        } else {
            // Any earlier timer is cancelled first, so false just stops it and true never leaves
            // two running.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (enabled) {
                BacklightTask backlightTask = new BacklightTask();
                (timer = new Timer()).scheduleAtFixedRate(backlightTask, 1000, 1000);
            }
            return;
        }
    }
}
