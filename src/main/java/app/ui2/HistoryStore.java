package app.ui2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import app.archive.ErrorLog;
import app.archive.Host;
import app.ui.ColorUtil;

/**
 * Fixed ring of navigation slots, each holding a directory, a file name, a screen, a link to
 * another slot and a label.
 */
public final class HistoryStore
{
  private Host navigator;
  private int size;
  private int current;
  private int previous;
  private String[] dirs;
  private String[] files;
  private Object[] screens;
  private int[] links;
  private String[] labels;

  public HistoryStore(Host navigator, int size)
  {
    this.navigator = navigator;

    // The size argument is ignored; there are always 10 slots.
    this.size = 10;
    dirs    = new String[this.size];
    files   = new String[this.size];
    screens = new Object[this.size];
    links   = new int[this.size];
    labels  = new String[this.size];

    for (int index = 0; index < this.size; index++)
    {
      dirs[index]    = "";
      files[index]   = "";
      // A slot holding the browser counts as free for nextFree, previousFree and allocateSlot.
      screens[index] = MidletInfo.browser;
      links[index]   = -1;
      labels[index]  = "";
    }

    current = 0;
    // previous starts one past current so the two differ.
    previous = current + 1;
  }

  public final void save()
  {
    RecordStore store;
    DataOutputStream output;
    ByteArrayOutputStream byteOutput;
    byte[] data;

    try
    {
      byteOutput = new ByteArrayOutputStream();
      output = new DataOutputStream(byteOutput);
      // Only size, current, previous and the path strings are stored; screens, links and labels
      // start fresh on each run.
      output.writeInt(size);
      output.writeInt(current);
      output.writeInt(previous);

      for (int index = 0; index < size; index++)
      {
        output.writeUTF(dirs[index]);
        output.writeUTF(files[index]);
      }

      data = byteOutput.toByteArray();

      output.close();

      // Write history into the RMS record store
      store = RecordStore.openRecordStore(ColorUtil.storageName(3), true);

      // The history always lives in record 1, created on first save.
      try
      {
        if (store.getNumRecords() == 0)
          store.addRecord(data, 0, data.length);
        else
          store.setRecord(1, data, 0, data.length);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      ErrorLog.logError(101, ex);
    }
  }

  public final void load()
  {
    RecordStore store = null;
    DataInputStream input;
    int actualSize;

    try
    {
      store = RecordStore.openRecordStore(ColorUtil.storageName(3), true);

      if (store.getNumRecords() == 0)
      {
        store.closeRecordStore();
        return;
      }

      input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

      // A stored size larger than the ring is truncated; with a smaller one the remaining slots
      // keep their values.
      if ((actualSize = input.readInt()) > size)
        actualSize = size;

      current = input.readInt();
      previous = input.readInt();

      // Indices are clamped, so a damaged record cannot select a slot out of range.
      if      (current < 0)     current = 0;
      else if (current >= size) current = size - 1;

      if      (previous < 0)     previous = 0;
      else if (previous >= size) previous = size - 1;

      for (int index = 0; index < actualSize; index++)
      {
        dirs[index]  = input.readUTF();
        files[index] = input.readUTF();
      }

      input.close();

      store.closeRecordStore();
    }
    catch (Exception ex)
    {
      ErrorLog.logError(102, ex);
      // A record that fails to read partway leaves the store open; it is closed here.
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception ex2)
        {
        }
      }
    }
  }

  public final void storeSlot(int index)
  {
    dirs[index]    = MidletInfo.currentPath;
    files[index]   = MidletInfo.selectedPath;
    screens[index] = navigator.currentScreen();
  }

  public final void restoreSlot(int index)
  {
    MidletInfo.currentPath = dirs[index];
    MidletInfo.selectedPath = files[index];

    if (screens[index] == MidletInfo.browser)
      WaitCanvas.showMessage(MidletInfo.browser, files[index]);
    else
      navigator.show(screens[index]);
  }

  public final void setLabel(int slot, String label)
  {
    labels[slot] = label;
  }

  public final String getLabel(int slot)
  {
    return labels[slot];
  }

  public final String getPath(int slot)
  {
    return new StringBuffer().append(dirs[slot]).append(files[slot]).toString();
  }

  /**
   * Moves the linked slot's contents into the current slot and frees the linked one; with no link
   * the current slot reverts to the browser.
   */
  public final void promote()
  {
    int linkIndex;

    if (links[current] >= 0)
    {
      linkIndex = links[current];

      dirs[current]    = dirs[linkIndex];
      files[current]   = files[linkIndex];
      screens[current] = screens[linkIndex];
      links[current]   = links[linkIndex];
      labels[current]  = labels[linkIndex];

      dirs[linkIndex]    = "";
      files[linkIndex]   = "";
      screens[linkIndex] = MidletInfo.browser;
      links[linkIndex]   = -1;
      labels[linkIndex]  = "";

      restoreSlot(current);
    }
    else
      setScreen(MidletInfo.browser, current);
  }

  public final void setScreen(Object screen, int slot)
  {
    // Once a slot shows a real screen, links pointing at it are dropped; wait and browser screens
    // clear its label instead.
    if (screen != MidletInfo.waitScreen && screen != MidletInfo.browser)
    {
      // Drop every link that points at this slot
      for (int index = 0; index < size; index++)
      {
        if (links[index] == slot)
          links[index] = -1;
      }
    }
    else
      labels[slot] = "";

    screens[slot] = screen;

    // Only the current slot is shown; other slots just record their screen.
    if (slot == current)
      navigator.show(screen);
  }

  public final void select(int slot)
  {
    if (slot < 0 || slot >= size)
      return;

    if (slot != current)
    {
      storeSlot(current);
      previous = current;
      current  = slot;
    }

    restoreSlot(current);
  }

  public final void next()
  {
    storeSlot(current);
    previous = current;

    if (++current >= size)
      current = 0;

    restoreSlot(current);
  }

  public final void previous()
  {
    storeSlot(current);
    previous = current;

    if (--current < 0)
      current = size - 1;

    restoreSlot(current);
  }

  public final void nextFree()
  {
    storeSlot(current);
    previous = current;

    // Steps to the next free slot; if none is free the loop stops back at the starting slot.
    do
    {
      if (++current >= size)
        current = 0;
    }
    while (screens[current] != MidletInfo.browser && current != previous);

    restoreSlot(current);
  }

  public final void previousFree()
  {
    storeSlot(current);
    previous = current;

    do
    {
      if (--current < 0)
        current = size - 1;
    }
    while (screens[current] != MidletInfo.browser && current != previous);

    restoreSlot(current);
  }

  /**
   * Links the current slot to the first free slot with an empty directory, copying its path there;
   * with none free, the link is the slot itself.
   */
  public final void allocateSlot()
  {
    storeSlot(current);
    previous = current;

    if (links[current] < 0)
    {
      links[current] = previous;

      for (int slot = 0; slot < size; slot++)
      {
        if (screens[slot] == MidletInfo.browser && dirs[slot].length() == 0)
        {
          links[current] = slot;
          break;
        }
      }

      dirs[links[current]]  = dirs[current];
      files[links[current]] = files[current];
    }

    current = links[current];
    restoreSlot(current);
  }

  public final void setPathFromString(int slot, String name)
  {
    int index;

    if (name == null)
      return;

    // Search starts before the last character, so a trailing '/' stays in the file part: "a/b/"
    // gives dir "a/", file "b/".
    if ((index = name.lastIndexOf('/', name.length() - 2) + 1) > 0)
    {
      dirs[slot]  = name.substring(0, index);
      files[slot] = name.substring(index);
    }
    else
    {
      dirs[slot]  = "";
      files[slot] = name;
    }
  }

  public final int getCurrent()
  {
    return current;
  }

  public final int getSize()
  {
    return size;
  }

  public final int getPrevious()
  {
    return previous;
  }
}
