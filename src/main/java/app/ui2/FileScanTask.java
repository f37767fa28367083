package app.ui2;

import java.util.Enumeration;

import app.archive.ModuleRegistry;
import app.archive.WildcardMatcher;

/**
 * Collects files whose names match the pattern into Counter, then points the current location at
 * "buf:/".
 */
public final class FileScanTask extends FileTask
{
  private WildcardMatcher sink;
  private String root;
  private boolean recursive;
  private boolean filterByExtension;

  public FileScanTask(WildcardMatcher sink, String root, boolean recursive, boolean filterByExtension)
  {
    this.sink = sink;
    this.root = root;
    this.recursive = recursive;
    this.filterByExtension = filterByExtension;
    this.stopped = false;
  }

  public final void run()
  {
    Enumeration entries;

    if (listener != null)
    {
      listener.setMaxValue(1);
      listener.setValue(0);
      listener.setPercentMode(false);
    }

    // A null or empty root scans every root from Validator.getRoots.
    if (root == null || root.length() == 0)
    {
      if ((entries = Validator.getRoots()) != null)
      {
        while (running && entries.hasMoreElements())
          scan(sink, (String)entries.nextElement());
      }
    }
    else
      scan(sink, root);

    // The location before the scan is kept in savedPath and savedName for a later return.
    AppHost.savedPath = AppHost.currentPath;
    AppHost.savedName = AppHost.currentName;

    AppHost.currentPath = "buf:/";
    AppHost.currentName = "";
  }

  private void scan(WildcardMatcher matcher, String dir)
  {
    Enumeration entries;
    String name, path;

    if (!running)
      return;

    if (listener != null)
      listener.setMessageText(dir);

    if ((entries = Validator.list(dir, Settings.fileFilter)) == null)
      return;

    while (entries.hasMoreElements())
    {
      name = (String)entries.nextElement();
      // Directory names are expected to end with '/', since the name is appended directly.
      path = new StringBuffer().append(dir).append(name).toString();

      if (matcher.matches(name))
      {
        Counter.add(path, false);

        if (listener != null)
          listener.advance(1);
      }

      if (listener != null)
        listener.increment(1);

      // A file whose extension has sort key 1 is descended into as a directory by adding '/';
      // names without a dot use the whole name as the extension.
      if (recursive)
      {
        if (Validator.isDirectory(path))
        {
          scan(matcher, path);
        }
        else if (filterByExtension)
        {
          if (ModuleRegistry.getSortKey(name.substring(name.lastIndexOf('.') + 1)) == 1)
            scan(matcher, new StringBuffer().append(path).append("/").toString());
        }
      }
    }
  }
}
