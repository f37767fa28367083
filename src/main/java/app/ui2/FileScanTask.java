package app.ui2;

import java.util.Enumeration;

import app.archive.ModuleRegistry;
import app.archive.WildcardMatcher;

/**
 * Collects files whose names match the pattern into Counter, then points the current location at
 * "buf:/".
 */
public final class FileScanTask extends Operation
{
  private WildcardMatcher nameMatcher;
  private String root;
  private boolean recursive;
  private boolean filterByExtension;

  public FileScanTask(WildcardMatcher nameMatcher, String root, boolean recursive, boolean filterByExtension)
  {
    this.nameMatcher = nameMatcher;
    this.root = root;
    this.recursive = recursive;
    this.filterByExtension = filterByExtension;
    this.running = false;
  }

  public final void run()
  {
    Enumeration entries;

    if (view != null)
    {
      view.setMaximum(1);
      view.setProgress(0);
      view.setPercentMode(false);
    }

    // A null or empty root scans every root from FileUtil.listRoots.
    if (root == null || root.length() == 0)
    {
      if ((entries = FileUtil.listRoots()) != null)
      {
        while (active && entries.hasMoreElements())
          scan(nameMatcher, (String)entries.nextElement());
      }
    }
    else
      scan(nameMatcher, root);

    // The location before the scan is kept in returnPath and returnName for a later return.
    MidletInfo.returnPath = MidletInfo.currentPath;
    MidletInfo.returnName = MidletInfo.selectedPath;

    MidletInfo.currentPath = "buf:/";
    MidletInfo.selectedPath = "";
  }

  private void scan(WildcardMatcher matcher, String dir)
  {
    Enumeration entries;
    String name, path;

    if (!active)
      return;

    if (view != null)
      view.setStatusText(dir);

    if ((entries = FileUtil.list(dir, Settings.showHidden)) == null)
      return;

    while (active && entries.hasMoreElements())
    {
      name = (String)entries.nextElement();
      // Directory names are expected to end with '/', since the name is appended directly.
      path = new StringBuffer().append(dir).append(name).toString();

      if (matcher.matches(name))
      {
        Counter.addEntry(path, false);

        if (view != null)
          view.addProgress(1);
      }

      if (view != null)
        view.incrementMaximum(1);

      // A file whose extension has module type 1 is descended into as a directory by adding '/';
      // names without a dot use the whole name as the extension.
      if (recursive)
      {
        if (FileUtil.isDirectory(path))
        {
          scan(matcher, path);
        }
        else if (filterByExtension)
        {
          if (ModuleRegistry.getModuleType(name.substring(name.lastIndexOf('.') + 1)) == 1)
            scan(matcher, new StringBuffer().append(path).append("/").toString());
        }
      }
    }
  }
}
