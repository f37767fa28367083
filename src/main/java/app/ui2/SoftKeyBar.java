package app.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.CursorNavigator;
import app.ui.Localizer;
import app.ui.TextMeasurer;

/**
 * The "soft key bar" on screens.
 * <p>
 * There are two bar parts, "left" and "right". The left part shows the first command. With two commands
 * the right part shows the second one; with more than two commands the right part opens a menu which
 * lists all the commands except the first one.
 * <p>
 * The menu is either placed just above the bar or, when it may overflow, centered on the screen.
 */

public final class SoftKeyBar {

    /**
     * Screen this bar belongs to; it is passed as the source Displayable with every command sent
     * to the listener.
     */
    private Displayable displayable;
    private ValueListener handler;
    /**
     * Commands kept in ascending priority order, with duplicates rejected. Index 0 feeds the left
     * part, and indexes 1 onward feed the right part or the menu.
     */
    private Vector commands;
    private boolean menuOpen;
    /**
     * Index into the menu, where 0 is the command at position 1. It is clamped to 0..size-2 each
     * time the menu opens, because the command list can change while the menu is closed.
     */
    private int menuSelection;
    private String leftLabel;
    private String rightLabel;
    private TextMeasurer metrics;
    private Font font;
    private int width;
    private int height;
    private int barHeight;
    private int barTop;
    private int halfWidth;
    private int labelY;
    private int leftLabelX;
    private int rightLabelX;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int itemHeight;
    /**
     * Positions of the first OK/ITEM command and the first CANCEL/BACK/EXIT command. They are set
     * only when the soft keys are mapped, and -1 means there is no such command.
     */
    private int leftIndex;
    private int rightIndex;
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Records that a mapped key was pressed on this bar. The release then fires the command only
     * if the press was also seen, so a release arriving without its press is ignored.
     */
    private boolean leftDown;
    private boolean rightDown;
    /**
     * Set by the '#' key, so the next key press picks a command by its digit.
     */
    private boolean numberPending;
    private boolean focused;
    /**
     * When false the bar is always shown and always takes the soft keys. When true the bar must
     * first gain focus through a soft key.
     */
    private boolean enabled;
    private boolean hasBackground;
    private boolean hasMenuOverflow;
    private boolean softKeysMapped;
    private boolean numericShortcuts;

    // listener that receives the invoked commands
    private CommandListener listener;

    // background image drawn while the menu is open or the bar has focus
    private Image background;

    /**
     * The uncoupleTitleBar and wrapItems parameters are accepted, but the constructor never reads
     * them.
     */
    public SoftKeyBar (Displayable displayable, ValueListener handler, int width, int height,
                       int fontSize, boolean hasMenuOverflow, boolean softKeysMapped,
                       boolean numericShortcuts, boolean uncoupleTitleBar, boolean wrapItems) {
        this.displayable = displayable;
        this.handler = handler;
        this.width = width;
        this.height = height;
        this.hasMenuOverflow = hasMenuOverflow;
        this.softKeysMapped = softKeysMapped;
        this.numericShortcuts = numericShortcuts;

        enabled = false;
        hasBackground = false;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        metrics = TextMeasurer.forFont(font);
        // The bar is one line of text plus a third of a line as padding. For example, a 15 px font
        // gives 15 + 5 = 20 px.
        barHeight = font.getHeight() + font.getHeight() / 3;
        halfWidth = width / 2;
        barTop = height - barHeight;
        leftLabel = "";
        rightLabel = "";
        leftPressed = false;
        rightPressed = false;
        // Centers the text vertically in the bar. With a 20 px bar and a 15 px font, the label
        // sits 2 px below barTop.
        labelY = barTop + (barHeight - font.getHeight()) / 2;
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;
        // Each label is centered within its own half of the screen. On a 240 px screen, a 40 px
        // right label starts at 120 + 40 = 160.
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
        focused = false;

        // allocate the command list
        commands = new Vector();
        leftIndex = -1;
        rightIndex = -1;
        leftDown = false;
        rightDown = false;

        // options menu if shown, not shown on init
        menuOpen = false;
        menuWidth = halfWidth;
        menuHeight = 0;
        menuX = halfWidth;
        // The menu is empty for now. Its real height and position are computed once more than two
        // commands exist.
        menuY = height - barHeight - menuHeight;
        itemHeight = barHeight;
    }

    public final int getBarHeight() {
        return barHeight;
    }

