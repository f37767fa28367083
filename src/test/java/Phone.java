import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.ui.EventDispatcher;

import app.fileio.ConnectionProvider;
import app.fileio.FileConnectionApi;
import app.fileio.WrappedFileAccess;

/**
 * The emulated phone the tests run on: MicroEmulator started headless once per JVM, with
 * record stores in memory and a file system whose roots are the folders C: and E: of root.
 */
public final class Phone {
    private static boolean started;

    public static File root;

    /** A fresh phone: no record stores, and empty roots C:/ and E:/. */
    public static synchronized void start() {
        // The emulator is started once per JVM; later calls only reset the stores and the roots.
        if (!started) {
            Headless.main(new String[] { "--quiet", "--rms", "memory" });
            // as the emulator's launcher sets it
            System.setProperty("microedition.locale", "en");
            started = true;
        }
        // The stores are kept in memory across tests in the same JVM, so they are deleted to give
        // a fresh phone.
        MIDletBridge.getRecordStoreManager().deleteStores();
        try {
            // Each start gets a new temporary folder, so files of earlier tests are not seen.
            root = Files.createTempDirectory("phone").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        new File(root, "C:").mkdir();
        new File(root, "E:").mkdir();
        Map p = new HashMap();
        p.put("fsRoot", root.getAbsolutePath() + "/");
        // Registering again points the emulator's file connections at this start's folder.
        new FileSystem().registerImplementation(p);
    }

    /** A file on the phone, e.g. file("C:/docs/a.txt"). */
    public static File file(String path) {
        return new File(root, path);
    }

    /** Makes the MIDlet the one whose display the emulated screen paints, and this thread its own. */
    public static void current(MIDlet midlet) {
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    /** Makes the MIDlet the one whose display the emulated screen paints, and starts it. */
    public static void startApp(MIDlet midlet) throws Exception {
        current(midlet);
        // startApp is protected on MIDlet, so it is called by reflection.
        Method m = MIDlet.class.getDeclaredMethod("startApp");
        m.setAccessible(true);
        m.invoke(midlet);
    }

    /** Waits until the events queued on the display, and the repaints they queue, have run. */
    public static void settle(Display display) throws InterruptedException {
        // Two rounds: the first waits for the queued events, the second for the repaints those
        // events queued.
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            // done's lock is held from before callSerially until wait releases it, so the callback
            // cannot notify before this thread is waiting.
            synchronized (done) {
                display.callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                });
                // Each wait ends after two seconds at most, so a stalled display slows settle down
                // without hanging it. settle does not report a timeout.
                done.wait(2000);
            }
        }
    }

    /**
     * Waits up to fifteen seconds until the screen shows: a BaseScreen current on the shared canvas,
     * or a Displayable current on the display. Returns whether it did.
     */
    public static boolean waitFor(Display display, Object screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            settle(display);
            Object current = display.getCurrent();
            // A BaseScreen is not a Displayable; it is painted on the shared DisplayCanvas, so
            // that canvas's screen is compared as well.
            if (current == screen || current instanceof app.archive.DisplayCanvas
                    && ((app.archive.DisplayCanvas) current).getScreen() == screen) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The command with the given label among those added to a Displayable. */
    public static Command command(Displayable d, String label) throws Exception {
        // getCommands is not public, hence reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command with the label is returned.
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Fires a command on the current Displayable, as the phone's soft key does. */
    public static void fire(MIDlet midlet, Displayable d, String label) throws Exception {
        // Goes through the display access, as the soft key does, so the Displayable's listener
        // receives the command.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command(d, label), d);
    }

    /** Presses and releases a key on the current Displayable, then lets the display settle. */
    public static void key(MIDlet midlet, int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        settle(Display.getDisplay(midlet));
    }

    /**
     * Reads a field declared by the object's own class only; fields inherited from a superclass
     * are not found.
     */
    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The phone's files as JSR-75 has them: openOutputStream() writes over the file from its
     * start without cutting it, where the emulator cuts it first (HOST.md "Files").
     */
    public static void filesAsJsr75() {
        filesThrough(new FileCalls() {
            public Object call(FileConnection f, Method m, Object[] a) throws Throwable {
                // Only the call without arguments, where a is null, is replaced;
                // openOutputStream(long) and every other call go to the emulator.
                if (m.getName().equals("openOutputStream") && a == null) {
                    final RandomAccessFile file = new RandomAccessFile(Phone.file(f.getURL().substring(8)), "rw");
                    return new OutputStream() {
                        public void write(int b) throws IOException {
                            file.write(b);
                        }

                        public void write(byte[] b, int off, int n) throws IOException {
                            file.write(b, off, n);
                        }

                        public void close() throws IOException {
                            file.close();
                        }
                    };
                }
                return m.invoke(f, a);
            }
        });
    }

    /** A call on one of the program's file connections, on its way to the emulator's. */
    public interface FileCalls {
        Object call(FileConnection f, Method m, Object[] a) throws Throwable;
    }

    /** The program's file connections go through files. */
    public static void filesThrough(final FileCalls files) {
        app.fileio.FileUtil.setProvider(new ConnectionProvider() {
            public Enumeration listRoots() {
                return FileSystemRegistry.listRoots();
            }

            public FileConnectionApi wrapConnection(Connection c) {
                final FileConnection f = (FileConnection) c;
                return new WrappedFileAccess((Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                        new Class[] { FileConnection.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        try {
                            // m.invoke wraps whatever the connection throws. Unwrapping it hands
                            // the program the same exception the emulator's connection would give,
                            // instead of an undeclared-throwable wrapper from the proxy.
                            return files.call(f, m, a);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
            }
        });
    }

    /**
     * MicroEmulator queues the hideNotify of the Displayable it replaces behind the showNotify of
     * the new one, so a canvas set current again is shown twice before it is hidden; a phone
     * hides first. The display gets an event dispatcher that runs such a hide at once.
     */
    public static void hideFirst(Display display) throws Exception {
        Field f = Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        ((EventDispatcher) f.get(display)).cancel();
        HideFirst events = new HideFirst();
        events.thread = new Thread(events, "event-thread");
        // A daemon thread, so it does not keep the JVM alive after the tests.
        events.thread.setDaemon(true);
        f.set(display, events);
        events.thread.start();
    }

    private static final class HideFirst extends EventDispatcher {
        Thread thread;

        public void put(EventDispatcher.Event event) {
            // Only a hide put from the dispatcher's own thread runs at once, where it would
            // otherwise wait behind the show being handled; hides from other threads are queued as
            // usual.
            if (event instanceof EventDispatcher.HideNotifyEvent && Thread.currentThread() == thread) {
                event.run();
            } else {
                try {
                    super.put(event);
                } catch (NullPointerException e) {
                    // MicroEmulator's event thread drops the pending paint under another lock
                    // than the one put checks it under, so a repaint can see it go between the
                    // check and the merge; by now it is gone, and the paint is queued anew.
                    super.put(event);
                }
            }
        }
    }
}
