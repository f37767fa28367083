import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.ui.Localizer;
import app.ui2.BaseAlert;
import app.ui2.DelayedMessage;
import app.ui2.FileEntry;
import app.ui2.MidletInfo;
import app.ui2.SoftKeyBar;
import app.ui2.WaitCanvas;

/**
 * What the file manager's job tests do on the phone: files made and read with java.io, keys as
 * the user presses them, answers on the program's own alerts, and waits for its worker threads.
 */
final class Jobs {
    static void write(String path, String text) throws Exception {
        File f = Phone.file(path);
        // Parent folders are created, so a path can be written into a folder that does not exist
        // yet.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // UTF-8 both here and in read, so non-ASCII text comes back unchanged.
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Phone.file(path).toPath()), "UTF-8");
    }

    /** The names the browser lists, in sorted order (the emulator lists folders unsorted). */
    static String names() {
        TreeSet names = new TreeSet();
        for (Enumeration en = MidletInfo.browser.getEntries(); en.hasMoreElements();) {
            names.add(((FileEntry) en.nextElement()).getFileName());
        }
        // The TreeSet sorts the names, so the joined text does not depend on the emulator's
        // listing order.
        return String.join(" ", names);
    }

    /** Shows the folder in the browser, as the program opens a path, and waits for the listing. */
    static void open(PhoneApp app, String path) throws Exception {
        MidletInfo.currentPath = path;
        WaitCanvas.showScreen(MidletInfo.browser);
        listed(app);
    }

    /** Waits until the browser shows and its listing thread has finished. */
    static void listed(PhoneApp app) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Read again on each pass: the field can be null before a listing starts, and a later
            // listing puts a new thread there.
            Thread listing = (Thread) Phone.field(MidletInfo.waitScreen, "thread");
            if (listing != null) {
                // The join is bounded, so a hung listing still ends the wait within the
                // fifteen-second limit.
                listing.join(5000);
            }
            // Both conditions are required; the browser can be current while its listing is still
            // running.
            if (screen(app) == MidletInfo.browser && (listing == null || !listing.isAlive())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the browser did not show, but " + screen(app));
    }

    /** Moves the cursor down to the entry. */
    static void select(PhoneApp app, String name) throws Exception {
        // Key -2 steps down one entry; at most 100 steps before giving up.
        for (int i = 0; i < 100 && !name.equals(MidletInfo.selectedPath); i++) {
            Phone.key(app, -2);
        }
        if (!name.equals(MidletInfo.selectedPath)) {
            throw new AssertionError("no entry " + name);
        }
    }

    /** A key after the shift key ('#'): "n!" in the key map. */
    static void shift(PhoneApp app, char key) throws Exception {
        Phone.key(app, '#');
        Phone.key(app, key);
    }

    /** A key held down: "n+" in the key map. */
    static void hold(PhoneApp app, int key) throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        keys.keyPressed(key);
        // Repeats between press and release make the key count as held.
        for (int i = 0; i < 3; i++) {
            keys.keyRepeated(key);
        }
        keys.keyReleased(key);
        Phone.settle(app.getDisplay());
    }

    static Object screen(PhoneApp app) throws Exception {
        // Settled first, so a change that has just started is seen.
        Phone.settle(app.getDisplay());
        return MidletInfo.displayManager.currentScreen();
    }

    /** Waits up to fifteen seconds for a screen of the class. */
    static Object await(PhoneApp app, Class type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Object s;
        while (!type.isInstance(s = screen(app)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (!type.isInstance(s)) {
            throw new AssertionError("no " + type.getName() + ", but " + s);
        }
        // a dialog's waiting thread starts right after the dialog shows
        Thread.sleep(100);
        return s;
    }

    /** Chooses the command with the label of that string id on the alert shown now. */
    static void answer(PhoneApp app, int label) throws Exception {
        Object alert = screen(app);
        // The commands sit in the alert's private soft-key bar, so they are read by reflection.
        Field f = BaseAlert.class.getDeclaredField("commands");
        f.setAccessible(true);
        SoftKeyBar bar = (SoftKeyBar) f.get(alert);
        Vector commands = (Vector) Phone.field(bar, "commands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(Localizer.getString(null, label))) {
                bar.fireCommand(c, null);
                Phone.settle(app.getDisplay());
                return;
            }
        }
        throw new AssertionError("no command " + Localizer.getString(null, label) + " on " + alert);
    }

    /** The text an alert of the program shows. */
    static String message(Object alert) throws Exception {
        Field f = BaseAlert.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(alert);
    }

    /**
     * Waits for the report a buffer operation ends with, takes it with OK and waits for the
     * browser to list the folder again. Returns the report's text.
     */
    static String report(PhoneApp app) throws Exception {
        Object message = await(app, DelayedMessage.class);
        String text = message(message);
        // The report may already have left the screen on its own; OK is chosen only while it is
        // current.
        if (screen(app) == message) {
            answer(app, 40);
        }
        listed(app);
        return text;
    }
}