    public final boolean isMenuOpen() {
        return menuOpen;
    }

    public final void addCommand(Command command) {
        // A command that is already present is ignored, so it cannot show up twice in the menu.
        if (commands.contains(command))
            return;
        boolean inserted = false;
        for (int index = 0; index < commands.size(); index++) {
            // The new command goes in front of the first command with a strictly greater priority.
            // Commands of equal priority therefore keep the order in which they were added.
            if (((Command)commands.elementAt(index)).getPriority() > command.getPriority()) {
                commands.insertElementAt(command, index);
                inserted = true;
                break;
            }
        }
        if (!inserted)
            commands.addElement(command);
        // The soft-key indexes are recomputed from scratch, because inserting a command shifts
        // every index after it.
        leftIndex = -1;
        rightIndex = -1;
        if (softKeysMapped) {
            int count = commands.size();
            for (int index = 0; index < count; index++) {
                Command item = (Command)commands.elementAt(index);
                // The else-if means a single command can fill at most one side. A later OK never
                // overrides the first match.
                if (leftIndex < 0 && (item.getCommandType() == Command.OK
                                      || item.getCommandType() == Command.ITEM)) {
                    leftIndex = index;
                } else if (rightIndex < 0 && (item.getCommandType() == Command.CANCEL
                                              || item.getCommandType() == Command.BACK
                                              || item.getCommandType() == Command.EXIT)) {
                    rightIndex = index;
                }
            }
        }
        // The list can never be empty here, because a command was just added.
        leftLabel = ((Command)commands.elementAt(0)).getLabel();
        if (commands.size() == 2) {
            rightLabel = ((Command)commands.elementAt(1)).getLabel();
        } else if (commands.size() > 2) {

            // with more than two commands, the right part opens a menu for the remaining commands
            rightLabel = Localizer.getString(this, 2);

            if (hasMenuOverflow) {

                // horizontally fit choice width of the menu to the longest label
                menuWidth = 0;
                for (int index = 1; index < commands.size(); index++) {
                    // Each row is the label width plus a padding of a third of the font height on
                    // both sides. For example, an 80 px label with a 15 px font gives 80 + 10 =
                    // 90.
                    int rowWidth = metrics.stringWidth(((Command)commands.elementAt(index)).getLabel()) + 2 * (font.getHeight() / 3);
                    if (rowWidth > menuWidth)
                        menuWidth = rowWidth;
                }
                menuX = (width - menuWidth) / 2;

                // vertically center the menu
                menuHeight = (commands.size() - 1) * itemHeight;
                // The vertical centering ignores the bar, so a tall menu can extend over the bar.
                menuY = (height - menuHeight) / 2;
            } else {

                // place the menu just above the soft key bar
                menuHeight = (commands.size() - 1) * itemHeight;
                // The +1 makes the menu's bottom border overlap the bar's top border by one pixel.
                // In this branch menuX and menuWidth keep their constructor values, which place
                // the menu in the right half.
                menuY = height - barHeight - menuHeight + 1;
            }
        } else {
            rightLabel = "";
        }
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
    }

    public final void removeCommand(Command command) {
        // Removing a command that is not in the list changes nothing, including the labels and
        // indexes.
        if (!commands.contains(command))
            return;
        commands.removeElement(command);
        leftIndex = -1;
        rightIndex = -1;
        if (softKeysMapped) {
            int count = commands.size();
            for (int index = 0; index < count; index++) {
                Command item = (Command)commands.elementAt(index);
                if (leftIndex < 0 && (item.getCommandType() == Command.OK
                                      || item.getCommandType() == Command.ITEM)) {
                    leftIndex = index;
                } else if (rightIndex < 0 && (item.getCommandType() == Command.CANCEL
                                              || item.getCommandType() == Command.BACK
                                              || item.getCommandType() == Command.EXIT)) {
                    rightIndex = index;
                }
            }
        }
        // Unlike addCommand, this method has to handle the list becoming empty, which blanks both
        // labels.
        if (commands.size() > 0) {
            leftLabel = ((Command)commands.elementAt(0)).getLabel();
            if (commands.size() == 2) {
                rightLabel = ((Command)commands.elementAt(1)).getLabel();
            } else if (commands.size() > 2) {

                // with more than two commands, the right part opens a menu for the remaining commands
                rightLabel = Localizer.getString(this, 2);

                if (hasMenuOverflow) {

                    // horizontally fit choice width of the menu to the longest label
                    menuWidth = 0;
                    for (int index = 1; index < commands.size(); index++) {
                        int rowWidth = metrics.stringWidth(((Command)commands.elementAt(index)).getLabel()) + 2 * (font.getHeight() / 3);
                        if (rowWidth > menuWidth)
                            menuWidth = rowWidth;
                    }
                    menuX = (width - menuWidth) / 2;

                    // vertically center the menu
                    menuHeight = (commands.size() - 1) * itemHeight;
                    menuY = (height - menuHeight) / 2;
                } else {

                    // place the menu just above the soft key bar
                    menuHeight = (commands.size() - 1) * itemHeight;
                    menuY = height - barHeight - menuHeight + 1;
                }
            } else {
                rightLabel = "";
            }
        } else {
            leftLabel = "";
            rightLabel = "";
        }
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
    }

