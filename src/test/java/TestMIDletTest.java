import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;


import app.archive.DisplayCanvas;
import app.archive.FpsCanvas;

public class TestMIDletTest {
    @org.junit.Test
    public void showsTheFpsCanvasAndCountsFrames() throws Exception {
        Phone.start();
        Test midlet = new Test();
        Phone.startApp(midlet);
        Display display = Display.getDisplay(midlet);
        Phone.settle(display);
        DisplayCanvas canvas = (DisplayCanvas) display.getCurrent();
        assertTrue(canvas.getScreen() instanceof FpsCanvas);
        FpsCanvas fps = (FpsCanvas) canvas.getScreen();
        long first = ((Long) Phone.field(fps, "frameTime")).longValue();
        // Sleeps more than a second so the label should show a count other than "0 FPS". The label
        // is read before the MIDlet is destroyed, while frames are still drawn.
        Thread.sleep(1300);
        String label = (String) Phone.field(fps, "fpsLabel");
        midlet.destroyApp(true);
        assertTrue(((Long) Phone.field(fps, "frameTime")).longValue() > first);
        assertFalse(label, label.equals("0 FPS"));
    }
}
