/*
 * Shows a two-level pop-up menu over another screen: a column of row labels, and, for the selected
 * row, a side popup of choices that can each carry a bound key drawn at its right edge. The
 * constructor sizes both boxes from the localized strings, setItem records the screen to draw
 * underneath and shows the menu, and paint redraws both boxes from the shared selection state. Key
 * events pass through keyPressed and keyReleased into moveFocus, which moves the cursor, opens or
 * closes the popup, or hands the chosen item id to the MenuHandler. Holding an enabled digit, star
 * or pound key over an open choice binds that key in values, and selectValue later finds a choice
 * by its bound key.
 */
package app.ui2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.archive.BaseScreen;
import app.ui.CursorNavigator;
import app.ui.Localizer;
import app.ui.TextMeasurer;

public final class ChoiceMenu extends CursorNavigator {

    /**
     * Screen the menu was opened over: it is painted underneath when it is a BaseScreen, and
     * clearItem shows it again.
     */
    private Object item;
    private MenuHandler listener;
    private int width, height;
    /**
     * selectedCol is -1 while the popup is closed; otherwise it indexes the selected row's
     * choices, which sit one column further right in items and rowEnabled.
     */
    private int selectedRow, selectedCol;
    private int labelWidth, valueWidth;
    /**
     * popupHeight stays -1 until paint first opens the popup, and paint recomputes it and popupY
     * from the selected row on every pass.
     */
    private int listHeight, popupHeight;
    private int menuX, popupX;
    private int menuY, popupY;
    private Font font;
    private int rowHeight, rowStep;
    private TextMeasurer fontMetrics;
    /**
     * items[i][0] is row i's label id and items[i][1..] are its choice ids; values[i][j] is the
     * key bound to items[i][j + 1], or 0 for none.
     */
    private int[][] items, values;
    private boolean[] keyEnabled;
    /**
     * Column 0 is a per-row flag and columns 1 onward flag each choice; after setRowEnabled,
     * column 0 is true exactly when some choice in the row is enabled.
     */
    private boolean[][] rowEnabled;
    /**
     * Counts digit keyPressed calls while the popup is open: 3 binds the key, 7 adds the flag bit,
     * and keyReleased resets it to 0.
     */
    private int keyPressCount;
    /**
     * Shared two-char buffer for the key hint, filled and drawn within one paint pass.
     */
    private static char[] keyChars = new char[2];

    public ChoiceMenu(int[][] items, int[][] values, boolean[] keyEnabled) {
        this.items = items;
        this.values = values;
        this.keyEnabled = keyEnabled;
        this.selectedRow = 0;
        this.selectedCol = -1;
        this.setFullScreenEnabled(true);
        this.width = getScreenWidth();
        this.height = getScreenHeight();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // One pixel is added to the font height for spacing; rowStep is set equal to rowHeight, so
        // the (rowStep - rowHeight) / 2 centering offset in paint comes out as 0.
        this.rowHeight = this.font.getHeight() + 1;
        this.fontMetrics = TextMeasurer.forFont(this.font);
        this.rowStep = this.rowHeight;
        // Both widths reserve room for what is drawn after the text: the key hint at the popup's
        // right edge and the '>' at the list's right edge.
        int keyHintWidth = this.fontMetrics.stringWidth("  0+");
        int arrowWidth = this.fontMetrics.stringWidth("  >");
        this.labelWidth = 0;
        for (int i = 0; i < items.length; i++) {
            int w = this.fontMetrics.stringWidth(Localizer.getString(this,
                    items[i][0])) + arrowWidth;
            if (w > this.labelWidth) {
                this.labelWidth = w;
            }
        }
        // Four extra pixels cover the one-pixel borders on both sides plus the two-pixel text
        // inset.
        this.labelWidth += 4;
        // With 5 rows and a rowStep of 13, the list box is 13 * 5 + 3 = 68 pixels tall.
        this.listHeight = this.rowStep * items.length + 3;
        this.menuY = 7;
        this.menuX = 7;
        this.valueWidth = 0;
        for (int i = 0; i < items.length; i++) {
            for (int j = 1; j < items[i].length; j++) {
                int w = this.fontMetrics.stringWidth(Localizer.getString(this,
                        items[i][j])) + keyHintWidth;
                if (w > this.valueWidth) {
                    this.valueWidth = w;
                }
            }
        }
        this.valueWidth += 4;
        this.popupHeight = -1;
        // If the popup would run past the right edge, it is pinned flush to the screen's right
        // side and may cover the list; otherwise its left border overlaps the list's right border
        // by one pixel. Example: width 128, menuX 7, labelWidth 60 and valueWidth 70 give 137 >
        // 128, so popupX = 58.
        if (this.menuX + this.labelWidth + this.valueWidth > this.width) {
            this.popupX = this.width - this.valueWidth;
        } else {
            this.popupX = this.menuX + this.labelWidth - 1;
        }
        // Every row and choice starts enabled until setRowEnabled narrows it.
        this.rowEnabled = new boolean[items.length][];
        for (int i = 0; i < items.length; i++) {
            this.rowEnabled[i] = new boolean[items[i].length];
            for (int j = 0; j < items[i].length; j++) {
                this.rowEnabled[i][j] = true;
            }
        }
    }