    /**
     * The menu geometry and menuOpen are left unchanged.
     */
    public final void clearCommands() {
        commands.removeAllElements();
        leftIndex = -1;
        rightIndex = -1;
        leftLabel = "";
        rightLabel = "";
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
    }

    public final int getCommandCount() {
        return commands.size();
    }

    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the command to the listener with a caller-supplied source, which may be a different
     * Displayable from the bar's own.
     */
    public final void fireCommand(Command command, Displayable displayable) {
        if (listener != null)
            listener.commandAction(command, displayable);
    }

    /**
     * Returns true when the key was consumed by the bar. The checks run in a fixed order: a
     * pending digit, soft-key mapping, the open menu, '#', the mapped keys, and then the focus
     * rules.
     */
    public final boolean handleKeyPress(int keyCode) {

        // directly handle a numeric action
        if (numericShortcuts && numberPending) {
            numberPending = false;
            // The digits '0'..'9' choose commands 0..9 in
            // priority order, which includes the left command.
            int index = keyCode - Canvas.KEY_NUM0;
            if (index >= 0 && index < commands.size() && listener != null) {
                listener.commandAction((Command)commands.elementAt(index), displayable);
            } else {

                // for any other key, forward the key to the screen
                if (handler != null)
                    handler.handleForwardedKey(keyCode);
            }
            // The key after '#' is always consumed here, whether or not it selected a command.
            return true;
        }

        // map the phone soft keys to the soft key buttons
        if (softKeysMapped) {
            // After mapping, the keys '1' and '3' stand in for the left
            // and right soft keys.
            keyCode = CursorNavigator.mapKeyToAction(keyCode);
            if (keyCode == Canvas.KEY_NUM1)
                keyCode = CursorNavigator.lowerLeftKey;
            else if (keyCode == Canvas.KEY_NUM3)
                keyCode = CursorNavigator.lowerRightKey;
        }

        // if the menu is active, we need to catch almost all keys until
        // the menu is closed again by selecting one alternative, or it
        // is canceled
        if (menuOpen) {

            // cancel (hide)
            if (keyCode == CursorNavigator.lowerLeftKey
                || keyCode == CursorNavigator.keyLeft
                || keyCode == CursorNavigator.extraKeyB) {
                menuOpen = false;
                focused = false;

            // execute command
            } else if (keyCode == CursorNavigator.lowerRightKey
                       || keyCode == CursorNavigator.keySelect
                       || keyCode == CursorNavigator.keyRight
                       || keyCode == CursorNavigator.extraKeyA) {
                menuOpen = false;
                focused = false;
                // Commands removed while the menu was open may have taken the selected one.
                if (listener != null && menuSelection + 1 < commands.size())
                    listener.commandAction((Command)commands.elementAt(menuSelection + 1), displayable);

            // move selection: Up and Down
            } else if (keyCode == CursorNavigator.keyUp) {
                // The selection wraps around at both ends of the menu's size-1 entries.
                menuSelection--;
                if (menuSelection < 0)
                    menuSelection = commands.size() - 2;
            } else if (keyCode == CursorNavigator.keyDown) {
                menuSelection++;
                if (menuSelection > commands.size() - 2)
                    menuSelection = 0;
            } else {
                // Keys the menu does not use are passed on, but the menu stays open.
                return false;
            }

            // chew all menu-allowed keys
            return true;
        }

        // initiate number entry on the # key
        if (numericShortcuts && keyCode == Canvas.KEY_POUND) {
            numberPending = true;
            return true;
        }

        // handle the mapped phone soft keys
        if (softKeysMapped) {
            if (keyCode == CursorNavigator.keySelect) {

                // in touch mode, run the command at once
                if (Settings.useTouchMode) {
                    focused = false;
                    if (leftIndex >= 0 && listener != null)
                        listener.commandAction((Command)commands.elementAt(leftIndex), displayable);
                    // The returned value is whether the key was consumed. A bar that is always
                    // shown (enabled false) reports the key as not consumed.
                    return enabled;
                }
                leftDown = true;
                // This only highlights a part when the command is visible there. Index 0 is the
                // left part, and index 1 is the right part only when there are exactly two
                // commands.
                if (leftIndex == 0) {
                    leftPressed = true;
                    focused = enabled;
                } else if (leftIndex == 1 && commands.size() == 2) {
                    rightPressed = true;
                    focused = enabled;
                }
                return true;
            } else if (keyCode == CursorNavigator.extraKeyB) {

                // in touch mode, run the command at once
                if (Settings.useTouchMode) {
                    focused = false;
                    if (rightIndex >= 0 && listener != null)
                        listener.commandAction((Command)commands.elementAt(rightIndex), displayable);
                    return enabled;
                }
                rightDown = true;
                if (rightIndex == 0) {
                    leftPressed = true;
                    focused = enabled;
                } else if (rightIndex == 1 && commands.size() == 2) {
                    rightPressed = true;
                    focused = enabled;
                }
                return true;
            }
        }

        // without focus, only the soft keys give the bar the focus
        if (!focused && enabled) {
            if (keyCode == CursorNavigator.lowerLeftKey
                || keyCode == CursorNavigator.lowerRightKey) {
                focused = true;
                return true;
            }

            // other keys are left to the screen
            return false;
        }

        // check for keys regarding the command bar
        if (keyCode == CursorNavigator.lowerLeftKey) {

            // touch mode: pressing the part is enough for the command to execute
            if (Settings.useTouchMode) {
                focused = false;
                if (commands.size() > 0 && listener != null)
                    listener.commandAction((Command)commands.elementAt(0), displayable);
                // In touch mode the left command runs on the press itself, and no release is
                // needed.
                return enabled;
            }
            leftPressed = true;
        } else if (keyCode == CursorNavigator.lowerRightKey) {

            // touch mode: pressing the part is enough for the command to execute or the menu to open
            if (Settings.useTouchMode) {
                // With more than two commands, the right part opens the menu instead of running a
                // command.
                if (commands.size() > 2) {
                    menuOpen = true;
                    if (menuSelection < 0)
                        menuSelection = 0;
                    else if (menuSelection > commands.size() - 2)
                        menuSelection = commands.size() - 2;
                    return true;
                } else {
                    focused = false;
                    if (commands.size() == 2 && listener != null)
                        listener.commandAction((Command)commands.elementAt(1), displayable);
                    return enabled;
                }
            }
            rightPressed = true;
        } else {

            // cancel
            if (!enabled)
                return false;

            // any other key takes the focus away from the bar
            focused = false;
        }
        return true;
    }

