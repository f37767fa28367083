package app.ui2;

import app.archive.BaseScreen;
import app.ui.ColorUtil;
import app.ui.CursorNavigator;
import app.ui.Localizer;
import app.ui.TextMeasurer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Hierarchical two-level menu panel.
 * Displays categorized menu items in a cascading popup style.
 */
public final class MenuPanel extends CursorNavigator {

    /** Reference to the command handler that processes menu actions. */
    public MenuHandler handler;

    /** Screen to return to when the menu is dismissed; painted behind the menu. */
    public Object returnTarget;

    /** Current mode; 0-7 apply the per-mode enable masks, 256 enables every item. */
    protected int mode;

    private int width;
    private int height;
    private int selectedRow;
    private int selectedSub;
    private int subCount;
    private int[] columnWidths;
    private int[] rowHeights;
    private int menuWidth;
    private int subWidth;
    private int menuHeight;
    private int subHeight;
    private int menuX;
    private int subX;
    private int menuScrollY;
    private int subScrollY;
    private Font font;
    private int lineHeight;
    private int rowSpacing;

    /** Text measurer for dynamic layout computation. */
    private TextMeasurer textMeasurer;
    /** Per-item enable state (mapped by position, not command ID); index 0 is the whole row. */
    private boolean[][] enabled;

    /**
     * Menu item tree. Each row starts with its title string ID, followed by (item ID, icon) pairs;
     * the item ID is both the label and the command sent to the handler.
     */
    static final int[][] items = {
            {104, 27, 17, 279, 17, 88, 19, 89, 20, 90, 21, 181, 29},
            {105, 95, 18, 96, 18, 244, 26},
            {106, 29, 11, 36, 3},
            {107, 28, 10, 31, 8, 32, 9, 11, 15, 30, 13, 35, 4},
            {108, 34, 0, 33, 1, 111, 26},
            {109, 81, 6, 1, 4, 39, 14, 38, 12, 150, 27, 227, 30, 3, 16},
            {136, 149, 25, 2, 28, 10, 24, 133, -1, 134, -1, 131, -1, 132, -1, 173, -1, 148, -1, 13, -1, 135, -1},
            {137, 138, -1, 139, -1, 140, -1, 141, -1, 142, -1, 143, -1, 144, -1, 145, -1, 146, -1, 147, -1},
            {174, 175, -1, 176, -1, 177, -1, 178, -1, 179, -1, 290, -1, 297, -1, 152, -1, 137, -1, 186, -1},
            {92, 248, -1, 249, -1, 250, -1, 251, -1, 252, -1, 254, -1, 247, -1}
    };

    /** Number of primary menu rows currently shown. */
    private static int rowCount = 6;

    /**
     * Per-mode enable masks for the first six item groups.
     * <code>false</code> means disabled (grayed out); index 0 of each group is recomputed from the others.
     */
    private static boolean[][][] enabledMasks = {
        // [0]
        {{false, true,  false, false, false, false, false},
         {false, false, false, false},
         {false, false, true},
         {false, false, false, false, false, false, true },
         {false, false, false, false},
         {false, false, true,  true,  true,  true,  true,  true }},
        // [1]
        {{false, true,  true,  true,  true,  true,  true },
         {false, false, false, false},
         {false, true,  true},
         {false, false, true,  true,  true,  true,  false},
         {false, true,  true,  true},
         {false, false, true,  true,  true,  true,  true,  true }},
        // [2]
        {{false, true,  false, true,  true,  true,  true },
         {false, false, false, false},
         {false, true,  true},
         {false, false, true,  true,  true,  true,  true },
         {false, true,  true,  true},
         {false, false, true,  true,  true,  true,  true,  true }},
        // [3]
        {{false, true,  false, false, true,  true,  true },
         {false, false, false, false},
         {false, true,  true},
         {false, false, false, false, false, false, true },
         {false, true,  true,  true},
         {false, false, true,  true,  true,  true,  true,  true }},
        // [4]
        {{false, true,  false, true,  true,  true,  false},
         {false, false, false, false},
         {false, true,  false},
         {false, false, false, false, true,  false, false},
         {false, false, false, false},
         {false, false, true,  true,  true,  true,  true,  true }},
        // [5]
        {{false, true,  false, true,  true,  true,  true },
         {false, true,  true,  false},
         {false, true,  true},
         {false, false, true,  true,  true,  true,  true },
         {false, true,  true,  true},
         {false, false, true,  true,  true,  true,  true,  true }},
        // [6]
        {{false, true,  false, true,  true,  true,  false},
         {false, false, false, false},
         {false, false, false},
         {false, false, true,  true,  true,  false, false},
         {false, false, false, false},
         {false, false, true,  true,  true,  true,  true,  true }},
        // [7]
        {{false, true,  false, false, false, false, false},
         {false, false, false, false},
         {false, false, false},
         {false, false, false, false, false, false, false},
         {false, false, false, false},
         {false, false, true,  true,  true,  true,  true,  true }}
    };

