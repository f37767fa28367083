import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;


import app.archive.DisplayCanvas;
import app.ui2.FileEntry;
import app.ui2.MidletInfo;

import modules.text.TextEditor;

/**
 * Drives the text editor as a user does: files opened from the browser, keys held down, and the
 * editor's page read back.
 */
final class TextDriver {
    private TextDriver() {
    }

    /**
     * A fresh phone showing the browser (PhoneApp.browse). The editor is one instance for the VM
     * and its alerts keep the canvas of the MIDlet that made it, so a new one is made for the new
     * MIDlet.
     */
    static PhoneApp start() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Field instance = TextEditor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static singleton so getInstance builds an editor tied to this MIDlet's
        // canvas, not the previous one's.
        instance.set(null, null);
        return app;
    }

    static TextEditor editor() {
        return TextEditor.getInstance();
    }

    /** What the phone shows: the screen on the shared canvas, or the Displayable. */
    static Object screen(PhoneApp app) throws Exception {
        Display display = app.getDisplay();
        // Pending display changes are settled first, so a screen switched a moment ago is the one
        // returned.
        Phone.settle(display);
        Object current = display.getCurrent();
        return current instanceof DisplayCanvas ? ((DisplayCanvas) current).getScreen() : current;
    }

    /** Waits until the phone shows something of the given class; returns it. */
    static Object waitFor(PhoneApp app, Class type) throws Exception {
        // Up to 100 polls 50 ms apart, about five seconds, before failing with what is shown
        // instead.
        for (int i = 0; i < 100; i++) {
            Object s = screen(app);
            if (type.isInstance(s)) {
                return s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " but " + screen(app));
    }

    /**
     * Opens a file such as "C:/docs/a.txt" from the browser, which shows the roots or a folder
     * on the way: the cursor is moved down to each entry in turn and the entry opened with FIRE.
     */
    static void open(PhoneApp app, String path) throws Exception {
        waitFor(app, MidletInfo.browser.getClass());
        String current = MidletInfo.currentPath;
        // The walk only goes deeper from the folder on show, so a path outside it fails at once.
        if (!path.startsWith(current)) {
            throw new AssertionError("the browser shows " + current);
        }
        int from = current.length();
        while (from < path.length()) {
            int slash = path.indexOf('/', from);
            // Each step ends just after a slash, so folders keep their trailing one. From "C:/",
            // the path "C:/docs/a.txt" takes "C:/docs/" and then "C:/docs/a.txt".
            String target = slash < 0 ? path : path.substring(0, slash + 1);
            select(app, target);
            Phone.key(app, -5);
            from = slash < 0 ? path.length() : slash + 1;

        }
        waitFor(app, TextEditor.class);
    }

    private static void select(PhoneApp app, String fullPath) throws Exception {
        // Up to 200 rounds with 50 ms pauses, because the entries may be missing or partial while
        // the listing thread runs.
        for (int i = 0; i < 200; i++) {
            // the listing runs on a thread of its own behind a wait screen
            waitFor(app, MidletInfo.browser.getClass());
            int index = 0;
            for (Enumeration en = MidletInfo.browser.getEntries(); en.hasMoreElements(); index++) {
                FileEntry e = (FileEntry) en.nextElement();
                if (e.getFullPath().equals(fullPath)) {
                    // Moves down one row at a time until the cursor reaches the entry's position
                    // in the enumeration.
                    while (MidletInfo.browser.getSelectedIndex() != index) {
                        Phone.key(app, -2);
                    }
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no entry " + fullPath + " in " + MidletInfo.currentPath);
    }

    /** Holds a key down for three repeats (the editor's long press), then lets it go. */
    static void hold(PhoneApp app, int code) throws Exception {
        Jobs.hold(app, code);
    }

    static int pageStart() throws Exception {
        return ((Integer) Phone.field(editor(), "pageStart")).intValue();
    }

    static int pageEnd() throws Exception {
        return ((Integer) Phone.field(editor(), "pageEnd")).intValue();
    }

    /** A row of the editor's page as it is drawn. */
    static String line(int row) throws Exception {
        return ((String[]) Phone.field(editor(), "pageLines"))[row];
    }

    static void write(String path, byte[] bytes) throws IOException {
        File f = Phone.file(path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
    }

    static byte[] read(String path) throws IOException {
        File f = Phone.file(path);
        // The buffer is sized from the file length, so the whole file ends up in one array.
        byte[] bytes = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        int n = 0;
        // read may return fewer bytes than asked, so it is called again until the buffer is full.
        while (n < bytes.length) {
            n += in.read(bytes, n, bytes.length - n);
        }
        in.close();
        return bytes;
    }

    /** The text in the given Java charset, after the byte-order mark if one is given. */
    static byte[] bytes(byte[] bom, String text, String charset) throws IOException {
        // The charset is a Java name such as "UTF-16LE". An unknown name throws
        // UnsupportedEncodingException, which is an IOException.
        byte[] body = text.getBytes(charset);
        byte[] all = new byte[bom.length + body.length];
        System.arraycopy(bom, 0, all, 0, bom.length);
        System.arraycopy(body, 0, all, bom.length, body.length);
        return all;
    }

    /**
     * No mark: bytes() then gives the encoded text alone.
     */
    static final byte[] NO_BOM = {};
    /**
     * The standard byte-order marks for UTF-8, UTF-16 big-endian and UTF-16 little-endian.
     */
    static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
    static final byte[] UTF16BE_BOM = { (byte) 0xFE, (byte) 0xFF };
    static final byte[] UTF16LE_BOM = { (byte) 0xFF, (byte) 0xFE };
}
