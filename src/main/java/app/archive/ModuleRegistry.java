/*
 * Keeps static tables that map module names and file extensions to descriptions, type tags, icons
 * and creation targets. The tables are filled from bundled INI files and cached in record stores.
 * A normal start calls loadModules, loadTypes, loadGroups and loadOptions in that order, because
 * loadTypes and restoreState copy type tags and icons that loadModules has already put in place;
 * loadImages runs that same sequence after rebuilding the icon cache. Separately, readRecord and
 * writeRecord keep named byte blobs in another store through a name-to-id index that is loaded on
 * first use. clear empties every table.
 */
package app.archive;

import app.ui.ColorUtil;
import app.ui.IniReader;
import app.ui.Localizer;
import app.ui.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ModuleRegistry {
    /**
     * Lower-cased extension to module name, filled by loadTypes, restoreState and setAlias.
     */
    private static Hashtable aliases = new Hashtable();
    /**
     * Lower-cased module name or extension to an Integer tag: 1 for Container entries, 2 for
     * Application entries; getModuleType reports 0 for anything absent.
     */
    private static Hashtable moduleTypes = new Hashtable();
    /**
     * Lower-cased module name or extension to icon; extensions copy their module's image, and the
     * whole table is what saveImages writes to store 5.
     */
    private static Hashtable images = new Hashtable();
    /**
     * Module name, as written in the INI files, to its resolved description; loadOptions may
     * overwrite an entry that loadModules set.
     */
    private static Hashtable values = new Hashtable();
    private static Hashtable groups = new Hashtable();
    private static Vector operations = new Vector();
    private static Vector fileSources = new Vector();
    private static Vector containerSources = new Vector();
    /**
     * Keys from the Create and Special sections, stored without lower-casing, to module names.
     */
    private static Hashtable createTypes = new Hashtable();
    private static Vector enabledModules = new Vector();
    private static Hashtable sortKeys = new Hashtable();
    private static Vector moduleNames = new Vector();
    private static Vector groupNames = new Vector();
    /**
     * Name to record id in store 6. It is null until readRecord or writeRecord first needs it, and
     * clear sets it back to null.
     */
    private static Hashtable recordIds;

    public static void clear() {
        aliases.clear();
        moduleTypes.clear();
        images.clear();
        values.clear();
        groups.clear();
        operations.removeAllElements();
        fileSources.removeAllElements();
        containerSources.removeAllElements();
        createTypes.clear();
        enabledModules.removeAllElements();
        sortKeys.clear();
        moduleNames.removeAllElements();
        groupNames.removeAllElements();
        recordIds = null;
    }

    /**
     * Fills the module tables from modules.ini. The icon cache in store 5 is read first, so cached
     * icons skip loading and scaling. Only a newly loaded icon sets dirty, which makes the whole
     * cache be rewritten at the end.
     */
    public static void loadModules(ProgressListener progress, boolean smoothing) {
        IniFile ini = new IniFile("/config/modules.ini", false);
        Enumeration sections = ini.sectionNames();
        boolean dirty = false;
        int fontH = Font.getDefaultFont().getHeight();
        try {
            // Record 1 holds an int count followed by that many (UTF key, image) pairs. Any
            // failure is logged, and entries already read stay in place.
            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(5), true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
            } else {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    images.put(dis.readUTF(), Images.read(dis));
                }
                dis.close();
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
            ErrorLog.logError(129, e);
        }
        Vector pending = null;
        Object typeTag = null;
        // Each recognised section sets either a type tag, for entries that become listed modules,
        // or a list to append names to; other sections are skipped entirely.
        while (sections.hasMoreElements()) {
            String section = (String) sections.nextElement();
            if (section.equalsIgnoreCase("Container")) {
                typeTag = new Integer(1);
                pending = null;
            } else if (section.equalsIgnoreCase("Application")) {
                typeTag = new Integer(2);
                pending = null;
            } else if (section.equalsIgnoreCase("Operation")) {
                typeTag = null;
                pending = operations;
            } else if (section.equalsIgnoreCase("FileSource")) {
                typeTag = null;
                pending = fileSources;
            } else if (section.equalsIgnoreCase("ContainerSource")) {
                typeTag = null;
                pending = containerSources;
            } else {
                continue;
            }
            Enumeration keys = ini.keys(section);
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                // Entries whose key does not name an available class are dropped before their
                // value is read.
                if (!ColorUtil.isClassAvailable(name)) {
                    continue;
                }
                String value = ini.get(section, name);
                String className;
                String imageFile;
                // A value has the form 'className,imageFile'. Only the class part is trimmed, and
                // without a comma there is no icon.
                int comma = value.indexOf(',');
                if (comma >= 0) {
                    className = value.substring(0, comma).trim();
                    imageFile = value.substring(comma + 1);
                } else {
                    className = value;
                    imageFile = null;
                }
                Integer sort = null;
                // When the class part starts with '#', the key after its first character is parsed
                // as a number and shifted by Localizer.getOffset. If that parse fails, or there is
                // no '#', the sort key is className.hashCode() % 1000, which lies between -999 and
                // 999.
                if (className.startsWith("#")) {
                    try {
                        sort = new Integer(Integer.parseInt(name.substring(1).trim()) + Localizer.getOffset(name));
                    } catch (NumberFormatException e) {
                    }
                }
                if (sort == null) {
                    sort = new Integer(className.hashCode() % 1000);
                }
                sortKeys.put(name, sort);
                String label = StringCodec.resolve(name, className);
                if (typeTag != null) {
                    moduleTypes.put(name.toLowerCase(), typeTag);
                    moduleNames.addElement(name);
                }
                if (pending != null) {
                    pending.addElement(name);
                }
                values.put(name, label);
                String key = name.toLowerCase();
                // Icons are scaled to the default font height. The progress maximum is reset to
                // the table size so that saveImages, which adds one per entry, can reach the end.
                if (!images.containsKey(key) && imageFile != null) {
                    Image img = Images.scale(Images.load("/img/", imageFile), -1, fontH, !smoothing, true);
                    if (img != null) {
                        images.put(key, img);
                        dirty = true;
                        progress.setProgress(0);
                        progress.setMaximum(images.size());
                    }
                }
            }
        }
        if (dirty) {
            saveImages(progress);
        }
    }

    public static void loadTypes() {
        // A saved state in store 7 replaces types.ini completely, so once an earlier loadTypes or
        // a setAlias with registerTypes has saved, changes to the INI file are not read.
        if (restoreState()) {
            return;
        }
        IniFile ini = new IniFile("/config/types.ini", false);
        Enumeration sections = ini.sectionNames();
        while (sections.hasMoreElements()) {
            String section = (String) sections.nextElement();
            Enumeration keys = ini.keys(section);
            if (section.equalsIgnoreCase("Open")) {
                while (keys.hasMoreElements()) {
                    String ext = (String) keys.nextElement();
                    String module = ini.get(section, ext);
                    if (ColorUtil.isClassAvailable(module)) {
                        Integer moduleType = (Integer) moduleTypes.get(module.toLowerCase());
                        Image img = (Image) images.get(module.toLowerCase());
                        // The key is a space-separated list; for example, 'zip jar' gives two
                        // aliases, each lower-cased and given the module's type tag and icon when
                        // those exist.
                        Vector tokens = WildcardMatcher.split(ext, ' ');
                        for (int i = 0; i < tokens.size(); i++) {
                            String alias = ((String) tokens.elementAt(i)).toLowerCase();
                            aliases.put(alias, module);
                            if (moduleType != null) {
                                moduleTypes.put(alias, moduleType);
                            }
                            if (img != null) {
                                images.put(alias, img);
                            }
                        }
                    }
                }
            } else if (section.equalsIgnoreCase("Create") || section.equalsIgnoreCase("Special")) {
                while (keys.hasMoreElements()) {
                    String ext = (String) keys.nextElement();
                    String module = ini.get(section, ext);
                    // Create and Special entries share one table, so a key present in both keeps
                    // whichever value is read last.
                    createTypes.put(ext, module);
                }
            }
        }
        // Saving here means the next call takes the restoreState path.
        saveState();
    }

    public static void loadGroups() {
        IniReader reader = IniReader.open("/config/groups.ini");
        KeyValue kv;
        while ((kv = KeyValue.parse(reader)) != null) {
            // Members are the comma-separated value, each trimmed. A repeated key appears twice in
            // groupNames, while groups keeps only the last list.
            Vector members = WildcardMatcher.split(kv.value, ',');
            for (int i = 0; i < members.size(); i++) {
                members.setElementAt(((String) members.elementAt(i)).trim(), i);
            }
            groupNames.addElement(kv.key);
            groups.put(kv.key, members);
        }
        reader.close();
    }

    public static void loadOptions() {
        IniReader reader = IniReader.open("/config/options.ini");
        KeyValue kv;
        while ((kv = KeyValue.parse(reader)) != null) {
            // Only available classes become enabled. Their resolved value also overwrites any
            // description that loadModules stored under the same key.
            if (ColorUtil.isClassAvailable(kv.key)) {
                enabledModules.addElement(kv.key);
                values.put(kv.key, StringCodec.resolve(kv.key, kv.value));
            }
        }
        reader.close();
    }

    /**
     * Each call creates a fresh instance per enabled module, and that instance must implement
     * Options. Instances are not kept, so stopModules saves from new objects rather than the ones
     * that loaded.
     */
    public static void startModules() {
        Enumeration en = enabledModules.elements();
        while (en.hasMoreElements()) {
            ((Options) createModule((String) en.nextElement())).load();
        }
    }

    public static void stopModules() {
        Enumeration en = enabledModules.elements();
        while (en.hasMoreElements()) {
            ((Options) createModule((String) en.nextElement())).save();
        }
    }

    public static Object createModule(String className) {
        Object instance = null;
        try {
            // Any failure, including a missing class, no public no-argument constructor or an
            // error thrown while constructing, becomes a RuntimeException that names the class.
            instance = Class.forName(className).newInstance();
        } catch (Throwable e) {
            throw new RuntimeException("Unable to instantiate module '" + className + "': " + e.toString());
        }
        return instance;
    }

    public static String getAlias(String name) {
        return (String) aliases.get(name.toLowerCase());
    }

    public static String getModuleNameAt(int index) {
        return (String) moduleNames.elementAt(index);
    }

    public static String getDescription(String moduleName) {
        return (String) values.get(moduleName);
    }

    public static int getModuleType(String moduleName) {
        Integer key = (Integer) moduleTypes.get(moduleName.toLowerCase());
        return key == null ? 0 : key.intValue();
    }

    public static Image getImage(String moduleName) {
        return (Image) images.get(moduleName.toLowerCase());
    }

    public static String getSpecialType(String ext) {
        return (String) createTypes.get(ext);
    }

    public static Enumeration getModuleNames() {
        return moduleNames.elements();
    }

    public static Enumeration getFileSources() {
        return fileSources.elements();
    }

    public static Enumeration getContainerSources() {
        return containerSources.elements();
    }

    public static Enumeration getEnabledModules() {
        return enabledModules.elements();
    }

    /**
     * Binds an extension to a module, or unbinds it when moduleName is null, and returns the
     * module previously bound or null. Without registerTypes, a binding leaves the icon table
     * untouched and nothing is saved.
     */
    public static String setAlias(String extension, String moduleName, boolean registerTypes) {
        String old;
        extension = extension.toLowerCase();
        if (moduleName != null) {
            old = (String) aliases.put(extension, moduleName);
            // A module without a type tag, or without an image, leaves the extension without one.
            Object value = moduleTypes.get(moduleName.toLowerCase());
            if (value != null) {
                moduleTypes.put(extension, value);
            } else {
                moduleTypes.remove(extension);
            }
            if (registerTypes) {
                if ((value = images.get(moduleName.toLowerCase())) != null) {
                    images.put(extension, value);
                } else {
                    images.remove(extension);
                }
            }
        } else {
            // Unbinding clears the extension's type tag and icon as well, whatever registerTypes
            // says.
            old = (String) aliases.remove(extension);
            moduleTypes.remove(extension);
            images.remove(extension);
        }
        if (registerTypes) {
            saveState();
        }
        return old;
    }

    /**
     * Rebuilds everything from an image list: clear() empties all tables first, so images are
     * rescaled to font height, then modules, types, groups and options reload. Images that fail to
     * load are skipped without notice.
     */
    public static void loadImages(IniReader reader, ProgressListener progress, boolean smoothing) {
        clear();
        // count is the next maximum and advances only after an image is stored, so failed entries
        // add nothing to the total.
        int count = 1;
        int fontH = Font.getDefaultFont().getHeight();
        KeyValue kv;
        while ((kv = KeyValue.parse(reader)) != null) {
            try {
                // A null image also ends in the catch, because Hashtable rejects null values.
                images.put(kv.key.toLowerCase(), Images.scale(Images.load("/img/", kv.value), -1, fontH, !smoothing, true));
                progress.setProgress(0);
                progress.setMaximum(count++);
                // Counts are shown as 'n / max' while loading and saving; percentages come back
                // from loadModules onward.
                progress.setPercentMode(false);
            } catch (Exception e) {
            }
        }
        // Saving before loadModules lets it find these icons already cached, so it does not load
        // them again.
        saveImages(progress);
        progress.setPercentMode(true);
        loadModules(progress, smoothing);
        loadTypes();
        loadGroups();
        loadOptions();
    }

    /**
     * Writes the whole icon table in the layout loadModules reads and stores it as record 1 of
     * store 5, adding that record on first use. Each entry advances progress by one, and failures
     * are logged rather than thrown.
     */
    private static void saveImages(ProgressListener progress) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(images.size());
            Enumeration en = images.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                dos.writeUTF(key);
                Images.write(dos, (Image) images.get(key), true, null);
                progress.addProgress(1);
            }
            byte[] data = baos.toByteArray();
            dos.close();
            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(5), true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Throwable e) {
            ErrorLog.logError(130, e);
        }
    }

    // Record 1 of the store holds the name-to-record-id index
    private static void loadRecordIds() {
        // On an empty store an empty record 1 is added first, so ids that addRecord hands out for
        // names come after it.
        try {
            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(6), true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
                rs.closeRecordStore();
                recordIds = new Hashtable();
                return;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            int count = dis.readInt();
            // Capacity is 1.5 times the count; for example, 20 entries give 30.
            recordIds = new Hashtable(count + (count / 2));
            for (int i = 0; i < count; i++) {
                recordIds.put(dis.readUTF(), new Integer(dis.readInt()));
            }
            dis.close();
            rs.closeRecordStore();
        } catch (Throwable e) {
            ErrorLog.logError(131, e);
        }
    }

    /**
     * Writes the index as an int count followed by (UTF name, int id) pairs into record 1 of the
     * store, which is already open. A null index writes nothing.
     */
    private static void saveRecordIds(RecordStore rs) {
        try {
            if (recordIds == null) {
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(recordIds.size());
            Enumeration en = recordIds.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                dos.writeUTF(key);
                dos.writeInt(((Integer) recordIds.get(key)).intValue());
            }
            byte[] data = baos.toByteArray();
            dos.close();
            rs.setRecord(1, data, 0, data.length);
        } catch (Throwable e) {
            // rethrow passes the original exception, checked or not, up to the catch in readRecord
            // or writeRecord, where it is logged.
            throw rethrow(e);
        }
    }

    /**
     * Returns the blob stored under a name. The first time a name is seen, an empty record is
     * allocated and the updated index saved. An empty record gives null from getRecord, and any
     * failure is logged and also gives null.
     */
    public static byte[] readRecord(String name) {
        if (recordIds == null) {
            loadRecordIds();
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(6), true);
            // Reserves record 1 for the index before any name receives a record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
            }
            Integer id = (Integer) recordIds.get(name);
            if (id == null) {
                // The index is saved at once, so the new id stays reserved even if nothing is ever
                // written to it.
                id = new Integer(rs.addRecord(null, 0, 0));
                recordIds.put(name, id);
                saveRecordIds(rs);
            }
            byte[] data = rs.getRecord(id.intValue());
            rs.closeRecordStore();
            return data;
        } catch (Throwable e) {
            ErrorLog.logError(132, e);
            return null;
        }
    }

    /**
     * Stores a blob under a name, allocating a record the same way readRecord does. Failures,
     * including a null array, are only logged.
     */
    public static void writeRecord(String name, byte[] data) {
        if (recordIds == null) {
            loadRecordIds();
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(6), true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
            }
            Integer id = (Integer) recordIds.get(name);
            if (id == null) {
                id = new Integer(rs.addRecord(null, 0, 0));
                recordIds.put(name, id);
                saveRecordIds(rs);
            }
            rs.setRecord(id.intValue(), data, 0, data.length);
            rs.closeRecordStore();
        } catch (Throwable e) {
            ErrorLog.logError(133, e);
        }
    }

    /**
     * Reloads the aliases and creation types that saveState wrote to store 7, copying type tags
     * and icons from module tables that loadModules must already have filled. Returns false on an
     * empty store or any error; pairs read before an error stay in the tables.
     */
    private static boolean restoreState() {
        try {
            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(7), true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                // Extensions were saved as alias keys, which are already lower-cased, so only the
                // module name is lower-cased for the lookups.
                String extension = dis.readUTF();
                String appName = dis.readUTF();
                aliases.put(extension, appName);
                appName = appName.toLowerCase();
                Integer moduleType = (Integer) moduleTypes.get(appName);
                Image img = (Image) images.get(appName);
                if (moduleType != null) {
                    moduleTypes.put(extension, moduleType);
                }
                if (img != null) {
                    images.put(extension, img);
                }
            }
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                createTypes.put(key, value);
            }
            dis.close();
            rs.closeRecordStore();
            return true;
        } catch (Throwable e) {
            ErrorLog.logError(134, e);
            return false;
        }
    }

    /**
     * Layout is the alias count, then (extension, module) UTF pairs, then the createTypes count
     * and its pairs. Record 1 of store 7 is added or replaced, and errors are only logged.
     */
    private static void saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(aliases.size());
            Enumeration en = aliases.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                dos.writeUTF(key);
                dos.writeUTF((String) aliases.get(key));
            }
            dos.writeInt(createTypes.size());
            en = createTypes.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                dos.writeUTF(key);
                dos.writeUTF((String) createTypes.get(key));
            }
            byte[] data = baos.toByteArray();
            dos.close();
            RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(7), true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Throwable e) {
            ErrorLog.logError(135, e);
        }
    }

    /**
     * Casts to the inferred type parameter so a checked exception can be thrown without being
     * declared; the unchecked cast is erased, so the original object propagates. It never returns,
     * and callers write 'throw rethrow(e)' so the compiler treats the statement as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
