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
 * Lists FileRegistry entries sorted by descending sort value, with names, sort values and sizes kept
 * in three parallel Vectors.
 */
public final class FileListScreen extends MenuScreen implements ItemChangeListener, CommandListener
{
  private Vector names;
  private Vector sortValues;
  private Vector sizeValues;
  private Object returnScreen;
  private Command openCommand   = new Command(Localizer.getString(this, 298), Command.OK, 1);
  private Command deleteCommand = new Command(Localizer.getString(this, 299), Command.OK, 2);
  private Command backCommand   = new Command(Localizer.getString(this, 13),  Command.BACK, 3);

  public FileListScreen(Object returnScreen)
  {
    setTitle(Localizer.getString(this, 297));
    this.returnScreen = returnScreen;

    names = new Vector();
    sortValues = new Vector();
    sizeValues = new Vector();

    addCommand(openCommand);
    addCommand(backCommand);

    setCommandListener(this);
    setListener(this);

    reload();
  }

  private void reload()
  {
    Enumeration entries;
    String name;
    Integer sortValue, sizeValue;
    boolean inserted;

    // All three Vectors are cleared together so that indices keep lining up.
    names.removeAllElements();
    sortValues.removeAllElements();
    sizeValues.removeAllElements();

    entries = FileRegistry.openKeys();

    while (entries.hasMoreElements())
    {
      name = (String)entries.nextElement();

      sortValue = new Integer(FileRegistry.countRefs(name));
      sizeValue = new Integer(FileRegistry.countChildren(name));

      // Keep the lists sorted by descending sort value
      inserted = false;
      for (int idx = 0; idx < sortValues.size(); idx++)
      {
        // A new value goes before the first value it equals or exceeds, so among equal values the
        // newest comes first.
        if (sortValue.intValue() >= ((Integer)sortValues.elementAt(idx)).intValue())
        {
          names.insertElementAt(name, idx);
          sortValues.insertElementAt(sortValue, idx);
          sizeValues.insertElementAt(sizeValue, idx);

          inserted = true;
          break;
        }
      }

      if (!inserted)
      {
        names.addElement(name);
        sortValues.addElement(sortValue);
        sizeValues.addElement(sizeValue);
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
    // Open and Select delete the selected entry; the delete command clears every entry but is
    // never added to the screen.
    if (command == openCommand || command == List.SELECT_COMMAND)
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
    else if (command == deleteCommand)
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
        ((Integer)sortValues.elementAt(selectedIndex)).toString(),
        ((Integer)sizeValues.elementAt(selectedIndex)).toString()
      }), false);
    }
    else
      menu.setMessage("", false);
  }
}
