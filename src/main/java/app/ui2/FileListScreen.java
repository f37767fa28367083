package app.ui2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.archive.ErrorLog;
import app.fileio.FileRegistry;
import app.ui.Localizer;

/**
 * Lists FileRegistry entries sorted by descending user count, with names, user counts and entry
 * counts kept in three parallel Vectors.
 */
public final class FileListScreen extends MenuScreen implements ItemChangeListener, CommandListener
{
  private Vector names;
  private Vector userCounts;
  private Vector entryCounts;
  private Object returnScreen;
  private Command closeCommand    = new Command(Localizer.getString(this, 298), Command.OK, 1);
  private Command closeAllCommand = new Command(Localizer.getString(this, 299), Command.OK, 2);
  private Command backCommand     = new Command(Localizer.getString(this, 13),  Command.BACK, 3);

  public FileListScreen(Object returnScreen)
  {
    setTitle(Localizer.getString(this, 297));
    this.returnScreen = returnScreen;

    names = new Vector();
    userCounts = new Vector();
    entryCounts = new Vector();

    addCommand(closeCommand);
    addCommand(backCommand);

    setCommandListener(this);
    setListener(this);

    reload();
  }

  private void reload()
  {
    Enumeration entries;
    String name;
    Integer userCount, entryCount;
    boolean inserted;

    // All three Vectors are cleared together so that indices keep lining up.
    names.removeAllElements();
    userCounts.removeAllElements();
    entryCounts.removeAllElements();

    entries = FileRegistry.openKeys();

    while (entries.hasMoreElements())
    {
      name = (String)entries.nextElement();

      userCount = new Integer(FileRegistry.countRefs(name));
      entryCount = new Integer(FileRegistry.countChildren(name));

      // Keep the lists sorted by descending user count
      inserted = false;
      for (int idx = 0; idx < userCounts.size(); idx++)
      {
        // A new value goes before the first value it equals or exceeds, so among equal values the
        // newest comes first.
        if (userCount.intValue() >= ((Integer)userCounts.elementAt(idx)).intValue())
        {
          names.insertElementAt(name, idx);
          userCounts.insertElementAt(userCount, idx);
          entryCounts.insertElementAt(entryCount, idx);

          inserted = true;
          break;
        }
      }

      if (!inserted)
      {
        names.addElement(name);
        userCounts.addElement(userCount);
        entryCounts.addElement(entryCount);
      }
    }

    clearItems();

    for (int index = 0; index < names.size(); index++)
    {
      name = (String)names.elementAt(index);
      // Each name drops its last character when shown, so every name needs at least one character.
      addItem(name.substring(0, name.length() - 1));
    }
  }

  public final void commandAction(Command command, Displayable display)
  {
    // Close and Select release the selected entry; the close-all command releases every entry but
    // is never added to the screen.
    if (command == closeCommand || command == List.SELECT_COMMAND)
    {
      if (getItemCount() > 0)
      {
        try
        {
          FileRegistry.release((String)names.elementAt(getSelectedIndex()));
        }
        catch (IOException ex)
        {
          ErrorLog.logError(136, ex);
        }

        reload();
      }
    }
    else if (command == closeAllCommand)
    {
      if (getItemCount() > 0)
      {
        try
        {
          FileRegistry.releaseAll();
        }
        catch (IOException ex)
        {
          ErrorLog.logError(136, ex);
        }

        reload();
      }
    }
    else if (command == backCommand)
      MidletInfo.displayManager.show(returnScreen);
  }

  public final void itemChanged(MenuScreen menu, int index)
  {
    int selectedIndex;

    if (menu.getItemCount() > 0)
    {
      selectedIndex = menu.getSelectedIndex();

      // The selected index is read from the menu rather than from the index argument.
      menu.setMessage(Localizer.getStringWithArgs(this, 303, new String[] {
        ((Integer)userCounts.elementAt(selectedIndex)).toString(),
        ((Integer)entryCounts.elementAt(selectedIndex)).toString()
      }), false);
    }
    else
      menu.setMessage("", false);
  }
}
