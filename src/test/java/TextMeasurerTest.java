import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import app.ui.TextMeasurer;

public class TextMeasurerTest {
    @Test
    public void wrappingBreaksAtSpacesAndAtEveryLineBreak() {
        Phone.start();
        Font font = Font.getDefaultFont();
        TextMeasurer measurer = TextMeasurer.forFont(font);
        // The width is exactly that of "alpha beta", so the pair still fits and "gamma" must wrap.
        // "\n\n" gives an empty row.
        int width = font.stringWidth("alpha beta");
        String[] lines = measurer.wrap("alpha beta gamma\n\ndelta", width);
        assertArrayEquals(new String[] { "alpha beta", "gamma", "", "delta" }, lines);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], measurer.stringWidth(lines[i]) <= width);
        }
    }
}
