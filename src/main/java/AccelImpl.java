/*
 * Opens a connection to the first sensor found for the "acceleration" quantity and records its
 * channel names. The constructor either finishes with an open connection or throws. Any failure,
 * including a missing sensor API, is rethrown unchanged through sneakyThrow, so callers see the
 * original throwable.
 */
import app.archive.ActionListener;
import app.ui.ColorUtil;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class AccelImpl implements ActionListener
{
    private SensorConnection connection;
    private String[] channelNames = new String[3];

    public AccelImpl() {
        try
        {
            // Checks that the class is present before any sensor API is touched, so a device
            // without it fails early with ClassNotFoundException.
            if (!ColorUtil.isClassAvailable("javax.microedition.sensor.SensorConnection"))
                throw new ClassNotFoundException();

            SensorInfo[] infos = SensorManager.findSensors("acceleration", null);

            // An empty search result makes infos[0] throw, and the catch below rethrows that
            // exception.
            ChannelInfo[] channelInfos = infos[0].getChannelInfos();
            for (int i = 0; i < channelInfos.length; ++i)
                channelNames[i] = channelInfos[i].getName();

            connection = (SensorConnection) Connector.open(infos[0].getUrl());

            if (connection == null)
                throw new ClassNotFoundException();
        }
        catch (Throwable e) {
            // sneakyThrow always throws; the throw keyword here only satisfies the compiler's flow
            // analysis.
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
