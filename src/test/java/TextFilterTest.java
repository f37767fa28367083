import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.text.TextFilter;

public class TextFilterTest {

    @Test
    public void replacesMatchesByCaseWordCountAndDirection() {
        String text = "cat Cat category";
        // Filter flag 1 ignores case and 2 matches whole words only. Apply mode 1 replaces one
        // match and 2 searches from the end.
        assertEquals("dog Cat dogegory", new TextFilter("cat", 0).apply(text, "dog", 0));
        assertEquals("dog dog dogegory", new TextFilter("cat", 1).apply(text, "dog", 0));
        assertEquals("dog dog category", new TextFilter("cat", 1 | 2).apply(text, "dog", 0));
        assertEquals("dog Cat category", new TextFilter("cat", 0).apply(text, "dog", 1));
        assertEquals("cat Cat dogegory", new TextFilter("cat", 1).apply(text, "dog", 1 | 2));
        // matches do not overlap; the direction decides which of two overlapping ones is taken
        assertEquals("ba", new TextFilter("aa", 0).apply("aaa", "b", 0));
        assertEquals("ab", new TextFilter("aa", 0).apply("aaa", "b", 2));
        // An empty pattern matches nothing and leaves the text unchanged.
        assertEquals("aaa", new TextFilter("", 0).apply("aaa", "b", 0));
    }
}
