package app.archive;

import app.ui.CharEncoder;
import app.ui.Localizer;

/**
 * Conversions between bytes, resource values and display text.
 */
public final class StringCodec {
    /**
     * The charset of the last convert call, which revert undoes; below -3 before the first.
     */
    private static int convertedCharset = -4;

    /**
     * Decodes nothing; always returns null.
     */
    public static String fromBytes(byte[] data) {
        return null;
    }

    /**
     * One char per byte, e.g. the bytes of "MCS" give "MCS".
     */
    public static String decode(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking keeps bytes 0x80 to 0xff as chars 128 to 255 rather than negative values.
            chars[i] = (char) (data[i] & 0xff);
        }
        return new String(chars);
    }

    /**
     * Turns a strings.ini value into display text: "\n" stands for a line break, and a backslash
     * before any other char stands for that char, so "\\" gives one backslash.
     */
    public static String decode(String value) {
        StringBuffer text = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // A backslash at the very end has no char after it and is kept as it is.
            if (ch == '\\' && i + 1 < value.length()) {
                ch = value.charAt(++i);
                if (ch == 'n') {
                    ch = '\n';
                }
            }
            text.append(ch);
        }
        return text.toString();
    }

    /**
     * Replaces every occurrence of pattern in text with value.
     */
    public static String substitute(String text, String pattern, String value) {
        StringBuffer result = new StringBuffer();
        int from = 0;
        int found;
        // pattern must not be empty: indexOf would find it at from every time, and the loop would
        // not end.
        while ((found = text.indexOf(pattern, from)) >= 0) {
            result.append(text.substring(from, found)).append(value);
            // The search resumes after the match, so inserted values are never searched again.
            from = found + pattern.length();
        }
        return result.append(text.substring(from)).toString();
    }

    /**
     * A text "#n" names string n of the item (a class name or an object, as for
     * Localizer.getString); any other text, such as the key name "#", is returned as it is.
     */
    public static String resolve(Object item, String text) {
        if (text.startsWith("#")) {
            try {
                // trim lets "# 5" work. A lone "#" gives an empty number, which fails to parse and
                // is returned as text.
                return Localizer.getString(item, Integer.parseInt(text.substring(1).trim()));
            } catch (NumberFormatException e) {
                // not a string id
            }
        }
        return text;
    }

    /**
     * Reads the text again as if its bytes in the default codepage had been in the given charset.
     */
    public static String convert(String text, int charset) {
        // Recorded before recoding, so revert uses it even if recode throws.
        convertedCharset = charset;
        return recode(text, CharEncoder.defaultCharset, charset);
    }

    /**
     * Undoes the last convert; text that was never converted is returned as it is.
     */
    public static String revert(String text) {
        // Any value from -3 up counts as a converted charset, so the initial -4 means none yet.
        if (convertedCharset < -3) {
            return text;
        }
        return recode(text, convertedCharset, CharEncoder.defaultCharset);
    }

    private static String recode(String text, int from, int to) {
        // The text's bytes in one charset are read back as chars of the other.
        byte[] bytes = CharEncoder.encode(text, from);
        return CharEncoder.decode(bytes, 0, bytes.length, to);
    }
}
