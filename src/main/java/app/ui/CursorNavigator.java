/*
 * Turns touch input into the same key events a keypad screen receives, using key codes chosen from
 * a table loaded from /config/keymap.ini. loadKeyMap must run before applyKeyMap. applyKeyMap
 * picks a table row either by index or by matching the device's own direction and fire codes, then
 * fills the static key fields, permuting the directions for a rotated screen. The pointer handlers
 * call keyPressed and keyReleased with those fields: taps in the bottom band act as the lower soft
 * keys, drags emit one direction key per step, and a tap without a drag step acts as select.
 */
package app.ui;

import app.archive.BaseScreen;
import app.archive.DisplayCanvas;
import app.archive.ErrorLog;
import app.archive.KeyValue;
import app.archive.WildcardMatcher;

import javax.microedition.lcdui.Font;

public abstract class CursorNavigator extends BaseScreen {
    /**
     * Added to every pointer coordinate before it is tested, shifting the touch origin for all
     * three pointer handlers.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * A drag must travel this many pixels, one default font height, to emit one horizontal
     * direction key; stepY plays the same part vertically.
     */
    public static int stepX = Font.getDefaultFont().getHeight();
    public static int stepY = Font.getDefaultFont().getHeight();
    /**
     * Height of the band at the bottom of the canvas where taps become the lower soft keys instead
     * of cursor taps.
     */
    public static int bottomMargin = Font.getDefaultFont().getHeight();
    /**
     * Anchor of the current touch; during a drag it moves only by whole steps, so any leftover
     * distance carries over to the next drag event.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Set by a tap outside the bottom band and cleared once a drag emits a key or the band is hit;
     * pointerReleased sends select only while it is set.
     */
    private boolean cursorActive;

    public static int getScreenWidth() {
        return getCanvas().getWidth();
    }

    public static int getScreenHeight() {
        return getCanvas().getHeight();
    }

    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keySelect;
    public static int lowerLeftKey;
    public static int lowerRightKey;
    public static int extraKeyA;
    public static int extraKeyB;
    public static String keyNames[];
    /**
     * Each row holds nine codes in the order up, down, left, right, select, lower left, lower
     * right, extra A, extra B, the order applyKeyMap reads them in.
     */
    private static int keyMap[][];

    /**
     * Each entry's value is split on spaces and its first nine tokens are parsed. A token that is
     * not a number becomes 0, while an entry with fewer than nine tokens throws inside the inner
     * try and adds no row. If the file cannot be opened or read, the error is logged and the
     * tables are built from whatever was collected, possibly nothing.
     */
    public static void loadKeyMap() {
        java.util.Vector names = new java.util.Vector();
        java.util.Vector keys = new java.util.Vector();
        try {
            IniReader rd = IniReader.open("/config/keymap.ini");
            KeyValue kv;
            while ((kv = KeyValue.parse(rd)) != null) {
                try {
                    names.addElement(kv.key);
                    int[] target = new int[9];
                    java.util.Vector vec;
                    vec = WildcardMatcher.split(kv.value, ' ');
                    for (int j = 0; j < 9; j++) {
                        try {
                            target[j] = Integer.parseInt(((String) vec.elementAt(j)).trim());
                        } catch (NumberFormatException ex) {
                            target[j] = 0;
                        }
                    }
                    keys.addElement(target);
                } catch (Exception e) {
                }
            }
            rd.close();
        } catch (Exception e) {
            ErrorLog.logError(96, e);
        }
        // The arrays are created even after a failure, so keyMap.length is usable in applyKeyMap
        // once this method has run.
        keyNames = new String[names.size()];
        names.copyInto(keyNames);
        keyMap = new int[keys.size()][];
        keys.copyInto(keyMap);
    }

    private static int[][] defaultKeyMap = {
        };