    public final void setListener(MenuHandler listener) {
        this.listener = listener;
    }

    /**
     * Copies the caller's flags row by row, then overwrites column 0 with whether any choice in
     * columns 1 onward is enabled, so a row with no enabled choice can be neither landed on nor
     * opened. Whatever the caller passed in column 0 is discarded.
     */
    public final void setRowEnabled(boolean[][] enabled) {
        for (int i = 0; i < this.rowEnabled.length; i++) {
            System.arraycopy(enabled[i], 0, this.rowEnabled[i], 0,
                    enabled[i].length);
        }
        for (int i = 0; i < this.rowEnabled.length; i++) {
            this.rowEnabled[i][0] = false;
            for (int j = 1; j < this.rowEnabled[i].length; j++) {
                if (this.rowEnabled[i][j]) {
                    this.rowEnabled[i][0] = true;
                    break;
                }
            }
        }
    }

    /**
     * Resets the cursor to the first row with the popup closed before showing the menu, so a
     * previous session's selection does not carry over.
     */
    public final void setItem(Object source) {
        this.item = source;
        this.selectedRow = 0;
        this.selectedCol = -1;
        MidletInfo.displayManager.show(this);
    }

    public final void paint(Graphics g) {
        // The source screen is drawn first so the menu appears on top of it, and the clip is then
        // reset to the full screen before the menu is drawn.
        if (this.item instanceof BaseScreen) {
            ((BaseScreen) this.item).paint(g);
            g.setClip(0, 0, this.width, this.height);
        } else {
            SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[14],
                    ThemeLoader.colors[15], 0, 0, this.width, this.height,
                    Settings.smoothGradients, Settings.translucentGradients);
        }
        g.setColor(ThemeLoader.colors[14]);
        SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[14],
                ThemeLoader.colors[15], this.menuX, this.menuY, this.labelWidth,
                this.listHeight, Settings.smoothGradients, Settings.translucentGradients);
        g.setColor(ThemeLoader.colors[5]);
        g.drawRect(this.menuX, this.menuY, this.labelWidth - 1,
                this.listHeight - 1);
        g.setFont(this.font);
        // Enabled selected rows get the cursor highlight and colour 16, other enabled rows colour
        // 12, and disabled rows colour 6; the current colour is reused for the '>' marker, which
        // is why unselected enabled rows switch to colour 13 after their text.
        for (int i = 0; i < this.items.length; i++) {
            if (this.rowEnabled[i][0]) {
                if (i == this.selectedRow) {
                    g.setColor(ThemeLoader.colors[17]);
                    if (Settings.outlineCursor) {
                        g.drawRect(this.menuX + 1, this.menuY + 1 + i
                                * this.rowStep, this.labelWidth - 3,
                                this.rowStep);
                    } else {
                        SkinLoader.drawHorizontalGradient(g,
                                ThemeLoader.colors[17], ThemeLoader.colors[18],
                                this.menuX + 1, this.menuY + 1 + i
                                * this.rowStep, this.labelWidth - 2,
                                this.rowStep + 1, Settings.smoothGradients,
                                Settings.translucentGradients);
                    }
                    g.setColor(ThemeLoader.colors[16]);
                    g.drawString(Localizer.getString(this, this.items[i][0]),
                            this.menuX + 2, this.menuY + 2 + i * this.rowStep
                            + (this.rowStep - this.rowHeight) / 2,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(ThemeLoader.colors[12]);
                    g.drawString(Localizer.getString(this, this.items[i][0]),
                            this.menuX + 2, this.menuY + 2 + i * this.rowStep
                            + (this.rowStep - this.rowHeight) / 2,
                            Graphics.TOP | Graphics.LEFT);
                    g.setColor(ThemeLoader.colors[13]);
                }
            } else {
                g.setColor(ThemeLoader.colors[6]);
                g.drawString(Localizer.getString(this, this.items[i][0]),
                        this.menuX + 2, this.menuY + 2 + i * this.rowStep
                        + (this.rowStep - this.rowHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.drawChar('>', this.menuX + this.labelWidth - 2, this.menuY + 2
                    + i * this.rowStep + (this.rowStep - this.rowHeight) / 2,
                    Graphics.TOP | Graphics.RIGHT);
        }
        // The popup's size and position are recomputed on each paint because the selected row and
        // its choice count can change between paints.
        if (this.selectedCol >= 0) {
            int len = this.items[this.selectedRow].length - 1;
            this.popupHeight = len * this.rowStep + 3;
            this.popupY = this.menuY + this.selectedRow * this.rowStep;
            // Keeps the popup's bottom 14 pixels above the screen bottom, then clamps it at the
            // top. Example: menuY 7, row 5 and rowStep 13 give popupY 72; with 4 choices
            // popupHeight is 55, and on a 120-pixel screen 72 + 55 > 106 moves it to 120 - 55 - 14
            // = 51.
            if (this.popupY + this.popupHeight > this.height - 14) {
                this.popupY = this.height - this.popupHeight - 14;
            }
            if (this.popupY < 0) {
                this.popupY = 0;
            }
            g.setColor(ThemeLoader.colors[14]);
            SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[14],
                    ThemeLoader.colors[15], this.popupX, this.popupY,
                    this.valueWidth, this.popupHeight, Settings.smoothGradients,
                    Settings.translucentGradients);
            g.setColor(ThemeLoader.colors[5]);
            g.drawRect(this.popupX, this.popupY, this.valueWidth - 1,
                    this.popupHeight - 1);
            // Choice i is items[row][i + 1] and rowEnabled[row][i + 1], but values[row][i].
            for (int i = 0; i < len; i++) {
                if (this.rowEnabled[this.selectedRow][i + 1]) {
                    if (i == this.selectedCol) {
                        g.setColor(ThemeLoader.colors[17]);
                        if (Settings.outlineCursor) {
                            g.drawRect(this.popupX + 1, this.popupY + 1 + i
                                    * this.rowStep, this.valueWidth - 3,
                                    this.rowStep);
                        } else {
                            SkinLoader
                                    .drawHorizontalGradient(g,
                                    ThemeLoader.colors[17],
                                    ThemeLoader.colors[18], this.popupX + 1,
                                    this.popupY + 1 + i * this.rowStep,
                                    this.valueWidth - 2, this.rowStep + 1,
                                    Settings.smoothGradients, Settings.translucentGradients);
                        }
                        g.setColor(ThemeLoader.colors[16]);
                        g.drawString(Localizer.getString(this, this.items[this.selectedRow][i + 1]),
                                this.popupX + 2, this.popupY + 2 + i
                                * this.rowStep + (this.rowStep - this.rowHeight)
                                / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(ThemeLoader.colors[12]);
                        g.drawString(Localizer.getString(this, this.items[this.selectedRow][i + 1]),
                                this.popupX + 2, this.popupY + 2 + i
                                * this.rowStep + (this.rowStep - this.rowHeight)
                                / 2, Graphics.TOP | Graphics.LEFT);
                        g.setColor(ThemeLoader.colors[13]);
                    }
                } else {
                    g.setColor(ThemeLoader.colors[6]);
                    g.drawString(Localizer.getString(this, this.items[this.selectedRow][i + 1]),
                            this.popupX + 2, this.popupY + 2 + i * this.rowStep
                            + (this.rowStep - this.rowHeight) / 2, Graphics.TOP
                            | Graphics.LEFT);
                }
                // A zero value means no bound key, so no hint is drawn.
                if (this.values[this.selectedRow][i] != 0) {
                    int val = this.values[this.selectedRow][i];
                    // flagged bindings are shown with a '+' suffix
                    if ((val & 0x40000000) != 0) {
                        // The mask clears only the flag bit, leaving the key code as the
                        // character; a plain binding gets a leading space so both forms are two
                        // chars wide and right-align the same way.
                        keyChars[0] = (char) (val & 0xBFFFFFFF);
                        keyChars[1] = '+';
                    } else {
                        keyChars[0] = ' ';
                        keyChars[1] = (char) this.values[this.selectedRow][i];
                    }
                    g.drawChars(keyChars, 0, 2, this.popupX + this.valueWidth
                            - 2, this.popupY + 2 + i * this.rowStep
                            + (this.rowStep - this.rowHeight) / 2, Graphics.TOP
                            | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Switches back to the saved screen only if it is not already current, then drops the
     * reference; with no saved screen the call does nothing.
     */
    public final void clearItem() {
        if (this.item != null) {
            if (MidletInfo.displayManager.currentScreen() != this.item) {
                MidletInfo.displayManager.show(this.item);
            }
            this.item = null;
        }
    }

    public final void moveFocus(int keyCode) {
        // With swapped soft keys, the two lower soft keys trade meanings before any of the
        // comparisons below.
        if (Settings.softKeysSwapped) {
            if (keyCode == lowerLeftKey) {
                keyCode = lowerRightKey;
            } else if (keyCode == lowerRightKey) {
                keyCode = lowerLeftKey;
            }
        }
        // Down moves to the next enabled row, or to the next enabled choice when the popup is
        // open, wrapping at the end; the do-while moves at least once and stops back at the start
        // if nothing else is enabled.
        if (keyCode == keyDown) {
            int start;
            if (this.selectedCol == -1) {
                start = this.selectedRow;
                do {
                    this.selectedRow = (this.selectedRow + 1)
                            % this.items.length;
                } while (!this.rowEnabled[this.selectedRow][0]
                        && this.selectedRow != start);
            } else {
                start = this.selectedCol;
                int count = this.items[this.selectedRow].length - 1;
                do {
                    this.selectedCol = (this.selectedCol + 1) % count;
                } while (!this.rowEnabled[this.selectedRow][1 + this.selectedCol]
                        && this.selectedCol != start);
            }
            repaint();
        } else if (keyCode == keyUp) {
            int start;
            if (this.selectedCol == -1) {
                start = this.selectedRow;
                do {
                    // Adding the length before the modulo keeps the index non-negative: row 0 of 4
                    // goes to (0 - 1 + 4) % 4 = 3.
                    this.selectedRow = (this.selectedRow - 1 + this.items.length)
                            % this.items.length;
                } while (!this.rowEnabled[this.selectedRow][0]
                        && this.selectedRow != start);
            } else {
                start = this.selectedCol;
                int count = this.items[this.selectedRow].length - 1;
                do {
                    this.selectedCol = (this.selectedCol - 1 + count) % count;
                } while (!this.rowEnabled[this.selectedRow][1 + this.selectedCol]
                        && this.selectedCol != start);
            }
            repaint();
        } else if (keyCode == lowerLeftKey || keyCode == keyLeft
                || keyCode == extraKeyB) {
            // Left or back closes an open popup first; only when the popup is already closed does
            // it leave the menu through clearItem.
            if (this.selectedCol == -1) {
                clearItem();
            } else {
                this.selectedCol = -1;
                repaint();
            }
        } else if ((keyCode == keySelect || keyCode == keyRight
                || keyCode == lowerRightKey || keyCode == extraKeyA)
                && this.rowEnabled[this.selectedRow][0]) {
            // On an enabled row this opens the popup on the first enabled choice; the scan relies
            // on column 0 being true only for rows that have an enabled choice. With the popup
            // already open, the choice's item id goes to the listener, if one is set.
            if (this.selectedCol == -1) {
                this.selectedCol = 0;
                while (!this.rowEnabled[this.selectedRow][1 + this.selectedCol]) {
                    this.selectedCol++;
                }
                repaint();
            } else if (this.listener != null) {
                this.listener.handleCommand(
                        this.items[this.selectedRow][1 + this.selectedCol]);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (isDigitKey(keyCode)) {
            // holding the key binds it to the selected entry, holding longer flags it. With the
            // popup closed (selectedCol -1) there is no entry, and the press is a short one.
            if (this.selectedCol >= 0 && ++this.keyPressCount == 3) {
                // The raw key code is stored; KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND equal
                // the characters '0' to '9', '*' and '#', which lets paint draw the value directly
                // as a char.
                this.values[this.selectedRow][this.selectedCol] = keyCode;
                repaint();
            } else if (this.keyPressCount == 7) {
                this.values[this.selectedRow][this.selectedCol] |= 0x40000000;
                repaint();
            }
        } else {
            moveFocus(mapKeyToAction(keyCode));
        }
    }

    public final void keyReleased(int keyCode) {
        // A short press of a key that keyPressed held back is handled as a navigation key when
        // released. After a binding was made, any other entry holding the same value is cleared,
        // so one key maps to only one choice.
        if (this.keyPressCount < 3) {
            if (isDigitKey(keyCode)) {
                moveFocus(mapKeyToAction(keyCode));
            }
        } else {
            // Equality is tested on the whole int, so the same key with and without the flag bit
            // counts as two different values, and neither clears the other.
            for (int i = 0; i < this.values.length; i++) {
                for (int j = 0; j < this.values[i].length; j++) {
                    if (this.values[i][j]
                            == this.values[this.selectedRow][this.selectedCol]
                            && (i != this.selectedRow
                            || j != this.selectedCol)) {
                        this.values[i][j] = 0;
                    }
                }
            }
            repaint();
        }
        // Reset on every release so that the next hold counts from zero.
        this.keyPressCount = 0;
    }

    /**
     * Scans row by row, fires the first choice whose stored value equals keyCode, and returns
     * false when nothing matches; a flagged binding matches only if keyCode carries the same flag
     * bit.
     */
    public final boolean selectValue(int keyCode) {
        for (int i = 0; i < this.values.length; i++) {
            for (int j = 0; j < this.values[i].length; j++) {
                if (this.values[i][j] == keyCode) {
                    this.listener.handleCommand(this.items[i][j + 1]);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * keyEnabled holds star at index 0, pound at 1 and digits 0 to 9 at 2 to 11, so KEY_NUM3
     * checks index 5.
     */
    public final boolean isDigitKey(int keyCode) {
        return (keyCode == Canvas.KEY_STAR && this.keyEnabled[0])
                || (keyCode == Canvas.KEY_POUND && this.keyEnabled[1])
                || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                && this.keyEnabled[(keyCode - Canvas.KEY_NUM0) + 2]);
    }

    /**
     * Reads one int per entry in row-major order with no header, so the array shape must match the
     * one that writeValues saved.
     */
    public static void readValues(int[][] values, DataInputStream in)
            throws IOException {
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = in.readInt();
            }
        }
    }

    /**
     * Writes the same row-major, headerless layout that readValues expects.
     */
    public static void writeValues(int[][] values, DataOutputStream out)
            throws IOException {
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                out.writeInt(values[i][j]);
            }
        }
    }
}
