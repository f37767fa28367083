package app.text;

import java.util.Vector;

/**
 * This class finds a pattern inside a text and replaces it. The pattern can be compared ignoring
 * case and can be required to stand as a whole word; the replacement can stop after one match and
 * can run from the end of the text backwards.
 */
public final class TextFilter {

    // the text to find
    private final String pattern;

    // flag 1 of the constructor
    private final boolean ignoreCase;

    // flag 2 of the constructor
    private final boolean wholeWords;

    /**
     * Creates new filter.
     *
     * @param pattern Text to find.
     * @param flags 1 to ignore the case, 2 to match whole words only.
     */
    public TextFilter(final String pattern, final int flags) {
        this.pattern = pattern;
        ignoreCase = (flags & 1) != 0;
        wholeWords = (flags & 2) != 0;
    }

    /**
     * Replaces the matches of the pattern. Matches never overlap: after a match the search goes
     * on behind it, so "aa" in "aaa" is the first two characters forwards and the last two
     * backwards.
     *
     * @param text Text to search.
     * @param replacement Text put in place of each match.
     * @param flags 1 to replace the first match only, 2 to search from the end backwards.
     *
     * @return Text with the matches replaced.
     */
    public String apply(final String text, final String replacement, final int flags) {
        final int length = pattern.length();

        // an empty pattern matches nowhere
        if (length == 0) {
            return text;
        }

        final boolean backward = (flags & 2) != 0;
        final int step = backward ? -1 : 1;

        // match positions, kept in text order
        final Vector found = new Vector();

        // Backwards starts at the last position where the pattern fits. A text shorter than the
        // pattern fails the loop test at once.
        for (int pos = backward ? text.length() - length : 0;
                pos >= 0 && pos + length <= text.length(); pos += step) {
            if (matches(text, pos)) {
                if (backward) {
                    // Inserting at the front keeps the list in text order, which the rebuild below
                    // relies on.
                    found.insertElementAt(new Integer(pos), 0);
                } else {
                    found.addElement(new Integer(pos));
                }

                // With flag 2 as well, the one match kept is the last one in the text.
                if ((flags & 1) != 0) {
                    break;
                }

                // together with the loop step this moves past the whole match
                pos += step * (length - 1);
            }
        }

        // Skipping past each match keeps positions at least length apart. In "aaa", forwards the
        // match at 0 moves pos to 2; backwards, the match at 1 moves it to -1. So each direction
        // finds one match.
        final StringBuffer result = new StringBuffer();
        int last = 0;

        for (int index = 0; index < found.size(); index++) {
            final int pos = ((Integer) found.elementAt(index)).intValue();
            result.append(text.substring(last, pos)).append(replacement);
            last = pos + length;
        }

        return result.append(text.substring(last)).toString();
    }

    /**
     * Tests whether the pattern stands at the given position.
     */
    private boolean matches(final String text, final int pos) {
        // Only the chars just outside the match are tested, not the match's own first and last
        // chars.
        return text.regionMatches(ignoreCase, pos, pattern, 0, pattern.length())
            && (!wholeWords || !isWordChar(text, pos - 1)
                && !isWordChar(text, pos + pattern.length()));
    }

    /**
     * Tests whether the character at the index is a letter, a digit or an underscore; outside
     * the text there is none.
     */
    private static boolean isWordChar(final String text, final int index) {
        if (index < 0 || index >= text.length()) {
            return false;
        }

        final char c = text.charAt(index);
        // a letter is a character that has two cases
        return Character.isDigit(c) || c == '_'
            || Character.toLowerCase(c) != Character.toUpperCase(c);
    }
}