    /**
     * A negative index reads the canvas codes for UP, DOWN, LEFT, RIGHT and FIRE and picks the
     * first row whose first five columns equal them. If no row matches, it returns -1, the
     * direction and select fields keep the device codes, and the other fields stay as they were.
     * An index inside the table uses that row directly; an index past the end changes nothing and
     * returns -1.
     */
    public static int applyKeyMap(int keyIndex, int screenTransform) {
        int result = -1;
        if (keyIndex < 0) {
            // find the key map entry matching the device's own key codes
            DisplayCanvas canvas = getCanvas();
            keyUp = canvas.getKeyCode(DisplayCanvas.UP);
            keyDown = canvas.getKeyCode(DisplayCanvas.DOWN);
            keyLeft = canvas.getKeyCode(DisplayCanvas.LEFT);
            keyRight = canvas.getKeyCode(DisplayCanvas.RIGHT);
            keySelect = canvas.getKeyCode(DisplayCanvas.FIRE);
            for (int i = 0; i < keyMap.length; i++) {
                if (keyUp == keyMap[i][0]) {
                    if (keyDown == keyMap[i][1]) {
                        if (keyLeft == keyMap[i][2]) {
                            if (keyRight == keyMap[i][3]) {
                                if (keySelect == keyMap[i][4]) {
                                    // swap the direction keys to match the rotated layout
                                    switch (screenTransform) {
                                        case 1:

                                        case 3:
                                            keyUp = keyMap[i][1];
                                            keyDown = keyMap[i][0];
                                            keyLeft = keyMap[i][3];
                                            keyRight = keyMap[i][2];
                                            break;

                                        case 4:

                                        case 6:
                                            // For 4 and 6, the row's left code becomes up and its
                                            // right code becomes down, while its down code becomes
                                            // left and its up code becomes right.
                                            keyUp = keyMap[i][2];
                                            keyDown = keyMap[i][3];
                                            keyLeft = keyMap[i][1];
                                            keyRight = keyMap[i][0];
                                            break;

                                        case 5:

                                        case 7:
                                            // For 5 and 7, the row's right code becomes up and its
                                            // left code becomes down, while its up code becomes
                                            // left and its down code becomes right.
                                            keyUp = keyMap[i][3];
                                            keyDown = keyMap[i][2];
                                            keyLeft = keyMap[i][0];
                                            keyRight = keyMap[i][1];
                                            break;
                                    }

                                    lowerLeftKey = keyMap[i][5];
                                    lowerRightKey = keyMap[i][6];
                                    extraKeyA = keyMap[i][7];
                                    extraKeyB = keyMap[i][8];
                                    result = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (keyIndex < keyMap.length) {
            // Same permutations as the matching branch, plus a default in table order, because
            // here the direction fields were not preset from the canvas.
            switch (screenTransform) {
                case 1:

                case 3:
                    keyUp = keyMap[keyIndex][1];
                    keyDown = keyMap[keyIndex][0];
                    keyLeft = keyMap[keyIndex][3];
                    keyRight = keyMap[keyIndex][2];
                    break;

                case 4:

                case 6:
                    keyUp = keyMap[keyIndex][2];
                    keyDown = keyMap[keyIndex][3];
                    keyLeft = keyMap[keyIndex][1];
                    keyRight = keyMap[keyIndex][0];
                    break;

                case 5:

                case 7:
                    keyUp = keyMap[keyIndex][3];
                    keyDown = keyMap[keyIndex][2];
                    keyLeft = keyMap[keyIndex][0];
                    keyRight = keyMap[keyIndex][1];
                    break;

                default:
                    keyUp = keyMap[keyIndex][0];
                    keyDown = keyMap[keyIndex][1];
                    keyLeft = keyMap[keyIndex][2];
                    keyRight = keyMap[keyIndex][3];
                    break;
            }

            keySelect = keyMap[keyIndex][4];
            lowerLeftKey = keyMap[keyIndex][5];
            lowerRightKey = keyMap[keyIndex][6];
            extraKeyA = keyMap[keyIndex][7];
            extraKeyB = keyMap[keyIndex][8];
            result = keyIndex;
        }

        return result;
    }

    /**
     * Routing repeats through keyPressed makes a held key act as a stream of separate presses.
     */
    public void keyRepeated(int key) {
        keyPressed(key);
    }
    /**
     * Inside the bottom band, the left half presses lowerLeftKey and the right half lowerRightKey,
     * and no select follows on release. Elsewhere it only records the anchor and arms the select.
     */
    public final void pointerPressed(int x, int y) {
        x += offsetX;
        y += offsetY;
        if (y > getCanvas().getHeight() - bottomMargin)
        {
            if (x < getCanvas().getWidth() / 2) {
                keyPressed(lowerLeftKey);
            } else {
                keyPressed(lowerRightKey);
            }

            cursorActive = false;
            return;
        }

        cursorX = x;
        cursorY = y;
        cursorActive = true;
    }

    /**
     * Only the axis with the larger movement is checked, and each full step emits one key. With
     * stepX 16, a rightward move of 50 presses keyRight three times and leaves the anchor 2 pixels
     * behind the finger. A move of 10 emits nothing and leaves the anchor where it was. Emitting
     * on one axis resets the other axis's anchor to the finger.
     */
    public final void pointerDragged(int x, int y) {
        int cursorX = x + offsetX;
        int cursorY = y + offsetY;

        int movementX = cursorX - this.cursorX;
        int movementY = cursorY - this.cursorY;
        if (Math.abs(movementX) > Math.abs(movementY)) {
            if (movementX >= stepX)
            {
                for (; movementX >= stepX; movementX -= stepX) {
                    keyPressed(keyRight);
                }

                movementY = 0;
                cursorActive = false;
            } else if (movementX <= -stepX)
            {
                // Negated so the loop counts down a positive distance.
                for (movementX = -movementX; movementX >= stepX; movementX -= stepX) {
                    keyPressed(keyLeft);
                }

                // Restoring the sign leaves a negative remainder, so the anchor ends that many
                // pixels to the right of the finger.
                movementX = -movementX;
                movementY = 0;
                cursorActive = false;
            }
        }
        else if (movementY >= stepY)
        {
            for (; movementY >= stepY; movementY -= stepY) {
                keyPressed(keyDown);
            }

            movementX = 0;
            cursorActive = false;
        } else if (movementY <= -stepY)
        {
            for (movementY = -movementY; movementY >= stepY; movementY -= stepY) {
                keyPressed(keyUp);
            }

            movementY = -movementY;
            movementX = 0;
            cursorActive = false;
        }

        // keep the remainder that did not amount to a full step
        this.cursorX = cursorX - movementX;
        this.cursorY = cursorY - movementY;
    }

    /**
     * A release in the bottom band releases the soft key for that half, wherever the press began.
     * Otherwise, a touch that never emitted a drag key becomes a select press followed by a
     * release.
     */
    public final void pointerReleased(int x, int y) {
        x += offsetX;
        y += offsetY;
        if (y > getCanvas().getHeight() - bottomMargin)
        {
            if (x < getCanvas().getWidth() / 2) {
                keyReleased(lowerLeftKey);
            } else {
                keyReleased(lowerRightKey);
            }

            cursorActive = false;
            return;
        }

        if (cursorActive) {
            keyPressed(keySelect);
            keyReleased(keySelect);
        }
    }

    public static boolean isDialKey(int key) {
        // Clears bits 29 and 30 before comparing with the characters '0' to '9', '*' and '#'.
        key &= 0x9fffffff;

        return (key >= '0' && key <= '9') || key == '*' || key == '#';
    }

    /**
     * Maps the keypad digits 2, 4, 5, 6 and 8 to the current up, left, select, right and down
     * codes; any other key is returned unchanged.
     */
    public static int mapKeyToAction(int key) {
        switch (key) {
            case '2':
                return keyUp;
            case '4':
                return keyLeft;
            case '5':
                return keySelect;
            case '6':
                return keyRight;
            case '8':
                return keyDown;

            default:
                break;
        }

        return key;
    }
}
