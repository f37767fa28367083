package app.ui2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.archive.ArchiveStream;
import app.archive.ErrorLog;
import app.archive.Images;
import app.archive.IniFile;
import app.archive.KeyValue;
import app.archive.ModuleRegistry;
import app.archive.ProgressTracker;
import app.archive.StyleArchive;
import app.ui.CharEncoder;
import app.ui.ColorUtil;
import app.ui.EncodingWriter;
import app.ui.IniReader;

public final class ThemeLoader {

    /**
     * Names of the available style archives read from {@code /style/style.ini}.
     */
    public static String[] styleNames;

    /**
     * The UI color table. Elements:
     * <ul>
     *   <li>0  — Fore</li>
     *   <li>1  — AltFore</li>
     *   <li>2  — HLFore</li>
     *   <li>3  — LTBorder</li>
     *   <li>4  — MDBorder</li>
     *   <li>5  — DKBorder</li>
     *   <li>6  — Disabled</li>
     *   <li>7  — Back1</li>
     *   <li>8  — Back2</li>
     *   <li>9  — SelFore</li>
     *   <li>10 — SelBack1</li>
     *   <li>11 — SelBack2</li>
     *   <li>12 — MnFore</li>
     *   <li>13 — MnAltFore</li>
     *   <li>14 — MnBack1</li>
     *   <li>15 — MnBack2</li>
     *   <li>16 — MnSelFore</li>
     *   <li>17 — MnSelBack1</li>
     *   <li>18 — MnSelBack2</li>
     *   <li>19 — SKFore</li>
     *   <li>20 — SKSelFore</li>
     *   <li>21 — SKSelBack1</li>
     *   <li>22 — SKSelBack2</li>
     *   <li>23 — Drap</li>
     *   <li>24 — SBLine</li>
     *   <li>25 — SBFore</li>
     * </ul>
     */
    public static int[] colors = new int[]{
        0xFF000080, 0xFF008000, 0xFFFF0000, 0xFFFFFFFF,
        0xFF000080, 0xFF000000, 0xFF808080, 0xFFD0D0D0,
        0xFFD0D0D0, 0xFFFFFFFF, 0xFF000080, 0xFF000080,
        0xFF000080, 0xFF008000, 0xFFD0D0D0, 0xFFD0D0D0,
        0xFFFFFFFF, 0xFF000080, 0xFF000080, 0xFF000080,
        0xFFFFFFFF, 0xFF000080, 0xFF000080, 0xD0D0D0D0,
        0xFFFFFFFF, 0xFF000080
    };

    /**
     * Keys for each color slot in the Colors section of {@code scheme.ini}.
     */
    public static String[] colorKeys = new String[]{
        "Fore", "AltFore", "HLFore", "LTBorder",
        "MDBorder", "DKBorder", "Disabled", "Back1",
        "Back2", "SelFore", "SelBack1", "SelBack2",
        "MnFore", "MnAltFore", "MnBack1", "MnBack2",
        "MnSelFore", "MnSelBack1", "MnSelBack2", "SKFore",
        "SKSelFore", "SKSelBack1", "SKSelBack2", "Drap", "SBLine", "SBFore"
    };

    // -------------------------------------------------------------------------
    // Style loading
    // -------------------------------------------------------------------------

    /**
     * Reads {@code /style/style.ini} and collects one style name per entry.
     * On exception the exception is logged (error code 43) and the list is
     * built from whatever was read before the error occurred.
     * Populates {@link #styleNames}.
     */
    public static void loadStyleNames() {
        // Entries are collected into a Vector first, so any names read before an exception still
        // end up in styleNames.
        Vector names = new Vector();
        try {
            IniReader reader = IniReader.open("/style/style.ini");
            KeyValue entry;
            while ((entry = KeyValue.parse(reader)) != null) {
                names.addElement(entry.value);
            }
            reader.close();
        } catch (Exception e) {
            ErrorLog.logError(43, e);
        }
        // Always runs, even after a failed or partial read, so styleNames is never null
        // afterwards; it may be empty.
        styleNames = new String[names.size()];
        names.copyInto(styleNames);
    }

