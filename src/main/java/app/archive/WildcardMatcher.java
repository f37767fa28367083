package app.archive;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements file mask matching. The filter matches various tokens against
 * the name of a selected file. A token without a wildcard matches names starting with it;
 * with the wildcard character, the name must match the components.
 */
public final class WildcardMatcher {
    /**
     * The number of tokens.
     */
    private int count;

    /**
     * The prefixes of the tokens.
     */
    private String[] prefixes;

    /**
     * The suffixes of the tokens.
     */
    private String[] suffixes;

    /**
     * The middle components (in case of the wildcard '*') of the tokens.
     */
    private Vector[] middles;

    /**
     * True to ignore the case when comparing.
     */
    private boolean ignoreCase;

    /**
     * Creates a new wildcard matcher. Semicolons separate the tokens. The wildcard '*' character
     * can be used to match components.
     *
     * @param v          The semicolon-separated list of the wildcards for the tokens.
     * @param ignoreCase True to ignore the case of the characters, false to be sensitive.
     */
    public WildcardMatcher(String v, boolean ignoreCase) {
        this.ignoreCase = ignoreCase;

        if (ignoreCase) {
            // The pattern is lowercased once here, and matches() lowercases each name, so the two
            // stay comparable.
            v = v.toLowerCase(); // Set the pattern to lowercase if it is case-insensitive
        }

        // Separate the tokens
        Vector k = split(v, ';');
        count = k.size();
        prefixes = new String[count];
        suffixes = new String[count];
        middles = new Vector[count];

        // Parse the tokens
        String m;
        for (int i = 0; i < count; i++) {
            // Separate the prefix from the rest of the token
            String mask = (String) k.elementAt(i);
            int j = mask.indexOf('*');
            // A token without '*' is a pure prefix, with empty suffix and middles. Example: "ab"
            // matches "abc".
            if (j < 0) {
                // No wildcards: treat token as prefix
                prefixes[i] = mask;
                m = "";
            } else {
                prefixes[i] = mask.substring(0, j);
                m = mask.substring(j + 1);
            }

            // Separate the suffix
            j = m.lastIndexOf('*');
            if (j < 0) {
                suffixes[i] = m;
                m = "";
            } else {
                // Example: "a*b*c*d" gives prefix "a", middle ["b","c"], suffix "d".
                suffixes[i] = m.substring(j + 1, m.length());
                m = m.substring(0, j);
            }

            // Separate the middle components
            middles[i] = split(m, '*');
        }
    }

    /**
     * Tests the pattern against a name. Returns true if the name matches the pattern,
     * false if not.
     *
     * @param v The name to test.
     * @return True if the name matches, false if not.
     */
    public final boolean matches(String v) {
        if (ignoreCase) v = v.toLowerCase(); // Make sure the name has the same case

        // Try if each token matches the name
        for (int i = 0; i < count; i++) {
            // Each token is tried against the whole name
            String rest = v;

            // Try the prefix
            boolean success = rest.startsWith(prefixes[i]);

            if (success) {
                rest = rest.substring(prefixes[i].length());
                // The prefix is ok, try the suffix on what is left after it
                success = rest.endsWith(suffixes[i]);
                if (success) {
                    rest = rest.substring(0, rest.length() - suffixes[i].length());

                    // The prefix and the suffix are ok, try if the middle components match
                    Enumeration j = middles[i].elements();
                    // Every middle part must be found, even once the rest of the name is used up.
                    while (j.hasMoreElements()) {
                        String middle = (String) j.nextElement();
                        // Middle parts are found left to right, each at its first occurrence
                        // after the previous one.
                        int k = rest.indexOf(middle);
                        if (k >= 0) {
                            // The component matched, continue with the rest of the name
                            rest = rest.substring(k + middle.length());
                        } else {
                            // The component does not match, go for another token
                            success = false;
                            break;
                        }
                    }

                }
            }

            if (success) {
                // The name matched the token
                return true;
            }
        }

        return false;
    }

    /**
     * Helper method to separate a string using a delimiter and return a vector which contains
     * the resulting strings. Empty items are not added to the vector.
     *
     * @param v         The string to separate.
     * @param separator The delimiter character.
     * @return The vector of the strings after the string is separated.
     */
    public static Vector split(String v, char separator) {
        Vector d = new Vector();
        int i;

        while (v.length() > 0) {
            i = v.indexOf(separator);
            // Empty items, from leading, repeated or trailing separators, are skipped. Example:
            // ";a;;b;" gives ["a","b"].
            if (i > 0) {
                d.addElement(v.substring(0, i));
                v = v.substring(i + 1);
            } else if (i == 0) {
                v = v.substring(1);
            } else {
                d.addElement(v);
                break;
            }
        }

        return d;
    }
}
