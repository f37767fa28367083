/*
 * Turns numeric command IDs chosen in a MenuPanel into actions on the file browser, the settings
 * and other screens. handleCommand first handles two ID ranges, fileList slots and sort modes,
 * without checking whether the item is enabled. It then rewrites one special case, rejects
 * disabled items, and dispatches the remaining IDs in a switch. Most cases either dismiss the
 * panel and act on MidletInfo.browser, or open a form that returns to the panel's returnTarget.
 * State is read from static MidletInfo fields such as currentPath and selectedPath, and written to
 * Settings and Counter.
 */
package app.ui2;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;

import app.ui.CursorNavigator;
import app.ui.Localizer;
import modules.text.TextEditor;

public final class MenuAction implements MenuHandler {
    /**
     * The MenuPanel that sent the commands. It supplies dismiss, mode, isItemEnabled and
     * returnTarget.
     */
    private MenuPanel browser;

    public MenuAction(MenuPanel menuDisplay) {
        browser = menuDisplay;
    }

    public final void handleCommand(int commandId) {
        if (commandId < 0) {
            return;
        }
        // IDs 138 to 147 select fileList slots 0 to 9; for example, 141 selects slot 3.
        if (commandId >= 138 && commandId < 148) {
            browser.dismiss();
            MidletInfo.fileList.select(commandId - 138);
            return;
        }
        // IDs 248–252 set sortMode to 0–4; for example, 250 gives 2. The view is then redrawn
        // through showMessage.
        if (commandId >= 248 && commandId <= 252) {
            Settings.sortMode = commandId - 248;
            WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
            return;
        }
        // Becomes true only for ID 32, and is passed to every Counter.addEntry call in that shared
        // case.
        boolean confirmCopy = false;
        FileSelectCanvas.reportState(browser);
        // With panel mode 3, a current path ending in ":/" and ".." selected, ID 29 becomes 36, so
        // the DriveInfoForm branch runs instead of FileInfoForm. The rewrite comes before
        // isItemEnabled, so the enabled state of 36 is what counts.
        if (commandId == 29 && browser.mode == 3 && MidletInfo.currentPath.endsWith(":/") && "..".equals(MidletInfo.selectedPath)) {
            commandId = 36;
        }
        if (!browser.isItemEnabled(commandId)) {
            return;
        }
        switch (commandId) {
            case 1:
                MidletInfo.currentPath = "fav:/";
                WaitCanvas.showScreen(browser);
                break;
            case 2: {
                FileSelectCanvas canvas = MidletInfo.browser;
                FileSelectCanvas.reportState(MidletInfo.menuPanel);
                // The menu panel is given the browser as its return target before it is shown.
                MidletInfo.menuPanel.returnTarget = canvas;
                MidletInfo.displayManager.show(MidletInfo.menuPanel);
                break;
            }
            case 3:
                browser.dismiss();
                MidletInfo.destroyApp();
                break;
            case 10:
                browser.dismiss();
                MidletInfo.browser.activate();
                break;
            case 11:
                // The action depends on the current path. Under "fav:/" entries are taken out of
                // the Settings path list, and under "buf:/" they are taken out of Counter.
                // Anywhere else a confirmation is shown. In each case the marked entries are used
                // if any are marked, otherwise the selected entry, and the selected entry counts
                // only when its index is above 0.
                if ("fav:/".equals(MidletInfo.currentPath)) {
                    if (MidletInfo.browser.getMarkCount() > 0) {
                        Enumeration files = MidletInfo.browser.getEntries();
                        while (files.hasMoreElements()) {
                            FileEntry entry = (FileEntry) files.nextElement();
                            if (entry.isSelected()) {
                                Settings.removePath(entry.getFullPath());
                            }
                        }
                    } else if (MidletInfo.browser.getSelectedIndex() > 0) {
                        Settings.removePath(MidletInfo.browser.getEntry(MidletInfo.browser.getSelectedIndex()).getFullPath());
                    }
                    WaitCanvas.showScreen(browser);
                } else if (!"buf:/".equals(MidletInfo.currentPath)) {
                    if (MidletInfo.browser.getMarkCount() > 0) {
                        MidletInfo.displayManager.show(new ConfirmAlert(browser.returnTarget));
                    } else {
                        // The full path passed to the dialog is built by joining currentPath and
                        // selectedPath with no separator added.
                        MidletInfo.displayManager.show(new ConfirmDialog(MidletInfo.currentPath + MidletInfo.selectedPath, browser.returnTarget));
                    }
                } else {
                    if (MidletInfo.browser.getMarkCount() > 0) {
                        Enumeration files = MidletInfo.browser.getEntries();
                        while (files.hasMoreElements()) {
                            FileEntry entry = (FileEntry) files.nextElement();
                            if (entry.isSelected()) {
                                Counter.removeEntry(entry.getFullPath());
                            }
                        }
                    } else if (MidletInfo.browser.getSelectedIndex() > 0) {
                        Counter.removeEntry(MidletInfo.browser.getEntry(MidletInfo.browser.getSelectedIndex()).getFullPath());
                    }
                    WaitCanvas.showScreen(browser);
                }
                break;
            case 13:
                MidletInfo.browser.goUp();
                break;
            case 27:
                browser.dismiss();
                MidletInfo.browser.enterSelected();
                break;
            case 28:
            case 244:
                Counter.startOperation(new CopyTask());
                break;
            case 29:
                // Nothing is shown under the "fav:/" or "null:/" roots, or when the selection
                // equals either of two localized strings. ID 36 below uses the same guard.
                if ("fav:/".equals(MidletInfo.currentPath) || Localizer.getString(this, 1).equals(MidletInfo.selectedPath) || "null:/".equals(MidletInfo.currentPath) || Localizer.getString(this, 324).equals(MidletInfo.selectedPath)) {
                    break;
                }
                MidletInfo.displayManager.show(new FileInfoForm(browser.returnTarget));
                break;
            case 30:
                MidletInfo.displayManager.show(new RenameForm(browser.returnTarget));
                break;
            case 31:
            case 32:
            case 95:
            case 96:
                // IDs 31, 32, 95 and 96 share one path. ID 96 marks all entries first, and ID 32
                // sets confirmCopy. Marked entries are each added to Counter and then unmarked;
                // with no marks, only the selected entry is added.
                if (commandId == 32) {
                    confirmCopy = true;
                }
                if (commandId == 96) {
                    MidletInfo.browser.markAll();
                }
                if (MidletInfo.browser.getMarkCount() <= 0) {
                    Counter.addEntry(MidletInfo.browser.getEntry(MidletInfo.browser.getSelectedIndex()).getFullPath(), confirmCopy);
                } else {
                    Enumeration files = MidletInfo.browser.getEntries();
                    while (files.hasMoreElements()) {
                        FileEntry entry = (FileEntry) files.nextElement();
                        if (entry.isSelected()) {
                            Counter.addEntry(entry.getFullPath(), confirmCopy);
                        }
                    }
                    MidletInfo.browser.unmarkAll();
                }
                // Outside "buf:/" an info alert confirms the addition and returns to returnTarget;
                // inside it the panel is simply dismissed.
                if (!"buf:/".equals(MidletInfo.currentPath)) {
                    MidletInfo.showAlert(Localizer.getString(this, 164), Localizer.getString(this, 42), AlertType.INFO, 1500, browser.returnTarget);
                    break;
                }
                browser.dismiss();
                break;
            case 33:
                MidletInfo.displayManager.show(new FolderNameForm(browser.returnTarget));
                break;
            case 34:
                MidletInfo.displayManager.show(new FileNameForm(browser.returnTarget, 0));
                break;
            case 35:
                // With ".." selected, the current folder itself is stored. With a non-empty
                // current path, currentPath plus selectedPath is stored. With an empty current
                // path, only the first three characters of the selection are kept, so "abcdef"
                // gives "abc"; the selection must then have at least three characters.
                if ("..".equals(MidletInfo.selectedPath)) {
                    // addPath changes only the in-memory list; Settings.savePaths is what writes
                    // it to storage.
                    Settings.addPath(MidletInfo.currentPath);
                } else if (MidletInfo.currentPath.length() > 0) {
                    Settings.addPath(MidletInfo.currentPath + MidletInfo.selectedPath);
                } else {
                    Settings.addPath(MidletInfo.selectedPath.substring(0, 3));
                }
                MidletInfo.displayManager.show(browser.returnTarget);
                break;
            case 36:
                if ("fav:/".equals(MidletInfo.currentPath) || Localizer.getString(this, 1).equals(MidletInfo.selectedPath) || "null:/".equals(MidletInfo.currentPath) || Localizer.getString(this, 324).equals(MidletInfo.selectedPath)) {
                    break;
                }
                MidletInfo.displayManager.show(new DriveInfoForm(browser.returnTarget));
                break;
            case 38:
                MidletInfo.displayManager.show(new SettingsForm2(browser.returnTarget));
                break;
            case 39:
                TextEditor.getInstance().openStream(Localizer.openAboutStream(), Localizer.appId + "." + Localizer.appVersion);
                break;
            case 81:
                MidletInfo.browser.showBuffer();
                break;
            case 88:
                MidletInfo.browser.toggleMark();
                browser.dismiss();
                break;
            case 89:
                MidletInfo.browser.markAll();
                browser.dismiss();
                break;
            case 90:
                MidletInfo.browser.unmarkAll();
                browser.dismiss();
                break;
            case 111:
                MidletInfo.displayManager.show(new FileNameForm(browser.returnTarget, 1));
                break;
            case 131:
                MidletInfo.browser.navigateByKey(CursorNavigator.keyLeft);
                browser.dismiss();
                break;
            case 132:
                MidletInfo.browser.navigateByKey(CursorNavigator.keyRight);
                browser.dismiss();
                break;
            case 133:
                MidletInfo.browser.navigateByKey(CursorNavigator.keyUp);
                browser.dismiss();
                break;
            case 134:
                MidletInfo.browser.navigateByKey(CursorNavigator.keyDown);
                browser.dismiss();
                break;
            case 135:
                browser.dismiss();
                MidletInfo.browser.toggleShift();
                break;
            case 137:
                MidletInfo.displayManager.show(new PathListScreen(browser.returnTarget));
                break;
            case 148:
                MidletInfo.browser.toggleFullScreen();
                browser.dismiss();
                break;
            case 150:
                MidletInfo.keysScreen.open();
                break;
            case 152:
                // The style index is reset to -1 before the color list opens.
                Settings.styleIndex = -1;
                MidletInfo.showColorList(browser.returnTarget);
                break;
            case 173:
                // The toggled flag is applied by repainting the browser.
                Settings.showClock = !Settings.showClock;
                MidletInfo.browser.repaint();
                break;
            case 175:
                browser.dismiss();
                MidletInfo.fileList.next();
                break;
            case 176:
                browser.dismiss();
                MidletInfo.fileList.previous();
                break;
            case 177:
                browser.dismiss();
                MidletInfo.fileList.nextFree();
                break;
            case 178:
                browser.dismiss();
                MidletInfo.fileList.previousFree();
                break;
            case 179:
                browser.dismiss();
                MidletInfo.fileList.select(MidletInfo.fileList.getPrevious());
                break;
            case 181:
                MidletInfo.displayManager.show(new NewFileForm(browser.returnTarget));
                break;
            case 186:
                MidletInfo.displayManager.show(new TextInputForm(browser.returnTarget));
                break;
            case 227:
                browser.dismiss();
                // Any exception thrown by showing null is ignored.
                try {
                    MidletInfo.displayManager.show(null);
                } catch (Exception ignored) {
                }
                break;
            case 247: {
                // This case and 254 each flip one sort flag and then call showMessage, in the same
                // way as the sort-mode range above.
                Settings.sortIgnoreCase = !Settings.sortIgnoreCase;
                WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
                break;
            }
            case 254: {
                Settings.sortDescending = !Settings.sortDescending;
                WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
                break;
            }
            case 279:
                MidletInfo.browser.showMenu();
                break;
            case 290:
                // This only sets the memory monitor's return target; nothing is shown by this
                // case.
                MidletInfo.memoryMonitor.setReturnTarget(browser.returnTarget);
                break;
            case 297:
                MidletInfo.displayManager.show(new FileListScreen(browser.returnTarget));
                break;
        }
    }
}
