import static org.junit.Assert.*;

import org.junit.Test;

import app.archive.WildcardMatcher;

public class WildcardMatcherTest {
    @Test
    public void everyPartOfATokenMustMatch() {
        // The two 'a' parts cannot share the name's single 'a'.
        assertFalse(new WildcardMatcher("a*a", false).matches("a"));
        assertFalse(new WildcardMatcher("a*b*c", false).matches("ac"));
        assertTrue(new WildcardMatcher("a*b*c", false).matches("axbyc"));
        assertTrue(new WildcardMatcher("a*", false).matches("a"));
        // A token without '*' matches names that start with it.
        assertTrue(new WildcardMatcher("ab", false).matches("ab"));
        assertTrue(new WildcardMatcher("ab", false).matches("abc"));
        // Tokens are split at ';' and one match is enough; with true, 'TXT' matches 'txt'.
        assertTrue(new WildcardMatcher("*.TXT;*.zip", true).matches("notes.txt"));
        assertFalse(new WildcardMatcher("*.txt;*.zip", false).matches("notes.ini"));
    }
}
