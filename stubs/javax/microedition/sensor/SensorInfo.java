/*
 * Compile-time stand-in for JSR-256's SensorInfo; see SensorManager beside it.
 */
package javax.microedition.sensor;

public interface SensorInfo {
    ChannelInfo[] getChannelInfos();

    String getUrl();
}
