/*
 * Shows a scrollable file browser on a canvas. It has a roots view (empty current path), the
 * fav:/, null:/ and buf:/ pseudo folders, and real folder listings, all held as FileEntry rows in
 * entries with the cursor index in selected. navigate rebuilds entries for MidletInfo.currentPath,
 * and moveCursor then fixes the scroll window, copies the selected name into
 * MidletInfo.selectedPath and restarts name scrolling. paint redraws header, footer, rows and
 * scroll bar into an off-screen image while dirty is true, then copies that image to the screen. A
 * thread started in onShow runs run(), which slides an overlong selected name and steps
 * BouncingLines, and onHide stops it; key codes become command codes through KeyMap and go to
 * MidletInfo.menuPanel.handler.
 */
package app.ui2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.archive.ErrorLog;
import app.archive.ModuleRegistry;
import app.archive.Owner;
import app.archive.PathVisitor;
import app.archive.WildcardMatcher;
import app.util.image.ImageUtil;
import app.fileio.FileRegistry;
import app.ui.ColorUtil;
import app.ui.CursorNavigator;
import app.ui.Localizer;
import app.ui.TextMeasurer;

/**
 * The key fields keySelect, keyUp, keyDown, keyLeft, keyRight, lowerLeftKey and lowerRightKey, and
 * isDialKey, are not declared here, so they are inherited from CursorNavigator.
 */
public final class FileSelectCanvas extends CursorNavigator implements Runnable, CommandListener {
    private String title;
    /**
     * In every view except the roots view, index 0 holds the ".." row, which is why most range
     * checks and sorts start at index 1.
     */
    private Vector entries;
    /**
     * navigate hides a listed name only when it matches this pattern and FileUtil.isTemp also
     * reports its full path.
     */
    private WildcardMatcher tmpFilter;
    /**
     * Index of the entry drawn in the top row; moveCursor keeps it between 0 and entries.size() -
     * visibleRows.
     */
    private int firstVisible;
    private int selected;
    /**
     * Whole rows that fit in listHeight, recomputed by setFullScreen; paint draws one more so a
     * partial last row is filled.
     */
    private int visibleRows;
    private int width;
    /**
     * Screen height minus header and footer; both are 0 in full-screen mode.
     */
    private int listHeight;
    private int height;
    private int rowHeight;
    private int headerHeight;
    private int footerHeight;
    /**
     * softKeyWidth and indicatorWidth are recomputed on each dirty paint, from the clock text
     * width or the icon width.
     */
    private int softKeyWidth;
    private int indicatorWidth;
    private boolean fullScreen;
    private Font plainFont;
    private Font boldFont;
    private Font italicFont;
    private Font boldItalicFont;
    private Font defaultFont;
    private TextMeasurer measurer;
    private int fontHeight;
    /**
     * These three flags are set in keyPressed, cleared in keyReleased or navigate, and make paint
     * highlight the matching footer area.
     */
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean firePressed = false;
    private int markCount = 0;
    /**
     * Repeat events seen for the current dial key; the third repeat turns the press into a long
     * press.
     */
    private int keyRepeatCount = 0;
    /**
     * False after onShow until keyPressed runs, so a release whose press happened before this
     * screen appeared is dropped.
     */
    private boolean keyActive = false;
    /**
     * Flipped by toggleShift; keyReleased ORs 0x20000000 into the next released key code and then
     * clears it.
     */
    private boolean shiftPending = false;
    /**
     * Loop condition for run(); onShow sets it and onHide clears it.
     */
    private boolean repainting;
    private List menuList;
    /**
     * Footer icon for the select key, chosen by loadIcon from MenuPanel.items.
     */
    private int iconIndex;
    /**
     * Name-scroll state read by run() and paint: pixel width of the selected name, its current x,
     * direction (-1 left, +1 right, 0 none) and the ticks left to wait at each end.
     */
    private int selectedTextWidth;
    private int textX;
    private int scrollDir;
    private int pauseTicks;
    private int pauseDuration;
    private Thread repaintThread;
    private BouncingLines bouncingLines;
    /**
     * navigate calls notifyAll on this after a rebuild; processSelection waits on it to know the
     * list was reloaded.
     */
    private Object lock = new Object();
    /**
     * Off-screen image the size of the screen; paint draws here and then copies it out in one
     * call.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * False only while navigate rebuilds entries; paint then shows the last frame unchanged.
     */
    private boolean dirty;
    /**
     * Commands of the module menu. commandAction compares by identity against these fields, and
     * backCommand has no branch there, so it only returns to this canvas.
     */
    private Command selectCommand = new Command(Localizer.getString(this, 27), Command.ITEM, 1);
    private Command alwaysCommand = new Command(Localizer.getString(this, 326), Command.OK, 2);
    private Command resetCommand = new Command(Localizer.getString(this, 327), Command.OK, 3);
    private Command backCommand = new Command(Localizer.getString(this, 41), Command.BACK, 4);
    /**
     * Current path saved by enterSelected before it changes anything.
     */
    public String previousPath;

    public final void showBuffer() {
        MidletInfo.returnPath = MidletInfo.currentPath;
        // The name is read from entries at selected, so entries must not be empty here. goUp from
        // buf:/ uses returnPath and returnName to put the cursor back on this entry.
        MidletInfo.returnName = ((FileEntry) entries.elementAt(selected)).getFileName();
        MidletInfo.currentPath = "buf:/";
        // Control goes on to the wait screen with currentPath already set to buf:/.
        WaitCanvas.showScreen(this);
    }

