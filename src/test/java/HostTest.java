import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.archive.BaseScreen;
import app.archive.DisplayCanvas;
import app.archive.ErrorLog;
import app.archive.Host;
import app.ui2.BaseAlert;

/**
 * Host switches between BaseScreens on the one shared DisplayCanvas and plain Displayables.
 */
public class HostTest {
    /** A MIDlet that only owns a Display. */
    static final class Owner extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** A screen that writes down the callbacks it receives. */
    static final class Recorder extends BaseScreen {
        /**
         * Events in arrival order, so lastElement shows the latest callback.
         */
        final Vector events = new Vector();

        public void paint(Graphics g) {
            // Paint is recorded once, so repeated repaints cannot push "hide" out of the last
            // place checked below.
            if (!events.contains("paint")) {
                events.addElement("paint");
            }
        }

        public void onShow() {
            events.addElement("show");
        }

        public void onHide() {
            events.addElement("hide");
        }

        public void keyPressed(int keyCode) {
            events.addElement("press " + keyCode);
        }

        public void keyReleased(int keyCode) {
            events.addElement("release " + keyCode);
        }
    }

    private Owner midlet;
    private Display display;
    private Host host;
    private DisplayAccess keys;

    private void startPhone() throws Exception {
        Phone.start();
        midlet = new Owner();
        Phone.startApp(midlet);
        display = Display.getDisplay(midlet);
        host = new Host(display);
        // BaseScreens draw on the host's single canvas, so it is installed before any screen is
        // shown.
        BaseScreen.install(host.getScreenCanvas());
        // Keys are sent through the emulator's display access, as the phone would deliver them.
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    @org.junit.Test
    public void baseScreensShareTheCanvasAndDisplayablesReplaceIt() throws Exception {
        startPhone();
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        host.show(first);
        Phone.settle(display);
        assertTrue(display.getCurrent() instanceof DisplayCanvas);
        assertSame(first, host.currentScreen());
        assertTrue(first.events.toString(), first.events.contains("show"));
        assertTrue(first.events.toString(), first.events.contains("paint"));

        // '5' arrives as key code 53, the character's value.
        keys.keyPressed('5');
        keys.keyReleased('5');
        Phone.settle(display);
        assertTrue(first.events.toString(), first.events.contains("press 53"));
        assertTrue(first.events.toString(), first.events.contains("release 53"));

        host.show(second);
        Phone.settle(display);
        assertSame(second, host.currentScreen());
        assertEquals("hide", first.events.lastElement());
        assertTrue(second.events.toString(), second.events.contains("show"));

        // A plain Form replaces the canvas on the display, but the host still reports it as the
        // current screen.
        Form form = new Form("plain");
        host.show(form);
        Phone.settle(display);
        assertSame(form, display.getCurrent());
        assertSame(form, host.currentScreen());
        assertEquals("hide", second.events.lastElement());

        // Cleared so the "show" checked below comes from returning to the screen, not from its
        // first showing.
        first.events.removeAllElements();
        host.show(first);
        Phone.settle(display);
        assertTrue(display.getCurrent() instanceof DisplayCanvas);
        assertSame(first, host.currentScreen());
        assertTrue(first.events.toString(), first.events.contains("show"));
    }

    @org.junit.Test
    public void timedAlertPassesToTheQueuedScreen() throws Exception {
        startPhone();
        Recorder next = new Recorder();
        BaseAlert timed = new BaseAlert("Info", "done", null, AlertType.INFO);
        timed.addCommand(new Command("OK", Command.OK, 0));
        // A 300 ms delay, well inside the one-second sleep below.
        timed.setDelay(300);
        BaseAlert lasting = new BaseAlert("Info", "stays", null, AlertType.INFO);
        lasting.addCommand(new Command("OK", Command.OK, 0));
        lasting.setDelay(Alert.FOREVER);

        host.startAutoAdvance(timed, next);
        Phone.settle(display);
        assertSame(timed, host.currentScreen());
        Thread.sleep(1000);
        Phone.settle(display);
        assertSame(next, host.currentScreen());

        // An alert with FOREVER never times out, so after the same wait it is still current.
        host.startAutoAdvance(lasting, next);
        Thread.sleep(1000);
        Phone.settle(display);
        assertSame(lasting, host.currentScreen());
    }

    @org.junit.Test
    public void errorLogOnScreenOnlyChangesWhereReturnGoes() throws Exception {
        startPhone();
        ErrorLog.setDisplayManager(host);
        Recorder before = new Recorder();
        Recorder later = new Recorder();
        host.show(before);
        Phone.settle(display);

        // Logging an error puts the error log on the display.
        ErrorLog.logError(42, null);
        Phone.settle(display);
        assertSame(ErrorLog.getInstance(), display.getCurrent());

        // While the log is shown, show only changes the screen to return to; the new screen is not
        // shown.
        host.show(later);
        Phone.settle(display);
        assertSame(ErrorLog.getInstance(), display.getCurrent());
        assertFalse(later.events.toString(), later.events.contains("show"));

        // Return on the log shows the screen chosen last, not the one seen before the error.
        Phone.fire(midlet, ErrorLog.getInstance(), "Return");
        Phone.settle(display);
        assertSame(later, host.currentScreen());
        assertTrue(display.getCurrent() instanceof DisplayCanvas);
        assertTrue(later.events.toString(), later.events.contains("show"));
        // Cleared so later tests do not route errors to this host.
        ErrorLog.setDisplayManager(null);
    }
}
