/*
 * Compile-time stand-in for JSR-256 (javax.microedition.sensor), which no registry serves. It is
 * compiled against and never packaged: AccelImpl probes for SensorConnection and, without it, the
 * program runs with no sensor. Only the members AccelImpl calls are declared. This stand-in finds
 * no sensor.
 */
package javax.microedition.sensor;

public final class SensorManager {
    /**
     * Ignores both arguments; JSR-256 matches them and rejects an unknown context type.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        return new SensorInfo[0];
    }
}
