package app.ui2;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import app.archive.StreamCipher;
import app.fileio.FileConnectionApi;

/**
 * Runs every collected path through a StreamCipher, reading and writing the same file through one
 * connection.
 */
public final class FileCopyTask extends Operation
{
  private StreamCipher copier;

  public FileCopyTask(String target)
  {
    copier = new StreamCipher(target);
    // Collected folders are expanded into their files, because the cipher works on one file per
    // entry.
    Counter.rebuild();
  }

  public final void run()
  {
    Enumeration entries;
    String path;
    FileConnectionApi connection = null;
    InputStream input = null;
    OutputStream output = null;
    int totalBytes, chunkBytes;

    try
    {
      if (view != null)
      {
        // Progress maximum is the summed size of all files, totalled before copying starts.
        totalBytes = 0;
        entries = Counter.keys();

        while (entries.hasMoreElements())
          totalBytes += FileUtil.getSize((String)entries.nextElement(), true);

        view.setMaximum(totalBytes);
        view.setProgress(0);
      }

      entries = Counter.keys();

      while (active && entries.hasMoreElements())
      {
        path = (String)entries.nextElement();

        if (view != null)
          view.setStatusText(path);

        connection = (FileConnectionApi)app.fileio.FileUtil.open("file:///" + path);
        input = connection.openInputStream();
        output = connection.openOutputStream();

        // Progress advances by the bytes available before the transform, which may differ from the
        // file size.
        chunkBytes = input.available();
        copier.transform(input, output, view);

        output.flush();
        output.close();
        input.close();

        connection.close();
        connection = null;

        // Each file's buffers are dropped before the next one opens.
        System.gc();

        if (view != null)
          view.addProgress(chunkBytes);
      }
    }
    catch (Exception ex)
    {
      // The first failure ends the whole run; later files are left alone.
      appendError(ex);

      if (connection != null)
      {
        try
        {
          if (input != null)
            input.close();
          if (output != null)
            output.close();
          connection.close();
        }
        catch (Exception ex2)
        {
          // ignored
        }
      }
    }
  }
}
