import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The emulated phone the tests run on: MicroEmulator started headless once per JVM, with
 * record stores in memory.
 */
public final class Phone {
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            Headless.main(new String[] { "--quiet", "--rms", "memory" });
            started = true;
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Makes the MIDlet the one whose display the emulated screen paints, and starts it. */
    public static void startApp(MIDlet midlet) throws Exception {
        MIDletBridge.setCurrentMIDlet(midlet);
        Method m = MIDlet.class.getDeclaredMethod("startApp");
        m.setAccessible(true);
        m.invoke(midlet);
    }

    /** Waits until the events queued on the display, and the repaints they queue, have run. */
    public static void settle(Display display) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            synchronized (done) {
                display.callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                });
                done.wait(5000);
            }
        }
    }

    /** The command with the given label among those added to a Displayable. */
    public static Command command(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Fires a command on the current Displayable, as the phone's soft key does. */
    public static void fire(MIDlet midlet, Displayable d, String label) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command(d, label), d);
    }

    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
