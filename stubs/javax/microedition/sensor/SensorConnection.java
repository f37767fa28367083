/*
 * Compile-time stand-in for JSR-256's SensorConnection; see SensorManager beside it.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
}
