/*
 * Holds the text of the current language. setLanguage loads numbered strings and per-class id
 * offsets from files under /lang/<code>/, and getString and its variants look strings up after
 * adding the offset of the asking object. setLanguage must run before any lookup, and it also sets
 * the code that openAboutStream and readLicense use to find their files. loadLanguageList
 * separately reads /lang/lang.ini into two parallel arrays.
 */
package app.ui;

import app.archive.ErrorLog;
import app.archive.KeyValue;
import app.archive.StringCodec;
import app.ui2.MidletInfo;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class Localizer
{
    /**
     * Both are read from application properties through MidletInfo.loader when the class is
     * loaded.
     */
    public static String appId = StringCodec.decode(new byte[] {}) + MidletInfo.loader.getAppProperty(StringCodec.decode(new byte[] {}));
    public static String appVersion = MidletInfo.loader.getAppProperty(StringCodec.decode(new byte[] {}));
    /**
     * Maps an Integer id to its text; each setLanguage call clears and refills it.
     */
    private static Hashtable strings = new Hashtable();
    /**
     * Maps a class name or plain string key to the integer added to every id looked up for it.
     */
    private static Hashtable offsets = new Hashtable();
    public static String languageCode;
    public static String[] languageKeys = null;
    public static String[] languageValues = null;

    /**
     * A "[n]" header sets the offset for the entries that follow, so "[100]" then "5=..." stores
     * that text under 105. A malformed entry is printed and skipped. offsets.ini is optional; if
     * it cannot be read, the table stays empty and every offset is 0.
     */
    public static void setLanguage(String language) {
        languageCode = language;

        strings.clear();
        int offset = 0;
        IniReader rd = IniReader.open("/lang/" + languageCode + "/strings.ini");
        KeyValue kv;
        while ((kv = KeyValue.parse(rd)) != null) {
            try {
                // a "[n]" section header sets the base id for the following entries
                if (kv.key.startsWith("[") && kv.key.endsWith("]")) {
                    offset = Integer.parseInt(kv.key.substring(1, kv.key.length() - 1).trim());
                } else {
                    strings.put(new Integer(Integer.parseInt(kv.key) + offset), StringCodec.decode(kv.value));
                }
            } catch (Exception ex) {
                System.out.println(ex.toString() + " because of " + kv.key + ", " + kv.value);
            }

        }

        rd.close();
        offsets.clear();
        try {
            rd = IniReader.open("/lang/" + languageCode + "/offsets.ini");
            while ((kv = KeyValue.parse(rd)) != null) {
                try {
                    offsets.put(kv.key, new Integer(Integer.parseInt(kv.value)));
                } catch (Exception ex) {
                }
            }

            rd.close();
        } catch (Exception ex) {
        }

    }


    public static int getOffset(Object item) {
        Integer result = null;
        if (item != null)
        {
            // A String argument is used as the key itself, so callers can name an offset without
            // an instance; any other object is looked up by its class name.
            String className = item instanceof String ? (String) item : item.getClass().getName();
            result = (Integer) offsets.get(className);
        }

        if (result != null) {
            return result.intValue();
        }

        return 0;
    }

    /**
     * A value of the form "#n" redirects to id n, which is shifted again by the item's offset, and
     * the loop follows such chains. When no text is found, the shifted id is returned as text, so
     * id 7 with offset 100 gives "107".
     */
    public static String getString(Object item, int id) {
        Integer key;
        String subst;
        // a value starting with "#" refers to another string id
        while ((subst = (String) strings.get(key = new Integer(id + getOffset(item)))) != null && subst.startsWith("#")) {
            id = Integer.parseInt(subst.substring(1).trim());
        }

        return subst != null ? subst : key.toString();
    }


    public static String getStringWithArg(Object item, int id, String arg) {
        // Each "%A" in the looked-up text is replaced by arg.
        return StringCodec.substitute(getString(item, id), "%A", arg);
    }

    /**
     * args[0] fills "%A", args[1] fills "%B", and so on in letter order.
     */
    public static String getStringWithArgs(Object item, int id, String[] args) {
        String text = getString(item, id);


        for (int i = 0; i < args.length; i++) {
            text = StringCodec.substitute(text, "%" + (char) ('A' + i), args[i]);
        }


        return text;
    }

    /**
     * Logs and returns null if the file cannot be opened.
     */
    public static InputStream openAboutStream() {
        try {
            return ColorUtil.openResource("/lang/" + languageCode + "/about.txt");
        } catch (Exception ex) {
            ErrorLog.logError(54, ex);
        }

        return null;
    }

    /**
     * Builds the text one char at a time until the reader reports nothing available; logs and
     * returns null on any failure.
     */
    public static String readLicense() {
        try {
            IniReader rd = IniReader.open("/lang/" + languageCode + "/license.txt");
            String license = "";
            while (rd.available() > 0) {
                license += rd.readChar();
            }

            rd.close();

            return license;
        } catch (Exception ex) {
            ErrorLog.logError(55, ex);
        }

        return null;
    }

    /**
     * Each line has its ';' comment cut, tabs turned into spaces and carriage returns dropped, and
     * is kept only if it has an '=' after its first character. The text before '=' goes to
     * languageKeys and the text after it to languageValues at the same index. On a read failure it
     * logs, returns false and leaves both arrays as they were.
     */
    public static boolean loadLanguageList() {
        Vector pairs = new Vector();
        try {
            IniReader rd = IniReader.open("/lang/lang.ini");
            while (rd.available() > 0) {
                String line = "";

                while ((rd.available() > 0)) {
                    char ch = rd.readChar();
                    if (ch == '\n') {
                        break;
                    }

                    if (ch == '\t') {
                        ch = ' ';
                    }

                    if (ch == '\r') {
                        continue;
                    }

                    line += ch;
                }

                int index = line.indexOf(';');
                if (index >= 0) {
                    line = line.substring(0, index);
                }

                String pair = line.trim();
                if (pair.length() > 0
                        && (index = pair.indexOf('=')) > 0) {
                    pairs.addElement(pair);
                }
            }
            rd.close();
        } catch (Exception ex) {
            ErrorLog.logError(56, ex);

            return false;
        }

        languageValues = new String[pairs.size()];
        languageKeys = new String[pairs.size()];
        for (int i = 0; i < languageValues.length; i++) {
            String pair = (String) pairs.elementAt(i);
            int index = pair.indexOf("=");
            languageKeys[i] = pair.substring(0, index).trim();
            languageValues[i] = pair.substring(index + 1).trim();
        }

        return true;
    }
}
