import static org.junit.Assert.*;

import org.junit.Test;

import app.ui.ColorUtil;
import app.ui2.MemoryMonitorScreen;
import app.ui2.MidletInfo;

/** The memory monitor (290, key '3'): the memory in use and in all, and back to the browser. */
public class MemoryMonitorTest {
    @Test
    public void theMonitorShowsTheMemoryInUse() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.key(app, '3');
        // await also pauses 100 ms after the monitor shows, before the texts are read.
        Object monitor = Jobs.await(app, MemoryMonitorScreen.class);
        // the texts start as 0 bytes until the monitor samples the memory
        assertNotEquals(ColorUtil.formatBytes(0L), Phone.field(monitor, "usedText"));
        assertNotEquals(ColorUtil.formatBytes(0L), Phone.field(monitor, "totalText"));
        // '#' then a digit chooses a command: 3 is Back
        Phone.key(app, '#');
        Phone.key(app, '3');
        assertSame(MidletInfo.browser, Jobs.screen(app));
    }
}