    /**
     * A command runs on key release, and only when the matching press was recorded. This prevents
     * a stray release from firing a command.
     */
    public final boolean handleKeyRelease(int keyCode) {
        // While the menu is open every release is swallowed, including the release of the key that
        // opened it.
        if (menuOpen)

            // ... then let it be absorbed
            return true;

        // consume generated key events for selecting command on the command state bar
        // in case when we provide a mapping for the phone interface soft keys
        if (softKeysMapped) {
            // Uses the same mapping as handleKeyPress, so that presses and releases refer to the
            // same keys.
            keyCode = CursorNavigator.mapKeyToAction(keyCode);
            if (keyCode == Canvas.KEY_NUM1)
                keyCode = CursorNavigator.lowerLeftKey;
            else if (keyCode == Canvas.KEY_NUM3)
                keyCode = CursorNavigator.lowerRightKey;
            if (keyCode == CursorNavigator.keySelect) {
                if (leftDown) {
                    leftDown = false;
                    if (leftIndex == 0) {
                        leftPressed = false;
                        focused = false;
                    } else if (leftIndex == 1 && commands.size() == 2) {
                        rightPressed = false;
                        focused = false;
                    }

                    // execute the command
                    if (leftIndex >= 0 && listener != null)
                        listener.commandAction((Command)commands.elementAt(leftIndex), displayable);
                    return true;
                }
            } else if (keyCode == CursorNavigator.extraKeyB && rightDown) {
                rightDown = false;
                if (rightIndex == 0) {
                    leftPressed = false;
                    focused = false;
                } else if (rightIndex == 1 && commands.size() == 2) {
                    rightPressed = false;
                    focused = false;
                }

                // execute the command
                if (rightIndex >= 0 && listener != null)
                    listener.commandAction((Command)commands.elementAt(rightIndex), displayable);
                return true;
            }
        }

        // commands are executed only when the bar has the focus or is always shown
        if (focused || !enabled) {

            // consume generated key events for selecting command on the command state bar
            if (keyCode == CursorNavigator.lowerLeftKey) {
                if (leftPressed) {
                    leftPressed = false;
                    focused = false;

                    // execute the command
                    if (commands.size() > 0) {
                        if (listener != null)
                            listener.commandAction((Command)commands.elementAt(0), displayable);
                    }
                    return true;
                }
            } else if (keyCode == CursorNavigator.lowerRightKey && rightPressed) {
                rightPressed = false;
                if (commands.size() > 2) {
                    menuOpen = true;
                    if (menuSelection < 0)
                        menuSelection = 0;
                    else if (menuSelection > commands.size() - 2)
                        menuSelection = commands.size() - 2;
                } else {
                    focused = false;
                    if (commands.size() == 2) {
                        if (listener != null)
                            listener.commandAction((Command)commands.elementAt(1), displayable);
                    }
                }
                return true;
            }
        }

        // the key is not ours
        return false;
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        if (hasBackground && (menuOpen || focused))
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // An always-shown bar, or one that has focus, is drawn. A bar that needs focus and lacks
        // it draws nothing.
        if (focused || !enabled) {
            if (leftPressed) {
                SkinLoader.drawHorizontalGradient(g, ThemeLoader.colors[21], ThemeLoader.colors[22], 0, barTop, halfWidth, barHeight, Settings.smoothGradients, Settings.translucentGradients);
                g.setColor(ThemeLoader.colors[20]);
            } else {
                g.setColor(ThemeLoader.colors[19]);
            }
            g.drawString(leftLabel, leftLabelX, labelY, Graphics.TOP | Graphics.LEFT);
            if (rightPressed) {
                // The gradient colors are swapped relative to the left part, so the two highlights
                // mirror each other.
                SkinLoader.drawHorizontalGradient(g, ThemeLoader.colors[22], ThemeLoader.colors[21], halfWidth, barTop, halfWidth, barHeight, Settings.smoothGradients, Settings.translucentGradients);
                g.setColor(ThemeLoader.colors[20]);
            } else {
                g.setColor(ThemeLoader.colors[19]);
            }
            g.drawString(rightLabel, rightLabelX, labelY, Graphics.TOP | Graphics.LEFT);
            g.setColor(ThemeLoader.colors[3]);
            g.drawRect(0, barTop, halfWidth, barHeight - 1);
            // The right rectangle is 1 px narrower so that its right edge stays inside the screen
            // width.
            g.drawRect(halfWidth, barTop, halfWidth - 1, barHeight - 1);
        }
        if (menuOpen) {
            SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[14],
                                            ThemeLoader.colors[15], menuX, menuY, menuWidth, menuHeight,
                                            Settings.smoothGradients, Settings.translucentGradients);
            g.setColor(ThemeLoader.colors[3]);
            g.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);

            // list the commands after the first one, which is shown on the left part
            for (int index = 0; index < commands.size() - 1; index++) {
                String text = ((Command)commands.elementAt(index + 1)).getLabel();
                int x = menuX + (menuWidth - metrics.stringWidth(text)) / 2;
                int y = menuY + index * itemHeight + (itemHeight - font.getHeight()) / 2;
                if (index == menuSelection) {
                    SkinLoader.drawHorizontalGradient(g, ThemeLoader.colors[17],
                                                      ThemeLoader.colors[18], menuX, menuY + index * itemHeight, menuWidth,
                                                      itemHeight, Settings.smoothGradients, Settings.translucentGradients);
                    g.setColor(ThemeLoader.colors[16]);
                    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                    g.setColor(ThemeLoader.colors[3]);
                    g.drawRect(menuX, menuY + index * itemHeight, menuWidth - 1, itemHeight - 1);
                } else {
                    g.setColor(ThemeLoader.colors[12]);
                    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
