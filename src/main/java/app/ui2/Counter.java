package app.ui2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a buffer of selected entries.
 */
public final class Counter
{
  /**
   * order keeps insertion order and values holds each key's flag; every change updates both
   * together.
   */
  private static Vector order = new Vector();
  private static Hashtable values = new Hashtable();
  private static OperationHandler handler = null;

  /**
   * Attempts to add a new entry to the buffer.
   *
   * @param key to be checked
   * @param value the checking value
   */
  public static void addEntry(String key, boolean value)
  {
    addEntryInternal(key, value, false);
  }

  /**
   * Attempts to add a new entry to the buffer.
   *
   * @param key to be checked
   * @param value the checking value
   * @param refresh if set, an existing directory is added by its contents
   */
  private static void addEntryInternal(String key, boolean value, boolean refresh)
  {
    // A directory is replaced by its contents, recursively, and is not added itself. key +
    // fileName assumes key ends with a separator.
    if (refresh && FileUtil.isDirectory(key))
    {
      Enumeration refIter = FileUtil.listRaw(key, Settings.showHidden);
      while (refIter.hasMoreElements())
      {
        String fileName = (String)refIter.nextElement();
        addEntryInternal(key + fileName, value, true);
      }
    }
    else
    {
      // Re-adding an existing key moves it to the end and replaces its flag.
      Counter.order.removeElement(key);
      Counter.order.addElement(key);
      Counter.values.remove(key);
      Counter.values.put(key, new Boolean(value));
    }
  }

  /**
   * Removes an existing entry from the buffer.
   *
   * @param key to be removed
   */
  public static void removeEntry(String key)
  {
    Counter.order.removeElement(key);
    Counter.values.remove(key);
  }

  /**
   * Removes all items from the buffer.
   */
  public static void clearAll()
  {
    Counter.order.removeAllElements();
    Counter.values.clear();
  }

  /**
   * Rebuilds the buffer, expanding directory entries again.
   */
  public static void rebuild()
  {
    // Fresh collections are swapped in before iterating, so the recursion fills the new ones while
    // reading the old.
    Vector sources = Counter.order;
    Counter.order = new Vector();
    Hashtable data = Counter.values;
    Counter.values = new Hashtable();
    Enumeration iter = sources.elements();
    while (iter.hasMoreElements())
    {
      String key = (String)iter.nextElement();
      Counter.addEntryInternal(key, ((Boolean)data.get(key)).booleanValue(), true);
    }
  }

  /**
   * Gets an enumeration of the buffer's content.
   *
   * @return an enumeration to list the current entries
   */
  public static Enumeration keys()
  {
    return Counter.order.elements();
  }

  /**
   * Gets the number of items in the buffer.
   *
   * @return the number of items
   */
  public static int size()
  {
    return Counter.order.size();
  }

  /**
   * Gets the checking flag for a specific buffer entry.
   *
   * @param key to be checked
   * @return the checking value assigned to an existing entry
   */
  public static boolean getFlag(String key)
  {
    Boolean b = (Boolean)Counter.values.get(key);
    if (b != null)
    {
      return b.booleanValue();
    }
    return false;
  }

  /**
   * Starts running a file operation on the buffer.
   *
   * @param op the operation to run
   */
  public static void startOperation(Operation op)
  {
    // Only one operation at a time; a second one throws until stopOperation runs.
    if (Counter.handler != null)
    {
      throw new IllegalStateException();
    }
    // The handler's constructor already starts the operation's worker; this thread waits for it.
    Counter.handler = new OperationHandler(op);
    new Thread(Counter.handler, "Buffer/OperationHandler").start();
  }

  /**
   * Declares any operation on the buffer has finished.
   */
  public static void stopOperation()
  {
    if (Counter.handler != null)
    {
      Counter.handler = null;
    }
  }

  /**
   * Attempts to display the buffered operation screen.
   *
   * @return true, if the screen for an operation in progress is displayed again
   */
  public static boolean showRunningOperation()
  {
    // Does not cancel anything; it only shows the running operation's progress again.
    if (Counter.handler != null)
    {
      Counter.handler.showProgress();
      return true;
    }
    return false;
  }
}
