import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.archive.ErrorLog;
import app.ui.ColorUtil;

public class RealStartTest {
    @Test
    public void theRealStartEndsOnTheStopScreenAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        UniFM midlet = new UniFM();
        // Starts the real UniFM MIDlet rather than PhoneApp, and expects it to end on the error
        // log.
        Phone.startApp(midlet);
        Displayable log = StartTest.current(midlet.getDisplay());
        assertSame(ErrorLog.getInstance(), log);
        String text = (String) Phone.field(log, "lastText");
        assertTrue(text, text.indexOf("*** STOP: 00000000 (") >= 0);
        Phone.fire(midlet, log, "Exit");
        // the settings were saved and the MIDlet is gone
        RecordStore.openRecordStore(ColorUtil.storageName(0), false).closeRecordStore();
        // The MIDlet's context goes away after some delay, so this waits up to five seconds (100 ×
        // 50 ms).
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
