/*
 * Keeps the application's settings in static fields, plus two lists: saved path strings and
 * favorite entries, each a path with an int value. saveSettings and loadSettings write and read
 * every field in one fixed order, as a single record that starts with a version number. The KeyMap
 * and ThemeLoader data follow the fields. Paths and favorites are stored one record per entry:
 * each save deletes and rebuilds its store, and each load clears its list and refills it. Storage
 * errors are either logged through ErrorLog or ignored, and the in-memory values are kept.
 */
package app.ui2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.archive.ErrorLog;
import app.ui.ColorUtil;

/**
 * Holds every setting as a static field and persists it to three record stores: index 0 for the
 * settings record, 1 for paths, 2 for favorites. Store names come from ColorUtil.storageName.
 */
public final class Settings {
    /**
     * These store fields are opened and closed inside a single save or load call, and no other
     * method uses them.
     */
    private static RecordStore pathStore;
    private static RecordStore favoriteStore;

    /**
     * These initial values stay in effect when no settings record exists or when the stored
     * version does not match.
     */
    public static int sortOrder = 2;
    public static boolean showHidden = false;
    public static boolean openUnknownAsText = false;
    public static boolean useSimpleGraphics = false;
    public static String languageKey = "";
    public static boolean alertSounds = true;
    public static int styleIndex = 0;
    public static boolean readAttributes = false;
    public static boolean checkFolders = false;
    public static int keyMapIndex = -1;
    public static boolean showClock = true;
    public static int textEncoding = 0;
    public static int archiveEncoding = 0;
    public static boolean hideWaitScreen = true;
    private static String homeUrl = "";
    public static boolean outlineCursor = false;
    public static boolean restoreWindows = true;
    public static boolean numberKeysInMenu = true;
    public static boolean useTouchMode = false;
    public static int sortMode = 1;
    public static boolean sortDescending = false;
    public static boolean sortIgnoreCase = true;
    public static boolean softKeysSwapped = false;
    public static boolean fullMenu = true;
    public static boolean statusInFooter = false;
    public static int backlightMode = 2;
    public static int historyDepth = 0;
    public static int keyVibrationMillis = 0;
    public static int monitorIntervalMillis = 1000;
    public static int gcThresholdPercent = 100;
    public static float animationSpeedFactor = 1.0f;
    public static boolean smoothGradients = true;
    public static boolean translucentGradients = true;
    public static boolean fullPathsInFavorites = false;
    public static boolean fullPathsInClipboard = true;
    public static boolean fastEncodingTables = true;
    public static boolean largerListFont = false;
    public static boolean largerOtherFonts = false;
    public static boolean backAtDrivesExits = true;

    /**
     * Duplicate paths are allowed in this list, since addPath does no check. Favorites are matched
     * by path, so each path appears only once in the favorites list.
     */
    private static Vector pathEntries = new Vector();
    private static Vector favoriteEntries = new Vector();

