/*
 * Compile-time stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves. It
 * is compiled against and never packaged: DeviceMonitor probes for this class and starts the
 * backlight task only on a phone that has it. Only setLights is declared; this stand-in has no
 * lights to set.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
