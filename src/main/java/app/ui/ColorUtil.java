package app.ui;

import app.archive.SplicedStorage;
import app.fileio.FileConnectionApi;
import app.fileio.FileUtil;
import app.ui2.MidletInfo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Static helpers shared by the whole program.
 */
public final class ColorUtil {
    /**
     * The program's record stores, in index order; each name is also the store's RMS name.
     */
    public static String[] storageNames = {
        "Settings",
        "Favourite folders",
        "Text positions",
        "Window history",
        "Skin cache",
        "Module images",
        "Module options",
        "Type table",
        "Icon cache"
    };

    private static Random random = new Random();

    public static String storageName(int index) {
        // Indexes map to RMS names through this array, so reordering or renaming entries detaches
        // data already saved.
        return storageNames[index];
    }

    /**
     * Reads a little-endian 32-bit value, as the ZIP format stores it.
     */
    public static int readInt(InputStream in) throws IOException {
        // Java evaluates the left call first, so the low half is read first. The high half fills
        // bits 16 to 31: bytes 01 00 00 80 give 0x80000001, a negative int.
        return readShort(in) | readShort(in) << 16;
    }

    /**
     * Reads an unsigned little-endian 16-bit value; the end of the data throws EOFException.
     */
    public static int readShort(InputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        // The result is negative when either read hit the end.
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return low | high << 8;
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value);
        writeShort(out, value >>> 16);
    }

    /**
     * Writes the low 16 bits, low byte first.
     */
    public static void writeShort(OutputStream out, int value) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so no masking is needed.
        out.write(value);
        out.write(value >> 8);
    }

    /**
     * Replaces the bytes from start to end of the file with data, moving the rest of the file, and
     * returns how much the file grew (negative when it shrank; the file is then truncated).
     * The rest of the file is read whole before anything is written, so it survives an output
     * stream that cuts the file at its starting point.
     */
    public static int replaceBytes(FileConnectionApi file, byte[] data, int start, int end) throws IOException {
        // Needs 0 <= start <= end <= file size. For example, in a 10-byte file, replacing bytes 2
        // to 6 with 1 byte writes 5 bytes from offset 2. It returns -3 and cuts the file to 7
        // bytes.
        int size = (int) file.fileSize();
        byte[] tail = new byte[size - end];
        DataInputStream in = file.openDataInputStream();
        in.skipBytes(end);
        in.readFully(tail);
        in.close();
        OutputStream out = file.openOutputStreamAt(start);
        out.write(data);
        out.write(tail);
        out.close();
        int delta = data.length - (end - start);
        if (delta < 0) {
            file.truncate(size + delta);
        }
        return delta;
    }

    /**
     * Writes the edited document back into the file. The edits still read their unchanged parts
     * from that same file, so they are copied to a temporary file first and from there over the
     * file. Returns the connection, which the caller closes.
     */
    public static FileConnectionApi writeSpliced(FileConnectionApi file, SplicedStorage edits) throws IOException {
        String tempName = FileUtil.makeTempName(file.getPath() + file.getName(), false);
        FileConnectionApi temp = (FileConnectionApi) FileUtil.open("file:///" + tempName);
        temp.create();
        // Rewound first, since the edits may already have been read.
        edits.seek(0);
        copy(edits, temp.openOutputStream());
        copy(temp.openInputStream(), file.openOutputStream());
        // The output stream may leave old bytes past the new end, so a shorter document is cut to
        // its size.
        if (file.fileSize() > edits.getSize()) {
            file.truncate(edits.getSize());
        }
        temp.delete();
        temp.close();
        FileUtil.releaseTemp(tempName);
        return file;
    }

    /**
     * Copies the input to its end and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        out.close();
        in.close();
    }

    /**
     * Returns def when the text is missing or not a number.
     */
    public static int parseInt(String text, int def) {
        try {
            // Catching Exception also turns a null text, where trim throws, into def.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static float parseFloat(String text, float def) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Parses a hex colour of up to 8 digits with alpha; "FF000000" becomes a negative int.
     */
    public static int parseColor(String text, int def) {
        try {
            // Parsed as a long so that 8 digits fit, then cut to 32 bits: FF000000 is 4278190080,
            // which as an int is -16777216.
            return (int) Long.parseLong(text.trim(), 16);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Tells whether the named class can be loaded; a missing class may also throw an Error on a
     * device.
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * One-line size with the unit of its band, e.g. 1536 gives "1.50 KB".
     */
    public static String formatBytes(long size) {
        if (size < 1024L) {
            return Long.toString(size) + " " + Localizer.getString(null, 8);
        } else if (size < 1048576L) {
            // The bands switch at 1024 and 1048576, so 1048575 shows as "1024.00" in the lower
            // band.
            return formatNumber(size / 1024.0, 2) + " " + Localizer.getString(null, 7);
        }
        return formatNumber(size / 1048576.0, 2) + " " + Localizer.getString(null, 121);
    }

    /**
     * Rounds to the given number of decimals, which are all shown: 1.5 with 2 gives "1.50".
     */
    public static String formatNumber(double value, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        // Adding 0.5 before the cast rounds half up for values of 0 or more.
        long scaled = (long) (value * scale + 0.5);
        if (decimals <= 0) {
            return Long.toString(scaled);
        }
        // Adding scale and dropping its leading 1 keeps leading zeros. 1.05 with 2 decimals scales
        // to 105, and 100 + 5 gives "105", so the result is "1.05".
        return Long.toString(scaled / scale) + "." + Long.toString(scale + scaled % scale).substring(1);
    }

    /**
     * Groups the digits in threes: 1536000 gives "1 536 000".
     */
    public static String formatGrouped(long value) {
        StringBuffer text = new StringBuffer(Long.toString(value));
        // Inserting from the right keeps the remaining indexes valid: 1536000 gets a space at 4,
        // then at 1.
        for (int i = text.length() - 3; i > 0; i -= 3) {
            text.insert(i, ' ');
        }
        return text.toString();
    }

    /**
     * Day.month.year, followed by hours:minutes when withTime is set.
     */
    public static String formatDate(long time, boolean withTime) {
        Calendar c = calendar(time);
        // Calendar.MONTH counts from 0.
        String text = twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "."
                + c.get(Calendar.YEAR);
        if (withTime) {
            text += " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
        }
        return text;
    }

    /**
     * A default file or folder name made of the date and time, e.g. "20240131_154502"; -1 stands
     * for now.
     */
    public static String formatTimestamp(long time) {
        Calendar c = calendar(time);
        // The year comes first, so names with four-digit years sort by time.
        return c.get(Calendar.YEAR) + twoDigits(c.get(Calendar.MONTH) + 1) + twoDigits(c.get(Calendar.DAY_OF_MONTH))
                + "_" + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + twoDigits(c.get(Calendar.MINUTE))
                + twoDigits(c.get(Calendar.SECOND));
    }

    /**
     * The clock shown in the corner of the header, "hh:mm".
     */
    public static String clockText() {
        Calendar c = calendar(-1L);
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        // Any negative time, not only -1, stands for now. The default time zone applies.
        c.setTime(new Date(time < 0 ? System.currentTimeMillis() : time));
        return c;
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }

    /**
     * The extension for a type name, including its dot; none for a missing type.
     */
    public static String extensionFor(String type) {
        return type == null ? "" : "." + type;
    }

    /**
     * A file or folder name may not contain any of \ / : * ? " < > |.
     */
    public static boolean isValidName(String name) {
        for (int i = 0; i < name.length(); i++) {
            // An empty name passes this check.
            if ("\\/:*?\"<>|".indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both ends are included.
     */
    public static int randomInRange(int min, int max) {
        // Needs min <= max; otherwise the bound is 0 or less and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Opens a resource of the application's jar, or returns null when there is none.
     */
    public static InputStream openResource(String path) {
        // A path without a leading / is taken relative to this class's package.
        return ColorUtil.class.getResourceAsStream(path);
    }

    public static String describeError(Throwable error) {
        // toString at least names the class when there is no message.
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    /**
     * The status line shown while one file is copied: the source above the destination.
     */
    public static String copyMessage(String src, String dst) {
        return src + "\n" + dst;
    }

    /**
     * Leaves the application, as its exit commands do; the arguments are not used.
     */
    public static void exitApplication(int keyCode, int gameAction) {
        MidletInfo.destroyApp();
    }
}