    /** Save all settings to record store. */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // loadSettings discards a record that does not start with 45. Adding, removing or
            // reordering fields therefore means changing the writes, the reads and this number
            // together.
            dos.writeInt(45);
            dos.writeInt(sortOrder);
            dos.writeBoolean(showHidden);
            dos.writeBoolean(openUnknownAsText);
            dos.writeBoolean(useSimpleGraphics);
            dos.writeUTF(languageKey);
            dos.writeBoolean(alertSounds);
            dos.writeInt(styleIndex);
            dos.writeBoolean(readAttributes);
            dos.writeBoolean(checkFolders);
            dos.writeInt(keyMapIndex);
            dos.writeBoolean(showClock);
            dos.writeInt(textEncoding);
            dos.writeInt(archiveEncoding);
            dos.writeBoolean(hideWaitScreen);
            dos.writeUTF(homeUrl);
            dos.writeBoolean(outlineCursor);
            dos.writeBoolean(restoreWindows);
            dos.writeBoolean(numberKeysInMenu);
            dos.writeBoolean(useTouchMode);
            dos.writeInt(sortMode);
            dos.writeBoolean(sortDescending);
            dos.writeBoolean(sortIgnoreCase);
            dos.writeBoolean(softKeysSwapped);
            dos.writeBoolean(fullMenu);
            dos.writeBoolean(statusInFooter);
            dos.writeInt(backlightMode);
            dos.writeInt(historyDepth);
            dos.writeInt(keyVibrationMillis);
            dos.writeInt(monitorIntervalMillis);
            dos.writeInt(gcThresholdPercent);
            dos.writeFloat(animationSpeedFactor);
            dos.writeBoolean(smoothGradients);
            dos.writeBoolean(translucentGradients);
            dos.writeBoolean(fullPathsInFavorites);
            dos.writeBoolean(fullPathsInClipboard);
            dos.writeBoolean(fastEncodingTables);
            dos.writeBoolean(largerListFont);
            dos.writeBoolean(largerOtherFonts);
            dos.writeBoolean(backAtDrivesExits);
            // KeyMap and ThemeLoader append their own data after the plain fields and read
            // it back in the same position.
            KeyMap.save(dos);
            ThemeLoader.writeColors(dos);
            byte[] data = baos.toByteArray();
            dos.close();

            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(0), true);
            try {
                // The store holds a single record. The first save adds it, and in a new store it
                // gets ID 1. Later saves overwrite record 1, which is the one loadSettings reads.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            ErrorLog.logError(103, e);
        }
    }

    /** Load all settings from record store. */
    public static void loadSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(ColorUtil.storageName(0), true);
            // With no stored record, every field keeps its current value.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            int version = dis.readInt();
            // On a version mismatch the whole store is deleted, so the next saveSettings starts a
            // fresh one; the fields in memory are left untouched.
            if (version != 45) {
                // Version mismatch - reset settings store
                dis.close();
                rs.closeRecordStore();
                try {
                    RecordStore.deleteRecordStore(ColorUtil.storageName(0));
                } catch (Exception e) {
                    ErrorLog.logError(105, e);
                }
                return;
            }
            // Each read must match the write at the same position in saveSettings. A single shift
            // would misread every field after it, and the trailing KeyMap and ThemeLoader data as
            // well.
            sortOrder = dis.readInt();
            showHidden = dis.readBoolean();
            openUnknownAsText = dis.readBoolean();
            useSimpleGraphics = dis.readBoolean();
            languageKey = dis.readUTF();
            alertSounds = dis.readBoolean();
            styleIndex = dis.readInt();
            readAttributes = dis.readBoolean();
            checkFolders = dis.readBoolean();
            keyMapIndex = dis.readInt();
            showClock = dis.readBoolean();
            textEncoding = dis.readInt();
            archiveEncoding = dis.readInt();
            hideWaitScreen = dis.readBoolean();
            homeUrl = dis.readUTF();
            outlineCursor = dis.readBoolean();
            restoreWindows = dis.readBoolean();
            numberKeysInMenu = dis.readBoolean();
            useTouchMode = dis.readBoolean();
            sortMode = dis.readInt();
            sortDescending = dis.readBoolean();
            sortIgnoreCase = dis.readBoolean();
            softKeysSwapped = dis.readBoolean();
            fullMenu = dis.readBoolean();
            statusInFooter = dis.readBoolean();
            backlightMode = dis.readInt();
            historyDepth = dis.readInt();
            keyVibrationMillis = dis.readInt();
            monitorIntervalMillis = dis.readInt();
            gcThresholdPercent = dis.readInt();
            animationSpeedFactor = dis.readFloat();
            smoothGradients = dis.readBoolean();
            translucentGradients = dis.readBoolean();
            fullPathsInFavorites = dis.readBoolean();
            fullPathsInClipboard = dis.readBoolean();
            fastEncodingTables = dis.readBoolean();
            largerListFont = dis.readBoolean();
            largerOtherFonts = dis.readBoolean();
            backAtDrivesExits = dis.readBoolean();
            KeyMap.load(dis);
            ThemeLoader.readColorsIfSized(dis);
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            ErrorLog.logError(104, e);
            // A read that fails partway leaves the store open; it is closed here so it can still
            // be deleted.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Save path entries to record store. */
    public static void savePaths() {
        try {
            // The store is deleted first so that it ends up holding only the current entries. The
            // exception thrown when no store exists yet is ignored.
            RecordStore.deleteRecordStore(ColorUtil.storageName(1));
        } catch (RecordStoreException ignored) {
        }
        try {
            pathStore = RecordStore.openRecordStore(ColorUtil.storageName(1), true);
            for (int i = 0; i < pathEntries.size(); i++) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // Each path is written as one UTF record. If one entry fails, it is skipped
                    // and the others are still written.
                    dos.writeUTF((String) pathEntries.elementAt(i));
                    byte[] data = baos.toByteArray();
                    pathStore.addRecord(data, 0, data.length);
                } catch (Exception ignored) {
                }
            }
            pathStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public static Enumeration getPaths() {
        return pathEntries.elements();
    }

    public static void addPath(String path) {
        pathEntries.addElement(path);
    }

    public static void removePath(String path) {
        // Vector.removeElement removes only the first equal entry, so a path added twice stays in
        // the list once.
        pathEntries.removeElement(path);
    }

    public static void loadPaths() {
        // The list is cleared first. If reading fails, the entries read before the failure stay
        // and the rest are lost.
        pathEntries.removeAllElements();
        try {
            pathStore = RecordStore.openRecordStore(ColorUtil.storageName(1), true);
            try {
                // No comparator is given, so the order of the records, and therefore of the
                // restored list, depends on the implementation.
                RecordEnumeration re = pathStore.enumerateRecords(null, null, true);
                while (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(pathStore.getRecord(id)));
                    String path = dis.readUTF();
                    pathEntries.addElement(path);
                }
            } catch (Exception ignored) {
            }
            pathStore.closeRecordStore();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException ignored) {
        }
    }

    public static void putFavorite(String path, int value) {
        // This is a linear search by path: the value of an existing entry is replaced, and
        // otherwise a new entry is added at the end.
        for (int i = 0; i < favoriteEntries.size(); i++) {
            FavoriteEntry fe = (FavoriteEntry) favoriteEntries.elementAt(i);
            if (fe.path.equals(path)) {
                fe.value = value;
                return;
            }
        }
        FavoriteEntry fe = new FavoriteEntry();
        fe.path = path;
        fe.value = value;
        favoriteEntries.addElement(fe);
    }

    public static int getFavorite(String path) {
        for (int i = 0; i < favoriteEntries.size(); i++) {
            FavoriteEntry fe = (FavoriteEntry) favoriteEntries.elementAt(i);
            if (fe.path.equals(path)) {
                return fe.value;
            }
        }
        // An unknown path returns 0, the same as a path stored with the value 0.
        return 0;
    }

    public static void saveFavorites() {
        try {
            RecordStore.deleteRecordStore(ColorUtil.storageName(2));
        } catch (RecordStoreException ignored) {
        }
        try {
            favoriteStore = RecordStore.openRecordStore(ColorUtil.storageName(2), true);
            for (int i = 0; i < favoriteEntries.size(); i++) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // Each favorite is one record holding its path as UTF followed by its int
                    // value, which is the order loadFavorites reads them back in.
                    dos.writeUTF(((FavoriteEntry) favoriteEntries.elementAt(i)).path);
                    dos.writeInt(((FavoriteEntry) favoriteEntries.elementAt(i)).value);
                    byte[] data = baos.toByteArray();
                    favoriteStore.addRecord(data, 0, data.length);
                } catch (Exception ignored) {
                }
            }
            favoriteStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public static void loadFavorites() {
        favoriteEntries.removeAllElements();
        try {
            favoriteStore = RecordStore.openRecordStore(ColorUtil.storageName(2), true);
            try {
                RecordEnumeration re = favoriteStore.enumerateRecords(null, null, true);
                // A malformed record ends the loop and keeps the favorites read before it. The
                // store is still closed afterwards.
                while (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(favoriteStore.getRecord(id)));
                    FavoriteEntry fe = new FavoriteEntry();
                    fe.path = dis.readUTF();
                    fe.value = dis.readInt();
                    favoriteEntries.addElement(fe);
                }
            } catch (Exception ignored) {
            }
            favoriteStore.closeRecordStore();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException ignored) {
        }
    }
}
