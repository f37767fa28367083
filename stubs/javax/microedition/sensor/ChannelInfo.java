/*
 * Compile-time stand-in for JSR-256's ChannelInfo; see SensorManager beside it.
 */
package javax.microedition.sensor;

public interface ChannelInfo {
    String getName();
}