    /**
     * Builds the menu panel and precomputes the sizes of the primary menu and every submenu.
     */
    public MenuPanel() {
        handler = null;
        returnTarget = null;
        mode = -1;
        selectedRow = 0;
        selectedSub = -1;
        setFullScreenEnabled(true);
        width = getScreenWidth();
        height = getScreenHeight();
        rowCount = 6;
        // The chosen size drives every width and height measured below.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.largerListFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;
        textMeasurer = TextMeasurer.forFont(font);
        // A row must fit both a text line and an icon line, so row height is the larger of the
        // two.
        rowSpacing = Math.max(SkinLoader.lineHeight + 1, lineHeight);
        // Reserve room for the right-aligned keypad digit only when a keypad exists.
        int digitWidth = Settings.numberKeysInMenu ? textMeasurer.stringWidth("   0") : 0;
        int labelPadding = textMeasurer.stringWidth(" >   ");
        columnWidths = new int[items.length + 2];
        rowHeights = new int[items.length + 2];
        menuWidth = 0;
        int i;
        // The first pass measures only the rows shown by default, which gives the compact width in
        // columnWidths[0]. The second pass keeps the running maximum across all rows, which gives
        // the full width in columnWidths[1].
        for (i = 0; i < rowCount; i++) {
            int textWidth = textMeasurer.stringWidth(Localizer.getString(this, items[i][0])) + labelPadding;
            if (i < 10) {
                textWidth += digitWidth;
            }
            if (textWidth > menuWidth) {
                menuWidth = textWidth;
            }
        }
        // The 4 extra pixels leave room for the border and highlight insets used in paint.
        columnWidths[0] = menuWidth + 4;
        // The 3 extra pixels cover the 1-pixel top inset, the border, and the 2-pixel text offset.
        rowHeights[0] = rowSpacing * rowCount + 3;
        for (i = rowCount; i < items.length; i++) {
            int textWidth = textMeasurer.stringWidth(Localizer.getString(this, items[i][0])) + labelPadding;
            if (i < 10) {
                textWidth += digitWidth;
            }
            if (textWidth > menuWidth) {
                menuWidth = textWidth;
            }
        }
        columnWidths[1] = menuWidth + 4;
        rowHeights[1] = rowSpacing * items.length + 3;
        for (i = 0; i < items.length; i++) {
            // A row of length L holds (L - 1) / 2 items. For example, row 2 has length 5, which
            // gives 2 items.
            subCount = (items[i].length - 1) / 2;
            subWidth = 0;
            for (int j = 0; j < subCount; j++) {
                int textWidth = textMeasurer.stringWidth(Localizer.getString(this, items[i][1 + (j << 1)]));
                if (j < 10) {
                    textWidth += digitWidth;
                }
                if (textWidth > subWidth) {
                    subWidth = textWidth;
                }
            }
            // Submenu entries are sized per row at index row + 2, because indices 0 and 1 hold the
            // compact and full primary menu sizes. The width includes the icon plus a 5-pixel
            // margin.
            columnWidths[i + 2] = subWidth + SkinLoader.iconScaledWidth + 5;
            rowHeights[i + 2] = rowSpacing * subCount + 3;
        }
        enabled = new boolean[items.length][];
        for (i = 0; i < items.length; i++) {
            // Each enable array has one slot per item plus slot 0, which holds the state of the
            // whole row.
            enabled[i] = new boolean[1 + (items[i].length - 1) / 2];
            for (int j = 0; j < 1 + (items[i].length - 1) / 2; j++) {
                enabled[i][j] = true;
            }
        }
        handler = new MenuAction(this);
    }

