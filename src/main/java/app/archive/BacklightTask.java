/*
 * Timer task that sets Nokia DeviceControl light 0 to level 100 each time it runs.
 */
package app.archive;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

final class BacklightTask extends TimerTask
{
    public final void run()
    {
        DeviceControl.setLights(0, 100);
    }
}
