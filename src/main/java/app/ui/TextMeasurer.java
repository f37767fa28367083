package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text metrics of one font, and word wrapping to a pixel width.
 */
public final class TextMeasurer {
    private Font font;

    private TextMeasurer(Font font) {
        this.font = font;
    }

    public static TextMeasurer forFont(Font font) {
        return new TextMeasurer(font);
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public final int charWidth(char ch) {
        return font.charWidth(ch);
    }

    /**
     * Splits the text into lines no wider than maxWidth. A '\n' always ends a line; a line is
     * broken after the last space that fits, or inside a word that is wider than maxWidth.
     */
    public final String[] wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        // The <= keeps the part after the last '\n', so empty text gives one empty line and "a\n"
        // gives "a" and "".
        while (start <= length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            wrapLine(text.substring(start, end), maxWidth, lines);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void wrapLine(String line, int maxWidth, Vector lines) {
        while (font.stringWidth(line) > maxWidth) {
            int width = 0;
            int fit = 0;
            // fit counts the leading characters whose widths add up to at most maxWidth.
            while (fit < line.length() && (width += font.charWidth(line.charAt(fit))) <= maxWidth) {
                fit++;
            }
            // At least one character goes on each line, so a narrow width still ends.
            int cut = Math.max(fit, 1);
            // lastIndexOf also looks at index fit, so a space just after the fitting part can be
            // the break, and the space itself is dropped. A space at index 0 is never used, which
            // avoids an empty line.
            int space = line.lastIndexOf(' ', fit);
            if (space > 0) {
                cut = space;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(space > 0 ? cut + 1 : cut);
        }
        lines.addElement(line);
    }
}