    /**
     * Configures the menu for a specific mode.
     * Sets the mode index, adjusts visible rows, and applies per-mode enable masks.
     *
     * @param mode 0-7 for the masked modes, 256 to enable every item
     */
    public final void setMode(int mode) {
        this.mode = mode;
        selectedRow = 0;
        selectedSub = -1;
        // Values other than 0..7 and 256 only reset the selection. Layout and enable state stay
        // unchanged.
        if (mode >= 0 && mode <= 7) {
            if (Settings.fullMenu) {
                rowCount = items.length;
                menuWidth  = columnWidths[1];
                menuHeight = rowHeights[1];
                // The menu is anchored 7 pixels from the left and 7 pixels from the bottom of the
                // screen. paint later shifts it vertically to keep the selected row on screen.
                menuX = 7;
                menuScrollY = height - rowHeights[1] - 7;
            } else {
                rowCount = 6;
                menuWidth  = columnWidths[0];
                menuHeight = rowHeights[0];
                menuX = 7;
                menuScrollY = height - rowHeights[0] - 7;
            }
            for (int i = 0; i < 6; i++) {
                // The masks cover only the first six rows. Rows 6 and up keep whatever state they
                // already had: all true from the constructor, or whatever setMode(256) left.
                System.arraycopy(enabledMasks[mode][i], 0, enabled[i], 0, enabledMasks[mode][i].length);
            }
            // In these modes, item 1 of row 3 depends on the live Counter count rather than on the
            // mask. In mode 5, item 3 of row 1 follows the same value.
            if (mode == 1 || mode == 2 || mode == 3 || mode == 5 || mode == 7) {
                enabled[3][1] = Counter.size() > 0;
                if (mode == 5) { enabled[1][3] = enabled[3][1]; }
            }
            enabled[5][1] = Counter.size() > 0;
            // Each row's slot 0 is derived here. It is true if at least one item in the row is
            // enabled. Setting it after all per-item overrides keeps it consistent with them.
            for (int i = 0; i < enabled.length; i++) {
                enabled[i][0] = false;
                for (int j = 1; j < enabled[i].length; j++) {
                    if (enabled[i][j]) {
                        enabled[i][0] = true;
                        break;
                    }
                }
            }
            // This runs after the derivation on purpose, so it can force rows 2 and 3 off even
            // when some of their items are enabled.
            if (mode == 0 && (Localizer.getString(this, 1).equals(Localizer.appVersion) ||
                              Localizer.getString(this, 324).equals(Localizer.appVersion))) {
                enabled[2][0] = false;
                enabled[3][0] = false;
            }
            // Item 3 of row 5 follows whether the named module is present, whatever the mask says.
            // Because this comes after the slot-0 pass, it does not change row 5's slot 0.
            enabled[5][3] = ColorUtil.isClassAvailable("modules.text.TextEditor");
        } else if (mode == 256) {
            rowCount = items.length;
            menuWidth  = columnWidths[1];
            menuHeight = rowHeights[1];
            menuX = 7;
            menuScrollY = height - rowHeights[1] - 7;
            for (int i = 0; i < items.length; i++) {
                for (int j = 0; j < 1 + (items[i].length - 1) / 2; j++) {
                    enabled[i][j] = true;
                }
            }
        }
    }

