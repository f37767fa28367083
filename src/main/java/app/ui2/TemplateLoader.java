package app.ui2;

import java.util.Vector;

import app.archive.ErrorLog;
import app.archive.KeyValue;
import app.ui.IniReader;

/**
 * Loads template paths and display names from an INI resource into two parallel arrays.
 */
public final class TemplateLoader
{
  public static String[] paths;
  public static String[] names;

  public static void load()
  {
    IniReader reader;
    KeyValue header;
    Vector entries = new Vector();

    try
    {
      reader = IniReader.open("/temp/template.ini");

      while ((header = KeyValue.parse(reader)) != null)
        entries.addElement(header);

      reader.close();
    }
    catch (Exception ex)
    {
      ErrorLog.logError(89, ex);
      // On failure the arrays keep their former contents, null on first load.
      return;
    }

    paths = new String[entries.size()];
    names = new String[entries.size()];

    for (int index = 0; index < entries.size(); index++)
    {
      paths[index] = ((KeyValue)entries.elementAt(index)).key;
      names[index] = ((KeyValue)entries.elementAt(index)).value;
    }
  }
}