    /**
     * Loads style archive {@code /style/&lt;name&gt;.ncs} by index from
     * {@link #styleNames}.
     *
     * @param index zero-based index into the {@link #styleNames} array
     * @return {@code true} if icons or module images were updated; {@code false}
     *         if the index is out of range or neither {@code icons.ini} nor
     *         {@code modules.ini} were found in the archive
     * @throws IOException on read failure
     */
    public static boolean loadStyle(int index) throws IOException {
        // Out-of-range indexes return false without opening anything; loadStyleNames must have run
        // first, or styleNames is null.
        if (index >= 0 && index < styleNames.length) {
            StyleArchive archive = new StyleArchive();
            archive.attach(new ArchiveStream(ColorUtil.openResource(
                    "/style/" + styleNames[index] + ".ncs")));
            boolean loaded = applyTheme(archive);
            archive.close();
            return loaded;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Color serialization
    // -------------------------------------------------------------------------

    /**
     * Reads 10 int colors from {@code dis} into {@link #colors}, fills in
     * the remaining slots from them, ORs each color with {@code 0xFF000000}
     * (full alpha), and then derives slot 23 (Drap) from Back1.
     *
     * @param dis source stream
     * @throws IOException on read failure
     */
    public static void readColors(DataInputStream dis) throws IOException {
        // Only ten ints are stored, in slot order 0,1,2,5,6,7,8,9,10,11; this order must match
        // whatever wrote the stream.
        colors[0] = dis.readInt();
        colors[1] = dis.readInt();
        colors[2] = dis.readInt();
        colors[5] = dis.readInt();
        colors[6] = dis.readInt();
        colors[7] = dis.readInt();
        colors[8] = dis.readInt();
        colors[9] = dis.readInt();
        colors[10] = dis.readInt();
        colors[11] = dis.readInt();
        // The remaining slots are copies of the ten read ones: menu colors reuse the plain ones,
        // soft-key colors reuse selection colors, and LTBorder takes SelFore.
        colors[3] = colors[9];
        colors[4] = colors[0];
        colors[12] = colors[0];
        colors[13] = colors[1];
        colors[14] = colors[7];
        colors[15] = colors[8];
        colors[16] = colors[9];
        colors[17] = colors[10];
        colors[18] = colors[11];
        colors[19] = colors[0];
        colors[20] = colors[9];
        colors[21] = colors[10];
        colors[22] = colors[11];
        colors[24] = colors[0];
        colors[25] = colors[0];
        // The alpha is forced opaque after the copies so that copied slots are covered too.
        for (int i = 0; i < colors.length; i++) {
            colors[i] |= 0xFF000000;
        }
        // Drap must come after the opaque pass, or the loop would overwrite its alpha. Example:
        // Back1 0xFFD0D0D0 gives 0xC0D0D0D0.
        colors[23] = (colors[7] & 0x00FFFFFF) | 0xC0000000;
    }

    /**
     * Applies a {@link StyleArchive} to the current theme state: loads
     * {@code scheme.ini} (color overrides), {@code images.ini}
     * (shared images added to {@link Images}), {@code icons.ini}
     * (skin icons), and {@code modules.ini} (module images).
     *
     * @param archive open style archive to apply
     * @return {@code true} if icons or module images were updated
     */
    public static boolean applyTheme(StyleArchive archive) {
        boolean loaded = false;
        InputStream is;

        // Each ini file is optional; a missing file leaves the matching state as it was.
        if ((is = archive.openEntry(archive.getEntry("scheme.ini"))) != null) {
            IniReader reader = IniReader.open(is);
            IniFile ini = new IniFile(reader, true);
            reader.close();
            // A key missing from [Colors] keeps the current value, because it is passed as the
            // fallback.
            for (int i = 0; i < colors.length; i++) {
                colors[i] = ColorUtil.parseColor(
                        ini.get("Colors", colorKeys[i]), colors[i]);
            }
        }

        // images.ini fills the shared Images table before icons.ini and modules.ini are read, so
        // those two can use its entries; the table is cleared again below.
        if ((is = archive.openEntry(archive.getEntry("images.ini"))) != null) {
            IniReader reader = IniReader.open(is);
            KeyValue entry;
            while ((entry = KeyValue.parse(reader)) != null) {
                InputStream imgIs;
                if ((imgIs = archive.openEntry(
                        archive.getEntry(entry.value))) != null) {
                    // An image that fails to decode is skipped, and the remaining entries still
                    // load; its stream is closed on that path too.
                    try {
                        Images.put(entry.key,
                                Image.createImage(imgIs));
                        imgIs.close();
                    } catch (Exception e) {
                        try {
                            imgIs.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            reader.close();
        }

        // Only icons.ini and modules.ini set the return value; scheme.ini and images.ini alone
        // return false.
        if ((is = archive.openEntry(archive.getEntry("icons.ini"))) != null) {
            ProgressTracker.activate();
            IniReader reader = IniReader.open(is);
            SkinLoader.readIcons(reader, ProgressTracker.getCallback(),
                    Settings.useSimpleGraphics);
            reader.close();
            loaded = true;
        }

        if ((is = archive.openEntry(archive.getEntry("modules.ini"))) != null) {
            ProgressTracker.activate();
            IniReader reader = IniReader.open(is);
            ModuleRegistry.loadImages(reader, ProgressTracker.getCallback(),
                    Settings.useSimpleGraphics);
            reader.close();
            loaded = true;
        }

        // The shared images only live while this one archive is applied, so a later theme does not
        // see stale entries.
        Images.clear();
        ProgressTracker.restore();
        return loaded;
    }

    /**
     * Writes all colors from {@link #colors} to {@code os} as an
     * {@link IniFile} with section {@code [Colors]}.
     * Values are stored as uppercase hex color strings.
     *
     * @param os output stream
     * @throws IOException on write failure
     */
    public static void saveColors(OutputStream os) throws IOException {
        IniFile ini = new IniFile(false);
        for (int i = 0; i < colors.length; i++) {
            // Colors are written with their alpha byte, e.g. 0xFF000080 becomes "FF000080".
            ini.put("Colors", colorKeys[i],
                    Integer.toHexString(colors[i]).toUpperCase());
        }
        EncodingWriter writer =
                new EncodingWriter(os, CharEncoder.defaultCharset);
        // The BOM is written before the ini body so the reader can tell which encoding was used.
        writer.writeBom();
        ini.write(writer);
        writer.close();
    }

    /**
     * Like {@link #readColors} but first reads a count prefix. If the count
     * equals {@code colors.length}, reads that many ints into {@link #colors};
     * otherwise skips that many ints.
     *
     * @param dis source stream
     * @throws IOException on read failure
     */
    public static void readColorsIfSized(DataInputStream dis)
            throws IOException {
        int count;
        // The count prefix guards against a stored table of a different size: a mismatch is
        // consumed and skipped, so the stream stays aligned and the current colors are kept.
        if ((count = dis.readInt()) == colors.length) {
            for (int i = 0; i < count; i++) {
                colors[i] = dis.readInt();
            }
        } else {
            for (int i = 0; i < count; i++) {
                dis.readInt();
            }
        }
    }

    /**
     * Writes the color count ({@code colors.length}) followed by all
     * {@code colors.length} ints from {@link #colors} to {@code dos}.
     *
     * @param dos target stream
     * @throws IOException on write failure
     */
    public static void writeColors(DataOutputStream dos) throws IOException {
        // Must stay in step with readColorsIfSized, which expects the count first and then exactly
        // that many ints.
        dos.writeInt(colors.length);
        for (int i = 0; i < colors.length; i++) {
            dos.writeInt(colors[i]);
        }
    }
}