    public FileSelectCanvas() {
        // Width and height must be known before the buffer image is created, and rowHeight before
        // setFullScreen divides by it.
        setFullScreenEnabled(true);
        // Chooses the small or medium font size; all four styles share it so row heights
        // match.
        int fontSize = Settings.largerListFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
        italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSize);
        boldItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
        defaultFont = Font.getDefaultFont();
        measurer = TextMeasurer.forFont(defaultFont);
        fontHeight = defaultFont.getHeight();
        title = "";
        entries = new Vector();
        // Second argument passed as given; the pattern covers names beginning with ~ and ending in
        // .tmp.
        tmpFilter = new WildcardMatcher("~*.tmp", true);
        fullScreen = false;
        dirty = true;
        setFullScreenEnabled(true);
        width = getScreenWidth();
        // listHeight starts as the full height and is narrowed by setFullScreen below.
        listHeight = height = getScreenHeight();
        // A row is at least as tall as a skin icon line and as the list font, so icons and text
        // both fit.
        rowHeight = Math.max(SkinLoader.lineHeight, plainFont.getHeight());
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        // Starts in normal mode. entries is still empty here, so setFullScreen only computes the
        // heights and visibleRows and does not move the cursor.
        setFullScreen(fullScreen);
        // The animation area is the screen inset by 1 pixel on every side.
        bouncingLines = new BouncingLines(1, 1, width - 2, height - 2);
        menuList = new List(Localizer.getString(null, 279), List.IMPLICIT);
        refreshList();
        menuList.addCommand(selectCommand);
        // Making selectCommand the select command replaces the default List.SELECT_COMMAND, which
        // is then removed from the list.
        menuList.setSelectCommand(selectCommand);
        menuList.removeCommand(List.SELECT_COMMAND);
        menuList.addCommand(alwaysCommand);
        menuList.addCommand(resetCommand);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        // Runs last because it needs the key mapping for keySelect.
        loadIcon();
    }

    /**
     * One row per module in the order ModuleRegistry.getModuleNames gives. commandAction turns a
     * row index back into a name with getModuleNameAt, so rows and names line up only as of the
     * last call.
     */
    public final void refreshList() {
        menuList.deleteAll();
        Enumeration enumeration = ModuleRegistry.getModuleNames();

        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            menuList.append(ModuleRegistry.getDescription(name), ModuleRegistry.getImage(name));
        }
    }

    public final Enumeration getEntries() {
        return entries.elements();
    }

    public final FileEntry getEntry(int index) {
        return (FileEntry) entries.elementAt(index);
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final int getMarkCount() {
        return markCount;
    }

    /**
     * Rebuilds entries for MidletInfo.currentPath and places the cursor on the row whose display
     * path equals selectName, or on the first row after "..". A folder that cannot be listed makes
     * it walk up toward the root, and if nothing is readable it shows the roots view. markCount
     * becomes -1, so any marking ends.
     */
    public final void navigate(String selectName) {
        // dirty stays false while entries is being rebuilt, so paint keeps showing the old
        // buffer instead of drawing a half-built list. It is set back to true at the end.
        dirty = false;
        markCount = -1;

        if (MidletInfo.currentPath.length() != 0) {
            if (MidletInfo.currentPath.equals("fav:/")) {
                Enumeration paths = Settings.getPaths();
                title = Localizer.getString(this, 1);
                entries.removeAllElements();
                firstVisible = 0;
                // If the list ends up holding only "..", moveCursor clamps this 1 down to 0.
                selected = 1;
                entries.addElement(new FileEntry("..", SkinLoader.getIcon(5)));

                while (paths.hasMoreElements()) {
                    entries.addElement(new FileEntry((String) paths.nextElement(), Settings.fullPathsInFavorites));
                }

                // The sort range starts at 1, so ".." stays at the top whatever the sort mode and
                // direction.
                if (Settings.sortMode > 0) {
                    FileEntry.sort(entries, Settings.sortMode, Settings.sortIgnoreCase, !Settings.sortDescending, 1, entries.size() - 1);
                }

                // The first row with an equal display path wins; with no match the cursor stays on
                // row 1.
                if (selectName != null && selectName.length() > 0) {
                    for (int i = 1; i < entries.size(); ++i) {
                        if (((FileEntry) entries.elementAt(i)).getDisplayPath().equals(selectName)) {
                            selected = i;
                            break;
                        }
                    }
                }
            } else if (MidletInfo.currentPath.equals("null:/")) {
                title = Localizer.getString(this, 324);
                entries.removeAllElements();
                firstVisible = 0;
                selected = 1;
                entries.addElement(new FileEntry("..", SkinLoader.getIcon(5)));
            } else if (MidletInfo.currentPath.equals("buf:/")) {
                Enumeration keys = Counter.keys();
                title = Localizer.getString(this, 81);
                entries.removeAllElements();
                firstVisible = 0;
                selected = 1;
                entries.addElement(new FileEntry("..", SkinLoader.getIcon(5)));

                while (keys.hasMoreElements()) {
                    entries.addElement(new FileEntry((String) keys.nextElement(), Settings.fullPathsInClipboard));
                }
            } else {
                boolean listed = false;

                // Walk up the path until a readable folder is found.
                while (true) {
                    // A null result is treated as an unreadable folder and causes the step up
                    // below.
                    Enumeration names = FileUtil.list(MidletInfo.currentPath, Settings.showHidden);
                    if (names != null) {
                        String path = MidletInfo.currentPath;
                        // Room for the title is the width minus the title icon, a 6 pixel margin
                        // and the clock text. Example: width 240, icon 16, clock 40 gives 178
                        // pixels.
                        int maxWidth = width - SkinLoader.iconScaledWidth - 6 - measurer.stringWidth(ColorUtil.clockText());
                        if (measurer.stringWidth(path) <= maxWidth) {
                            title = path;
                        } else {
                            // Cut the path from the left until it fits behind "..".
                            int cut = 0;
                            do {
                                cut++;
                            } while (measurer.stringWidth(".." + path.substring(cut)) > maxWidth);
                            // trim removes a space left at the cut so it does not follow "..".
                            title = ".." + path.substring(cut).trim();
                        }
                        entries.removeAllElements();
                        entries.addElement(new FileEntry("..", SkinLoader.getIcon(5)));

                        while (names.hasMoreElements()) {
                            String name = (String) names.nextElement();
                            // A name is dropped only when both tests hold; a name like ~a.tmp that
                            // isTemp rejects is still listed.
                            if (!tmpFilter.matches(name) || !app.fileio.FileUtil.isTemp(MidletInfo.currentPath + name)) {
                                entries.addElement(new FileEntry(MidletInfo.currentPath, name, false));
                            }
                        }

                        if (Settings.sortMode > 0) {
                            FileEntry.sort(entries, Settings.sortMode, Settings.sortIgnoreCase, !Settings.sortDescending, 1, entries.size() - 1);
                        }

                        // Set after the sort, so the cursor refers to sorted positions.
                        firstVisible = 0;
                        selected = 1;
                        if (selectName != null && selectName.length() > 0) {
                            for (int i = 1; i < entries.size(); ++i) {
                                if (((FileEntry) entries.elementAt(i)).getDisplayPath().equals(selectName)) {
                                    selected = i;
                                    break;
                                }
                            }
                        }

                        listed = true;
                        break;
                    }

                    // Removes the trailing slash, then cuts back to the previous slash. Example:
                    // "e:/a/b/" becomes "e:/a/b", is cut to "e:/a", and the slash added below
                    // makes "e:/a/". From "e:/" the result is "e:" with no slash, so the path
                    // becomes "" and the loop ends.
                    int slash = (MidletInfo.currentPath = MidletInfo.currentPath.substring(0, MidletInfo.currentPath.length() - 1)).lastIndexOf('/');
                    if (slash >= 0) {
                        MidletInfo.currentPath = MidletInfo.currentPath.substring(0, slash);
                    } else {
                        MidletInfo.currentPath = "";
                    }

                    if (MidletInfo.currentPath.length() <= 0) {
                        break;
                    }

                    MidletInfo.currentPath += '/';
                }

                // currentPath is "" at this point, so the roots view matches the state.
                if (!listed) {
                    showRoots(selectName);
                }
            }
        } else {
            showRoots(selectName);
        }

        // Clearing the pressed flags means a soft key or select release that arrives after the
        // rebuild triggers nothing.
        dirty = true;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        // Clamps selected to the new list and publishes the selected name in
        // MidletInfo.selectedPath.
        moveCursor(selected);
        // Wakes a processSelection call that is waiting for this reload.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Index 0 (".." or the first root) is never removed. Example: 5 rows with the cursor on 4;
     * removing 4 leaves 4 rows and moveCursor clamps the cursor to 3.
     */
    public final void removeEntry(int index) {
        if (index > 0 && index < entries.size()) {
            entries.removeElementAt(index);
            moveCursor(selected);
        }
    }

    /**
     * Lists FileUtil.listRoots plus one pseudo entry: the null view label when Counter holds
     * anything, otherwise the favorites label. The cursor starts at 0 and moves to a root equal to
     * selectName, or to the pseudo entry when selectName is its path or its label. If listRoots
     * returns null, only the pseudo entry is shown.
     */
    private void showRoots(String selectName) {
        title = Localizer.getString(this, 0);
        entries.removeAllElements();
        firstVisible = 0;
        selected = 0;
        Enumeration enumeration = FileUtil.listRoots();
        String path;
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                path = (String) enumeration.nextElement();
                entries.addElement(new FileEntry(path, SkinLoader.getIcon(3)));
                if (path.equals(selectName)) {
                    selected = entries.size() - 1;
                }
            }
        }

        if (Counter.size() > 0) {
            entries.addElement(new FileEntry(Localizer.getString(this, 324), SkinLoader.getIcon(4)));
            if ("null:/".equals(selectName) || Localizer.getString(this, 324).equals(selectName)) {
                selected = entries.size() - 1;
            }
        } else {
            entries.addElement(new FileEntry(Localizer.getString(this, 1), SkinLoader.getIcon(4)));
            if ("fav:/".equals(selectName) || Localizer.getString(this, 1).equals(selectName)) {
                selected = entries.size() - 1;
            }
        }
    }

    /**
     * Skips the ".." row and the roots view, where index 0 is a real root but other rows are roots
     * or the pseudo entry.
     */
    public final void loadEntryInfo(int index) {
        if (index > 0 && index < entries.size() && MidletInfo.currentPath.length() != 0) {
            ((FileEntry) entries.elementAt(index)).loadInfo();
        }
    }

    /**
     * Swaps in a fresh FileEntry at index for the new name. The favorites and buffer views keep
     * their full-path display setting; folder views pass false.
     */
    public final void replaceEntry(String name, int index) {
        if (index > 0 && index < entries.size() && MidletInfo.currentPath.length() != 0) {
            boolean entryFlag = false;
            if ("fav:/".equals(MidletInfo.currentPath)) {
                entryFlag = Settings.fullPathsInFavorites;
            } else if ("buf:/".equals(MidletInfo.currentPath)) {
                entryFlag = Settings.fullPathsInClipboard;
            }

            entries.setElementAt(new FileEntry(MidletInfo.currentPath, name, entryFlag), index);
            // The selected name is read again, so the next command acts on the new name.
            moveCursor(selected);
        }
    }

    /**
     * Leaves marking on with a count of 0; callers set -1 when marking should end.
     */
    private void clearMarks() {
        Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements()) {
            ((FileEntry) enumeration.nextElement()).setSelected(false);
        }

        markCount = 0;
    }

    /**
     * Flips the mark on the cursor row, never on row 0, and moves the cursor down one row after a
     * change. Example: marking off, cursor on row 3: clearMarks gives 0, marking gives 1, cursor
     * goes to 4. If the count falls back to 0, marking switches off and the cursor stays.
     */
    public final void toggleMark() {
        if (MidletInfo.currentPath.length() > 0) {
            // markCount counts the marked entries, and -1 means marking is off. Entering marking
            // starts from a clean set with the count at 0.
            if (markCount < 0) {
                clearMarks();
            }

            if (selected > 0) {
                FileEntry fileEntry;
                if ((fileEntry = (FileEntry) entries.elementAt(selected)).isSelected()) {
                    fileEntry.setSelected(false);
                    --markCount;
                } else {
                    fileEntry.setSelected(true);
                    ++markCount;
                }
            }

            if (markCount == 0) {
                markCount = -1;
            } else {
                // moveCursor clamps, so on the last row the cursor stays put.
                moveCursor(selected + 1);
            }

            repaint();
        }
    }

    /**
     * Only outside the roots view.
     */
    public final void markAll() {
        if (MidletInfo.currentPath.length() > 0) {
            if (markCount < 0) {
                clearMarks();
            }

            Enumeration enumeration = entries.elements();

            // Every row is flagged, index 0 included.
            while (enumeration.hasMoreElements()) {
                ((FileEntry) enumeration.nextElement()).setSelected(true);
            }

            // The count is size minus one, so the ".." row is not counted.
            markCount = entries.size() - 1;
            repaint();
        }
    }

    /**
     * Does nothing when marking is already off.
     */
    public final void unmarkAll() {
        if (markCount >= 0) {
            Enumeration enumeration = entries.elements();

            while (enumeration.hasMoreElements()) {
                ((FileEntry) enumeration.nextElement()).setSelected(false);
            }

            markCount = -1;
            repaint();
        }
    }

    /**
     * Works out the parent path and the name to reselect there, then passes that name to
     * WaitCanvas.showMessage. fav:/ goes to the roots view with "fav:/" as the name, which
     * showRoots recognises. buf:/ returns to the path and name saved by showBuffer. Other paths
     * drop their last component.
     */
    public final void goUp() {
        if (MidletInfo.currentPath.length() == 0) {
            // At the roots view, going up exits the midlet, but only when backAtDrivesExits is set.
            if (Settings.backAtDrivesExits) {
                MidletInfo.destroyApp();
            }
            return;
        }

        String selectName;
        if (MidletInfo.currentPath.equals("fav:/")) {
            selectName = "fav:/";
            MidletInfo.currentPath = "";
        } else if (MidletInfo.currentPath.equals("buf:/")) {
            selectName = MidletInfo.returnName;
            MidletInfo.currentPath = MidletInfo.returnPath;
        } else {
            String parent;
            int nameStart;
            // Example: "e:/a/b/" gives parent "e:/a/b", nameStart 5, name "b/" and new path
            // "e:/a/". For "e:/" or "null:/" no slash is left in the parent, so the else branch
            // selects the whole path at the roots view.
            if ((nameStart = (parent = MidletInfo.currentPath.substring(0, MidletInfo.currentPath.length() - 1)).lastIndexOf('/') + 1) > 0) {
                int extStart;
                // Containers whose extension has module type 1 are browsed as "name.ext/". The
                // trailing slash is dropped so the name matches the file entry in the parent list.
                if ((extStart = (selectName = MidletInfo.currentPath.substring(nameStart)).lastIndexOf('.') + 1) > 0
                        && ModuleRegistry.getModuleType(selectName.substring(extStart, selectName.length() - 1)) == 1) {
                    selectName = selectName.substring(0, selectName.length() - 1);
                }

                MidletInfo.currentPath = MidletInfo.currentPath.substring(0, nameStart);
            } else {
                selectName = MidletInfo.currentPath;
                MidletInfo.currentPath = "";
            }
        }

        WaitCanvas.showMessage(this, selectName);
    }

    /**
     * Opens the cursor row. ".." goes up. A name ending in '/' or a container is entered by
     * setting currentPath and showing the wait screen. Any other file is wrapped in an Owner and
     * passed to openEntry for the current fileList slot.
     */
    public final void enterSelected() {
        previousPath = MidletInfo.currentPath;
        // This relies on selectedPath having been set by moveCursor for the cursor row.
        if (MidletInfo.selectedPath.equals("..")) {
            goUp();
            return;
        }

        FileEntry entry;
        MidletInfo.currentPath = (entry = (FileEntry) entries.elementAt(selected)).getFolderPath();
        MidletInfo.selectedPath = entry.getFileName();
        // An empty folder path means the roots view, where the row is a root or one of the two
        // pseudo labels.
        if (MidletInfo.currentPath.length() == 0) {
            if (MidletInfo.selectedPath.equals(Localizer.getString(this, 1))) {
                MidletInfo.selectedPath = "fav:/";
            } else if (MidletInfo.selectedPath.equals(Localizer.getString(this, 324))) {
                MidletInfo.selectedPath = "null:/";
            } else {
                int slash;
                // Keeps the root up to and including its last slash, or adds one. Example: "e:/"
                // stays "e:/", and "e:" becomes "e:/".
                if ((slash = MidletInfo.selectedPath.lastIndexOf('/') + 1) > 0) {
                    MidletInfo.selectedPath = MidletInfo.selectedPath.substring(0, slash);
                } else {
                    MidletInfo.selectedPath += '/';
                }
            }
        }

        // Folders and pseudo paths end in '/'. With currentPath "" this gives "fav:/", "null:/" or
        // the root itself.
        if (MidletInfo.selectedPath.charAt(MidletInfo.selectedPath.length() - 1) == '/') {
            MidletInfo.currentPath = MidletInfo.currentPath + MidletInfo.selectedPath;
            WaitCanvas.showScreen(this);
            return;
        }

        // A file whose extension has module type 1 is a container and is entered like a folder.
        if (ModuleRegistry.getModuleType(MidletInfo.selectedPath.substring(MidletInfo.selectedPath.lastIndexOf('.') + 1)) == 1) {
            MidletInfo.currentPath = MidletInfo.currentPath + MidletInfo.selectedPath + "/";
            WaitCanvas.showScreen(this);
            return;
        }

        String path = MidletInfo.currentPath + MidletInfo.selectedPath;
        Owner owner;
        (owner = new Owner(FileUtil.listByExtension(path, null, Settings.showHidden))).setPath(path);
        owner.open();
        openEntry(owner, null, MidletInfo.fileList.getCurrent());
    }

    /**
     * alias, when given, overrides the extension for the module lookup. mode is a fileList slot;
     * only for the current slot is the cursor moved onto the opened file. Type 2 modules get the
     * path; otherwise the text editor opens it when allowed and present; otherwise the module menu
     * appears.
     */
    private void openEntry(Owner owner, String alias, int mode) {
        String path = owner.getPath();
        String ext = path.substring(path.lastIndexOf('.') + 1);
        if (mode == MidletInfo.fileList.getCurrent()) {
            // The first row whose full path equals the owner's path gets the cursor.
            for (int i = 0; i < entries.size(); ++i) {
                if (((FileEntry) entries.elementAt(i)).getFullPath().equals(path)) {
                    moveCursor(i);
                    break;
                }
            }
        }

        // Module type 2 means a module that handles the path directly. Its failures are logged, not
        // thrown, and the slot is then named after the module.
        if (ModuleRegistry.getModuleType(alias != null ? alias : ext) == 2) {
            if (alias == null) {
                alias = ModuleRegistry.getAlias(ext);
            }

            try {
                ((PathVisitor) ModuleRegistry.createModule(alias)).visit(path);
            } catch (Exception e) {
                ErrorLog.logError(122, e);
            }

            // The slot label is set even after a logged failure.
            MidletInfo.fileList.setLabel(mode, ModuleRegistry.getDescription(alias));
            return;
        }

        // TextEditor is referenced only after isClassAvailable has reported the class.
        if (Settings.openUnknownAsText && ColorUtil.isClassAvailable("modules.text.TextEditor")) {
            modules.text.TextEditor.getInstance().openFile(path);
            return;
        }

        // The user picks a module there and commandAction continues.
        showMenu();
    }

    /**
     * Handles only the module menu. The canvas is shown again first, so whatever opens next starts
     * from this screen.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (disp == menuList) {
            MidletInfo.displayManager.show(this);
            if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {
                String name = ModuleRegistry.getModuleNameAt(menuList.getSelectedIndex());
                // Modules not of type 2 go through processSelection for one opening only. Type 2
                // modules are handed the current path directly, with the chosen name as alias.
                if (ModuleRegistry.getModuleType(name) != 2) {
                    processSelection(name, false);
                } else {
                    openEntry(new Owner(MidletInfo.currentPath + MidletInfo.selectedPath), name, MidletInfo.fileList.getCurrent());
                }
            } else if (cmd == alwaysCommand) {
                // Always: stores the chosen module permanently for this file type.
                processSelection(ModuleRegistry.getModuleNameAt(menuList.getSelectedIndex()), true);
            } else if (cmd == resetCommand) {
                // Reset: clears the stored choice permanently and opens nothing.
                processSelection((String) null, true);
            }
        }
    }

    /**
     * Binds moduleName to the selected file's extension, or to its full path when the name has no
     * dot. Example: "readme.txt" uses "txt", and "Makefile" uses currentPath + "Makefile". With
     * permanent false the old binding is restored after the list reloads, so the choice lasts for
     * one opening.
     */
    private void processSelection(String moduleName, boolean permanent) {
        int extStart;
        String key;
        if ((extStart = MidletInfo.selectedPath.lastIndexOf('.') + 1) > 0) {
            key = MidletInfo.selectedPath.substring(extStart);
        } else {
            key = MidletInfo.currentPath + MidletInfo.selectedPath;
        }

        // The binding that was replaced is kept for the restore below.
        String previousAlias = ModuleRegistry.setAlias(key, moduleName, permanent);
        if (permanent) {
            // Cached entry info is dropped so rows reload it under the new binding.
            Enumeration enumeration = entries.elements();

            while (enumeration.hasMoreElements()) {
                ((FileEntry) enumeration.nextElement()).invalidateInfo();
            }
        }

        try {
            // The file is released before it is opened again with the new module.
            FileRegistry.release(MidletInfo.currentPath + MidletInfo.selectedPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null module (the reset command) only clears the alias; nothing is reopened.
        if (moduleName != null) {
            // enterSelected runs while holding lock. lock.wait releases it, so navigate on another
            // thread can enter its synchronized block and call notifyAll.
            synchronized (lock) {
                enterSelected();
                if (!permanent) {
                    // Wait until the list has been reloaded, then restore the previous alias.
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }

                    ModuleRegistry.setAlias(key, previousAlias, permanent);
                }
            }
        }
    }

    public final void showMenu() {
        MidletInfo.displayManager.show(menuList);
    }

    /**
     * Maps the current state to a MenuPanel mode: 0 roots, 4 favorites, 7 null view, 6 buffer, 5
     * inside a path FileRegistry reports open, 3 on "..", 2 on a directory, 1 on a file. Pseudo
     * views are tested first, and the open check comes before any test of the selection. Only
     * MidletInfo state is read.
     */
    public static void reportState(MenuPanel menu) {
        int mode;
        if (MidletInfo.currentPath.length() > 0) {
            if (MidletInfo.currentPath.equals("fav:/")) {
                mode = 4;
            } else if (MidletInfo.currentPath.equals("null:/")) {
                mode = 7;
            } else if (MidletInfo.currentPath.equals("buf:/")) {
                mode = 6;
            } else if (FileRegistry.isOpen(MidletInfo.currentPath)) {
                mode = 5;
            } else if ("..".equals(MidletInfo.selectedPath)) {
                mode = 3;
            } else if (FileUtil.isDirectory(MidletInfo.currentPath + MidletInfo.selectedPath)) {
                mode = 2;
            } else {
                mode = 1;
            }
        } else {
            mode = 0;
        }

        menu.setMode(mode);
    }

    /**
     * Sets the cursor, clamped only at the top end, and centres it in the window. Example: 30
     * rows, 10 visible, index 28 gives first 23; 23 + 10 passes the end, so first becomes 20.
     * Index 3 gives -2, which is clamped to 0. Also sets selectedPath and resets name scrolling.
     */
    private void moveCursor(int index) {
        selected = index;
        if (selected >= entries.size()) {
            selected = entries.size() - 1;
        }

        firstVisible = selected - visibleRows / 2;
        if (firstVisible + visibleRows >= entries.size()) {
            firstVisible = entries.size() - visibleRows;
        }

        if (firstVisible < 0) {
            firstVisible = 0;
        }

        // The width is measured with the same font choice paint makes for this entry.
        // Otherwise the bounce limits in run() would not match the drawn text.
        FileEntry entry;
        MidletInfo.selectedPath = (entry = (FileEntry) entries.elementAt(selected)).getFileName();
        if (entry.isHidden()) {
            if (entry.isReadOnly()) {
                selectedTextWidth = boldItalicFont.stringWidth(entry.getDisplayPath());
            } else {
                selectedTextWidth = boldFont.stringWidth(entry.getDisplayPath());
            }
        } else if (entry.isReadOnly()) {
            selectedTextWidth = italicFont.stringWidth(entry.getDisplayPath());
        } else {
            selectedTextWidth = plainFont.stringWidth(entry.getDisplayPath());
        }

        // Text starts 2 pixels right of the icon. It scrolls left only when the name is wider than
        // the text area. Example: width 240 and icon 16 leave 219 pixels.
        textX = SkinLoader.iconScaledWidth + 2;
        // Each new cursor position waits a full pause before its name starts to move.
        pauseTicks = pauseDuration;
        if (selectedTextWidth > width - SkinLoader.iconScaledWidth - 5) {
            scrollDir = -1;
        } else {
            scrollDir = 0;
        }

        repaint();
    }

    public final void toggleFullScreen() {
        setFullScreen(!fullScreen);
    }

    /**
     * In normal mode the header and footer share one height, enough for a skin icon or the default
     * font plus 2 pixels. Example: height 320, header 18, footer 18 leave 284 pixels, and rows of
     * 20 give 14 visible rows.
     */
    private void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (this.fullScreen) {
            footerHeight = 0;
            headerHeight = 0;
        } else {
            headerHeight = Math.max(SkinLoader.lineHeight + 2, fontHeight + 2);
            footerHeight = headerHeight;
        }

        listHeight = height - headerHeight - footerHeight;
        visibleRows = listHeight / rowHeight;
        // moveCursor reads entries.elementAt(selected), so it is skipped while the list is empty,
        // as during construction.
        if (entries.size() > 0) {
            moveCursor(selected);
        }
    }

    /**
     * Looks up the command code bound to the select key and takes its icon from MenuPanel.items,
     * whose rows hold code and icon pairs starting at index 1. The first match wins; icon 24 is
     * used when none matches.
     */
    private void loadIcon() {
        iconIndex = 24;
        int code = KeyMap.getCodeById(keySelect);
        boolean searching = true;

        for (int i = 0; i < MenuPanel.items.length && searching; ++i) {
            for (int j = 1; j < MenuPanel.items[i].length && searching; j += 2) {
                if (MenuPanel.items[i][j] == code) {
                    iconIndex = MenuPanel.items[i][j + 1];
                    searching = false;
                }
            }
        }
    }

    /**
     * Redraws everything into the buffer only while dirty; during a navigate rebuild the last
     * frame is copied unchanged.
     */
    public final void paint(Graphics g) {
        if (dirty) {
            bufferGraphics.setFont(defaultFont);
            bufferGraphics.setClip(0, 0, width, height);
            SkinLoader.drawVerticalGradient(bufferGraphics, ThemeLoader.colors[7], ThemeLoader.colors[8], 0, 0, width, height, Settings.smoothGradients, Settings.translucentGradients);
            boolean inBuffer = "buf:/".equals(MidletInfo.currentPath);
            if (!fullScreen) {
                bufferGraphics.setColor(ThemeLoader.colors[4]);
                bufferGraphics.drawLine(0, headerHeight - 1, width, headerHeight - 1);
                bufferGraphics.drawLine(0, height - footerHeight, width, height - footerHeight);
                // A title ending in ":/" means a root folder. The roots, favorites and buffer
                // titles are recognised by their localised strings; anything else is an ordinary
                // folder.
                int titleIcon = 1;
                if (title.endsWith(":/")) {
                    titleIcon = 3;
                } else if (title.equals(Localizer.getString(this, 0))) {
                    titleIcon = 7;
                } else if (title.equals(Localizer.getString(this, 1))) {
                    titleIcon = 4;
                } else if (title.equals(Localizer.getString(this, 81))) {
                    titleIcon = 6;
                }

                SkinLoader.drawIcon(bufferGraphics, titleIcon, 1, (headerHeight - SkinLoader.lineHeight) / 2);
                bufferGraphics.setColor(ThemeLoader.colors[0]);
                bufferGraphics.drawString(title, SkinLoader.iconScaledWidth + 3, (headerHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.setColor(ThemeLoader.colors[1]);
                // With the status in the footer, the middle indicator widens to four thirds of the
                // clock text. Otherwise it is one and a half icons wide, and the clock or the slot
                // number goes at the right of the header.
                if (Settings.statusInFooter) {
                    indicatorWidth = measurer.stringWidth(ColorUtil.clockText()) * 4 / 3;
                    softKeyWidth = (width - indicatorWidth) / 2;
                } else {
                    indicatorWidth = SkinLoader.iconScaledWidth * 3 / 2;
                    softKeyWidth = (width - indicatorWidth) / 2;
                    if (Settings.showClock) {
                        bufferGraphics.drawString(ColorUtil.clockText(), width - 1, (headerHeight - fontHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        // Shows the current fileList slot counted from 1, as "-2-" for slot 1.
                        bufferGraphics.drawString("-" + Integer.toString(MidletInfo.fileList.getCurrent() + 1) + "-", width - 1, (headerHeight - fontHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                int leftLabel = KeyMap.getCodeById(lowerLeftKey);
                int rightLabel = KeyMap.getCodeById(lowerRightKey);
                // At the roots view with backAtDrivesExits, a soft key mapped to code 13 shows label 3
                // instead, in line with goUp exiting there.
                if (Settings.backAtDrivesExits && MidletInfo.currentPath.length() == 0) {
                    if (leftLabel == 13) {
                        leftLabel = 3;
                    }

                    if (rightLabel == 13) {
                        rightLabel = 3;
                    }
                }

                if (leftPressed) {
                    SkinLoader.drawHorizontalGradient(bufferGraphics, ThemeLoader.colors[21], ThemeLoader.colors[22], 0, height - footerHeight + 1, softKeyWidth, footerHeight - 1, Settings.smoothGradients, Settings.translucentGradients);
                    bufferGraphics.setColor(ThemeLoader.colors[20]);
                } else {
                    bufferGraphics.setColor(ThemeLoader.colors[19]);
                }

                // The clip keeps a long label inside its own soft-key area.
                bufferGraphics.setClip(0, height - footerHeight + 1, softKeyWidth, footerHeight - 1);
                if (leftLabel >= 0) {
                    bufferGraphics.drawString(Localizer.getString(this, leftLabel), softKeyWidth / 2, height - footerHeight + (footerHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                }

                // The clip is reset after each area so the next drawing is not cut short.
                bufferGraphics.setClip(0, 0, width, height);
                if (rightPressed) {
                    SkinLoader.drawHorizontalGradient(bufferGraphics, ThemeLoader.colors[22], ThemeLoader.colors[21], width - softKeyWidth, height - footerHeight + 1, softKeyWidth, footerHeight - 1, Settings.smoothGradients, Settings.translucentGradients);
                    bufferGraphics.setColor(ThemeLoader.colors[20]);
                } else {
                    bufferGraphics.setColor(ThemeLoader.colors[19]);
                }

                bufferGraphics.setClip(width - softKeyWidth, height - footerHeight + 1, softKeyWidth, footerHeight - 1);
                if (rightLabel >= 0) {
                    bufferGraphics.drawString(Localizer.getString(this, rightLabel), width - softKeyWidth / 2 - 1, height - footerHeight + (footerHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                }

                bufferGraphics.setClip(0, 0, width, height);
                if (firePressed) {
                    bufferGraphics.setColor(ThemeLoader.colors[22]);
                    // Highlights the middle area between the two soft keys while select is held.
                    bufferGraphics.fillRect((width - indicatorWidth) / 2, height - footerHeight + 1, indicatorWidth, footerHeight - 1);
                }

                if (Settings.statusInFooter) {
                    bufferGraphics.setColor(firePressed ? ThemeLoader.colors[9] : ThemeLoader.colors[1]);
                    if (Settings.showClock) {
                        bufferGraphics.drawString(ColorUtil.clockText(), width / 2, height - footerHeight + (footerHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        bufferGraphics.drawString("-" + Integer.toString(MidletInfo.fileList.getCurrent() + 1) + "-", width / 2, height - footerHeight + (footerHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    SkinLoader.drawIcon(bufferGraphics, iconIndex, (width - SkinLoader.iconScaledWidth) / 2, height - footerHeight + (footerHeight - SkinLoader.lineHeight) / 2);
                }
            }

            // Rows are drawn from y 0 after this shift and moved below the header; the shift is
            // undone at the end because bufferGraphics is reused every frame.
            bufferGraphics.translate(0, headerHeight);

            int index = firstVisible;
            int row = 0;
            // One row beyond visibleRows is drawn so a partial row fills the space at the bottom;
            // the clip cuts it at listHeight.
            while (index < entries.size() && index < firstVisible + visibleRows + 1) {
                FileEntry entry = (FileEntry) entries.elementAt(index);
                bufferGraphics.setClip(0, 0, width - 3, listHeight);
                if (index == selected) {
                    if (Settings.outlineCursor) {
                        bufferGraphics.setColor(ThemeLoader.colors[10]);
                        bufferGraphics.drawRect(0, row * rowHeight, width - 4, rowHeight);
                    } else {
                        SkinLoader.drawHorizontalGradient(bufferGraphics, ThemeLoader.colors[10], ThemeLoader.colors[11], 0, row * rowHeight, width - 3, rowHeight, Settings.smoothGradients, Settings.translucentGradients);
                    }

                    bufferGraphics.setColor(ThemeLoader.colors[9]);
                } else if (markCount >= 0 && entry.isSelected()) {
                    bufferGraphics.setColor(ThemeLoader.colors[2]);
                } else {
                    bufferGraphics.setColor(ThemeLoader.colors[0]);
                }

                if (markCount >= 0 && entry.isSelected()) {
                    SkinLoader.drawIcon(bufferGraphics, 19, 1, row * rowHeight);
                } else if (entry.getIcon() != null) {
                    bufferGraphics.drawImage(entry.getIcon(), 1, row * rowHeight, Graphics.TOP | Graphics.LEFT);
                }

                // In the buffer view, keys that Counter.getFlag reports get icon 25 over their
                // icon; the ".." row is skipped.
                if (inBuffer && index > 0 && Counter.getFlag(entry.getFullPath())) {
                    SkinLoader.drawIcon(bufferGraphics, 25, 1, row * rowHeight);
                }

                int textHeight;
                // Hidden entries are bold and read-only entries italic, the same choice moveCursor
                // makes when measuring.
                if (entry.isHidden()) {
                    if (entry.isReadOnly()) {
                        bufferGraphics.setFont(boldItalicFont);
                        textHeight = boldItalicFont.getHeight();
                    } else {
                        bufferGraphics.setFont(boldFont);
                        textHeight = boldFont.getHeight();
                    }
                } else if (entry.isReadOnly()) {
                    bufferGraphics.setFont(italicFont);
                    textHeight = italicFont.getHeight();
                } else {
                    bufferGraphics.setFont(plainFont);
                    textHeight = plainFont.getHeight();
                }

                bufferGraphics.setClip(SkinLoader.iconScaledWidth + 2, 0, width - SkinLoader.iconScaledWidth - 5, listHeight);
                if (index == selected) {
                    // The selected name uses textX, which run() slides; other rows start at the
                    // fixed left edge. Example: rowHeight 20 and text height 14 put the text 3
                    // pixels below the row top.
                    bufferGraphics.drawString(entry.getDisplayPath(), textX, row * rowHeight + rowHeight / 2 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    bufferGraphics.drawString(entry.getDisplayPath(), SkinLoader.iconScaledWidth + 2, row * rowHeight + rowHeight / 2 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
                }

                index++;
                row++;
            }

            // The scroll bar takes the last 3 pixels. Example: listHeight 284, 30 rows, first 20
            // and 14 visible give thumb top 189 and length 132.
            bufferGraphics.setClip(width - 3, 0, 3, listHeight);
            bufferGraphics.setColor(ThemeLoader.colors[24]);
            bufferGraphics.drawLine(width - 2, 0, width - 2, listHeight);
            int thumbTop;
            int thumbLength;
            if (entries.size() > 0) {
                thumbTop = listHeight * firstVisible / entries.size();
                if ((thumbLength = listHeight * visibleRows / entries.size()) > listHeight) {
                    thumbLength = listHeight;
                }
            } else {
                thumbTop = 0;
                thumbLength = listHeight;
            }

            bufferGraphics.setColor(ThemeLoader.colors[25]);
            bufferGraphics.drawLine(width - 3, thumbTop, width - 3, thumbTop + thumbLength);
            bufferGraphics.drawLine(width - 1, thumbTop, width - 1, thumbTop + thumbLength);
            bufferGraphics.drawLine(width - 2, thumbTop - 1, width - 2, thumbTop + thumbLength + 1);
            bufferGraphics.translate(0, -headerHeight);
        }

        // The buffer is always copied, so a paint during a rebuild still shows a complete frame.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs two schedules on one thread: name scrolling every scrollStep and BouncingLines every
     * animationStep. After a late wake-up each loop catches up tick by tick, and at most one
     * repaint is asked per wake-up. It ends when repainting turns false or the sleep is
     * interrupted.
     */
    public final void run() {
        try {
            long animationStep = bouncingLines.getDelay();
            // Milliseconds per pixel of name scrolling, shorter on bigger screens. Example:
            // animationSpeedFactor 1 and a 240 px short side give 33 ms, and 600 / 33 gives a pause of 18
            // ticks, about 0.6 s, at each end.
            long scrollStep = (int) (8000.0F / Settings.animationSpeedFactor / Math.min(width, height));
            // Example: a 33 ms step gives 600 / 33 = 18 ticks.
            pauseDuration = (int) (600L / scrollStep);
            // In simple graphics mode both schedules share the scroll step.
            if (Settings.useSimpleGraphics) {
                animationStep = scrollStep;
            }

            long sleepStep;
            // Sleeping in steps of the greatest common divisor lands on both schedules. Example:
            // 50 and 33 give 1, which is raised to the 10 ms floor.
            if ((sleepStep = ImageUtil.gcd((int) animationStep, (int) scrollStep)) < 10L) {
                sleepStep = 10L;
            }

            long scrollTime = System.currentTimeMillis();
            long animationTime = System.currentTimeMillis();
            boolean changed = false;

            while (repainting) {
                long now = System.currentTimeMillis();

                while (now - scrollTime >= scrollStep) {
                    scrollTime += scrollStep;
                    if (scrollDir != 0) {
                        // At each end the name holds still until pauseTicks runs out.
                        if (pauseTicks > 0) {
                            --pauseTicks;
                        } else {
                            textX += scrollDir;
                        }

                        // Moving right stops when the text start reaches the left edge again.
                        if (scrollDir > 0) {
                            if (textX > SkinLoader.iconScaledWidth + 2) {
                                textX = SkinLoader.iconScaledWidth + 2;
                                scrollDir = -scrollDir;
                                pauseTicks = pauseDuration;
                            }
                        } else if (textX < width - 5 - selectedTextWidth) {
                            textX = width - 5 - selectedTextWidth;
                            scrollDir = -scrollDir;
                            pauseTicks = pauseDuration;
                        }

                        changed = true;
                    }
                }

                while (now - animationTime >= animationStep) {
                    animationTime += animationStep;
                    bouncingLines.update();
                    changed = true;
                }

                if (changed) {
                    repaint();
                    changed = false;
                }

                long sleepTime;
                // Sleeps until the earlier of the two schedules is next due, capped at sleepStep.
                if ((sleepTime = sleepStep - (now - Math.min(scrollTime, animationTime))) > 0L) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (InterruptedException e) {
        }

        // Lets onShow see that no thread is running.
        repaintThread = null;
    }

    /**
     * Waits for any earlier repaint thread to end, then starts a new one.
     */
    public final void onShow() {
        // The earlier loop ends only once repainting is false, so onHide must come before
        // this join.
        if (repaintThread != null && repaintThread.isAlive()) {
            try {
                repaintThread.join();
            } catch (Exception e) {
            }
        }

        repainting = true;
        // No thread is started when animationSpeedFactor is 0 or less, which would make the scroll step
        // divide by zero.
        if (Settings.animationSpeedFactor > 0.0F) {
            repaintThread = new Thread(this, "FileSelect/Repaint");
            repaintThread.start();
        }

        // Cleared here so keyReleased drops releases until a press arrives on this screen.
        keyActive = false;
    }

    /**
     * The loop in run() sees this at its next wake-up, within one sleep step.
     */
    public final void onHide() {
        repainting = false;
    }

    public final void toggleShift() {
        shiftPending = !shiftPending;
    }

    /**
     * Dial keys are not handled on press; keyReleased treats them as short presses and keyRepeated
     * as long ones. In full-screen or simple graphics mode the soft keys and select act at once
     * through the mapped command code.
     */
    public final void keyPressed(int keyCode) {
        keyActive = true;
        if (isDialKey(keyCode)) {
            return;
        }

        // With visible soft keys, the select and soft keys only highlight on press. They act on
        // release, in keyReleased, and only if that same key was the one pressed.
        if (!fullScreen && !Settings.useSimpleGraphics) {
            if (keyCode == keySelect) {
                firePressed = true;
                repaint();
                return;
            }

            if (keyCode == lowerLeftKey) {
                leftPressed = true;
                repaint();
                return;
            }

            if (keyCode == lowerRightKey) {
                rightPressed = true;
                repaint();
                return;
            }
        }

        int code;
        if ((code = KeyMap.getCodeById(keyCode)) >= 0) {
            MidletInfo.menuPanel.returnTarget = this;
            // returnTarget tells the menu panel which screen issued the command.
            MidletInfo.menuPanel.handler.handleCommand(code);
        }
    }

    /**
     * Sends a key code, possibly carrying the shift or long-press bit, to the command handler when
     * KeyMap maps it.
     */
    private void dispatchKey(int keyCode) {
        int code;
        if ((code = KeyMap.getCodeById(keyCode)) >= 0) {
            MidletInfo.menuPanel.returnTarget = this;
            MidletInfo.menuPanel.handler.handleCommand(code);
        }
    }

    /**
     * Up and down wrap around the whole list, ".." included. Right and left move a page at a time
     * and clamp at the last row or the first real row (0 at the roots view, 1 elsewhere); from
     * either end they wrap to the other. Example: 30 rows, 14 visible, cursor 25: right gives 29,
     * and right again gives 1.
     */
    public final void navigateByKey(int keyCode) {
        if (keyCode == keyDown) {
            if (++selected >= entries.size()) {
                selected = 0;
            }
        } else if (keyCode == keyUp) {
            if (--selected < 0) {
                selected = entries.size() - 1;
            }
        } else if (keyCode == keyRight) {
            if (selected == entries.size() - 1) {
                selected = MidletInfo.currentPath.length() == 0 ? 0 : 1;
            } else {
                selected += visibleRows;
                if (selected > entries.size() - 1) {
                    selected = entries.size() - 1;
                }
            }
        } else if (keyCode == keyLeft) {
            if (MidletInfo.currentPath.length() == 0 ? selected == 0 : selected == 1) {
                selected = entries.size() - 1;
            } else {
                selected -= visibleRows;
                if (selected <= 0) {
                    selected = MidletInfo.currentPath.length() == 0 ? 0 : 1;
                }
            }
        }

        moveCursor(selected);
    }

    /**
     * With marking off the row is opened; with marking on the press toggles the row's mark.
     */
    public final void activate() {
        if (markCount < 0) {
            enterSelected();
        } else {
            toggleMark();
            repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases count only after keyPressed saw the press on this screen.
        if (!keyActive) {
            return;
        }
        if (shiftPending) {
            keyCode |= 0x20000000;
            shiftPending = false;
        }

        // A dial key counts as a short press only when fewer than 3 repeats came; after a long
        // press keyRepeated has cleared keyActive, so the release returned above.
        if (keyRepeatCount < 3 && isDialKey(keyCode)) {
            dispatchKey(keyCode);
        } else if (!fullScreen && !Settings.useSimpleGraphics) {
            int code = -1;
            if (keyCode == lowerLeftKey && leftPressed) {
                code = KeyMap.getCodeById(lowerLeftKey);
                leftPressed = false;
            } else if (keyCode == lowerRightKey && rightPressed) {
                code = KeyMap.getCodeById(lowerRightKey);
                rightPressed = false;
            } else if (keyCode == keySelect && firePressed) {
                code = KeyMap.getCodeById(keySelect);
                firePressed = false;
            }

            // A release with no matching press leaves code at -1 and sends nothing.
            if (code >= 0) {
                MidletInfo.menuPanel.returnTarget = this;
                MidletInfo.menuPanel.handler.handleCommand(code);
            }
        }

        // Every handled release starts the next key's repeat count from zero.
        keyRepeatCount = 0;
    }

    /**
     * A dial key held through three repeats is sent once with 0x40000000 added, and its release is
     * then ignored. Other repeated keys act as new presses, so paging and cursor keys repeat.
     */
    public final void keyRepeated(int keyCode) {
        if (isDialKey(keyCode)) {
            ++keyRepeatCount;
            if (keyRepeatCount == 3) {
                keyRepeatCount = 0;
                keyActive = false;
                keyCode |= 0x40000000;
                dispatchKey(keyCode);
            }
        } else {
            keyPressed(keyCode);
        }
    }
}