    /**
     * Checks whether a given command ID is enabled in the current mode.
     * Iterates through all items to find a matching command ID, then returns enabled state.
     * This allows callers to check button states by command ID rather than by position.
     *
     * @param id command ID to look up
     * @return <code>true</code> if the item is enabled, or not found
     */
    public final boolean isItemEnabled(int id) {
        for (int i = 0; i < items.length; i++) {
            for (int j = 1; j < items[i].length; j += 2) {
                if (items[i][j] == id) {
                    // Array index j points at an item ID, and (j - 1) / 2 + 1 turns it into the
                    // matching enabled slot. For example, j = 3 gives slot 2. Only the first match
                    // counts, and an ID found nowhere reports true.
                    return enabled[i][(j - 1) / 2 + 1];
                }
            }
        }
        return true;
    }

    /**
     * Paints the previous screen (or a gradient background), then the primary menu
     * and, when one is open, the submenu. Scroll positions are clamped so the
     * selected row stays visible.
     *
     * @param g graphics context
     */
    public final void paint(Graphics g) {
        if (returnTarget instanceof BaseScreen) {
            ((BaseScreen) returnTarget).paint(g);
        } else {
            SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[14], ThemeLoader.colors[15], 0, 0, width, height, Settings.smoothGradients, Settings.translucentGradients);
        }
        g.setClip(0, 0, width, height);
        // Scroll so the selected row is fully visible. If its top is above the screen, it moves to
        // y = 0. If its bottom is past height - 3, it moves up to end there. For example, with
        // rowSpacing 15, height 200 and selectedRow 12, menuScrollY becomes 200 - 195 - 3 = 2.
        if (menuScrollY + selectedRow * rowSpacing < 0) {
            menuScrollY = -selectedRow * rowSpacing;
        } else if (menuScrollY + (selectedRow + 1) * rowSpacing > height - 3) {
            menuScrollY = height - (selectedRow + 1) * rowSpacing - 3;
        }
        g.setColor(ThemeLoader.colors[14]);
        SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[14], ThemeLoader.colors[15], menuX, menuScrollY, menuWidth, menuHeight, Settings.smoothGradients, Settings.translucentGradients);
        g.setColor(ThemeLoader.colors[5]);
        g.drawRect(menuX, menuScrollY, menuWidth - 1, menuHeight - 1);
        g.setFont(font);
        for (int i = 0; i < rowCount; i++) {
            if (enabled[i][0]) {
                if (i == selectedRow) {
                    g.setColor(ThemeLoader.colors[17]);
                    if (Settings.outlineCursor) {
                        g.drawRect(menuX + 1, menuScrollY + 1 + i * rowSpacing, menuWidth - 3, rowSpacing);
                    } else {
                        SkinLoader.drawHorizontalGradient(g, ThemeLoader.colors[17], ThemeLoader.colors[18], menuX + 1, menuScrollY + 1 + i * rowSpacing, menuWidth - 2, rowSpacing + 1, Settings.smoothGradients, Settings.translucentGradients);
                    }
                    g.setColor(ThemeLoader.colors[16]);
                    // The text is centered vertically by half of the gap
                    // between rowSpacing and the font's lineHeight.
                    g.drawString(Localizer.getString(this, items[i][0]) + " >", menuX + 2, menuScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(ThemeLoader.colors[12]);
                    g.drawString(Localizer.getString(this, items[i][0]) + " >", menuX + 2, menuScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    // This colour is left active so the keypad digit drawn after this row uses it.
                    g.setColor(ThemeLoader.colors[13]);
                }
            } else {
                g.setColor(ThemeLoader.colors[6]);
                g.drawString(Localizer.getString(this, items[i][0]) + " >", menuX + 2, menuScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (Settings.numberKeysInMenu) {
                if (i < 9) {
                    // Rows 0..8 get the labels '1'..'9', row 9 gets '0', and later rows get no digit.
                    g.drawChar((char)(i + 49), menuX + menuWidth - 2, menuScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                } else if (i == 9) {
                    g.drawChar('0', menuX + menuWidth - 2, menuScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        if (selectedSub >= 0) {
            if (subScrollY + selectedSub * rowSpacing < 0) {
                subScrollY = -selectedSub * rowSpacing;
            } else if (subScrollY + (selectedSub + 1) * rowSpacing > height - 3) {
                subScrollY = height - (selectedSub + 1) * rowSpacing - 3;
            }
            g.setColor(ThemeLoader.colors[14]);
            SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[14], ThemeLoader.colors[15], subX, subScrollY, subWidth, subHeight, Settings.smoothGradients, Settings.translucentGradients);
            g.setColor(ThemeLoader.colors[5]);
            g.drawRect(subX, subScrollY, subWidth - 1, subHeight - 1);
            for (int i = 0; i < subCount; i++) {
                if (enabled[selectedRow][i + 1]) {
                    if (i == selectedSub) {
                        g.setColor(ThemeLoader.colors[17]);
                        if (Settings.outlineCursor) {
                            g.drawRect(subX + 1, subScrollY + 1 + i * rowSpacing, subWidth - 3, rowSpacing);
                        } else {
                            SkinLoader.drawHorizontalGradient(g, ThemeLoader.colors[17], ThemeLoader.colors[18], subX + 1, subScrollY + 1 + i * rowSpacing, subWidth - 2, rowSpacing + 1, Settings.smoothGradients, Settings.translucentGradients);
                        }
                        g.setColor(ThemeLoader.colors[16]);
                        g.drawString(Localizer.getString(this, items[selectedRow][(i << 1) + 1]), subX + SkinLoader.iconScaledWidth + 3, subScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(ThemeLoader.colors[12]);
                        g.drawString(Localizer.getString(this, items[selectedRow][(i << 1) + 1]), subX + SkinLoader.iconScaledWidth + 3, subScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        g.setColor(ThemeLoader.colors[13]);
                    }
                } else {
                    g.setColor(ThemeLoader.colors[6]);
                    g.drawString(Localizer.getString(this, items[selectedRow][(i << 1) + 1]), subX + SkinLoader.iconScaledWidth + 3, subScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                }
                // The icon is centered using SkinLoader.lineHeight rather than the font's line
                // height. rowSpacing is the larger of the two heights, so both fit.
                SkinLoader.drawIcon(g, items[selectedRow][(i << 1) + 2], subX + 2, subScrollY + 2 + i * rowSpacing + (rowSpacing - SkinLoader.lineHeight) / 2);
                if (Settings.numberKeysInMenu) {
                    if (i < 9) {
                        g.drawChar((char)(i + 49), subX + subWidth - 2, subScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                    } else if (i == 9) {
                        g.drawChar('0', subX + subWidth - 2, subScrollY + 2 + i * rowSpacing + (rowSpacing - lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
    }

    /**
     * Dismisses the menu, returning to the previous screen.
     * Makes the saved returnTarget current if it is not already, then clears it.
     */
    public final void dismiss() {
        // Dismissing twice is harmless, because the target is cleared after the first call.
        if (returnTarget != null) {
            if (MidletInfo.displayManager.currentScreen() != returnTarget) {
                MidletInfo.displayManager.show(returnTarget);
            }
            returnTarget = null;
        }
    }

    /** Handles key navigation within the two-level menu.
     * Up/Down navigates items, Left goes to parent, Right/Select enters submenu,
     * number keys jump on devices with a keypad. */
    public final void keyPressed(int key) {
        if (!Settings.numberKeysInMenu) { key = mapKeyToAction(key); }
        if (Settings.softKeysSwapped) {
            // When soft keys are swapped, the two lower keys trade roles before dispatch, so back
            // and select follow the device layout.
            if (key == lowerLeftKey) {
                key = lowerRightKey;
            } else if (key == lowerRightKey) {
                key = lowerLeftKey;
            }
        }
        if (key == keyDown) {
            if (selectedSub == -1) {
                int origin = selectedRow;
                do {
                    selectedRow = (selectedRow + 1) % rowCount;
                } while (!enabled[selectedRow][0] && selectedRow != origin);
            } else {
                int origin = selectedSub;
                int nItems = (items[selectedRow].length - 1) / 2;
                // Step within the open submenu, wrapping from the last item back to the first. The
                // loop stops when it reaches an enabled item or comes back to the item it started
                // from.
                do {
                    selectedSub = (selectedSub + 1) % nItems;
                } while (!enabled[selectedRow][1 + selectedSub] && selectedSub != origin);
            }
            repaint();
        } else if (key == keyUp) {
            if (selectedSub == -1) {
                int origin = selectedRow;
                do {
                    selectedRow = (selectedRow - 1 + rowCount) % rowCount;
                } while (!enabled[selectedRow][0] && selectedRow != origin);
            } else {
                int origin = selectedSub;
                int nItems = (items[selectedRow].length - 1) / 2;
                do {
                    selectedSub = (selectedSub - 1 + nItems) % nItems;
                } while (!enabled[selectedRow][1 + selectedSub] && selectedSub != origin);
            }
            repaint();
        } else if (key == lowerLeftKey || key == keyLeft || key == extraKeyB) {
            // Left or back inside a submenu returns to the primary menu. On the primary menu it
            // dismisses the whole panel.
            if (selectedSub == -1) {
                dismiss();
            } else {
                selectedSub = -1;
                repaint();
            }
        } else if (key == keySelect || key == keyRight || key == lowerRightKey || key == extraKeyA) {
            if (selectedSub == -1) {
                selectedSub = 0;
                // Open the submenu on its first enabled item. Position j of a row maps to
                // enabled[row][j + 1], because slot 0 holds the state of the whole row.
                while (!enabled[selectedRow][1 + selectedSub]) {
                    selectedSub++;
                }
                subCount = (items[selectedRow].length - 1) / 2;
                subWidth = columnWidths[selectedRow + 2];
                subHeight = rowHeights[selectedRow + 2];
                subX = 14;
                // The submenu starts halfway down the selected row. If that would push its bottom
                // within 14 pixels of the screen edge, it is moved up so it ends 14 pixels above
                // the bottom.
                subScrollY = menuScrollY + 2 + selectedRow * rowSpacing + rowSpacing / 2;
                if (subScrollY + subHeight > height - 14) {
                    subScrollY = height - subHeight - 14;
                }
                repaint();
            } else if (handler != null) {
                // Item entries are (ID, icon) pairs after the title, so item n's ID sits at index
                // 1 + 2n. For example, item 2 of row 0 is items[0][5] = 279.
                handler.handleCommand(items[selectedRow][1 + (selectedSub << 1)]);
            }
        } else if ((key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_NUM0) && Settings.numberKeysInMenu) {
            // Keys '1'..'9' become indices 0..8, and '0' becomes index 9. This matches the labels
            // paint draws at the right edge of each row.
            if (key == Canvas.KEY_NUM0) {
                key = 9;
            } else {
                key -= Canvas.KEY_NUM1;
            }
            // A digit past the last shown row is ignored. One past the last item of the open
            // submenu indexes outside enabled, and the catch below ignores that key instead of
            // failing.
            try {
                if (selectedSub < 0) {
                    if (key < rowCount && enabled[key][0]) {
                        selectedRow = key;
                        // Calling keyPressed again with keySelect reuses the select path. On the
                        // primary menu that opens the chosen row's submenu; inside a submenu it
                        // sends the item's command to the handler.
                        keyPressed(keySelect);
                    }
                } else if (enabled[selectedRow][key + 1]) {
                    selectedSub = key;
                    keyPressed(keySelect);
                }
            } catch (ArrayIndexOutOfBoundsException e) { /* digit beyond the shown rows */ }
        }
    }
}
