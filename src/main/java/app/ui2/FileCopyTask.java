package app.ui2;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import app.archive.StreamCipher;
import app.archive.io.ConnectionFactory;
import app.archive.io.FileConnectionApi;

/**
 * Runs every collected path through a StreamCipher, reading and writing the same file through one
 * connection.
 */
public final class FileCopyTask extends FileTask
{
  private StreamCipher copier;

  public FileCopyTask(String target)
  {
    copier = new StreamCipher(target);
    // Clearing here empties the list that TextInputForm has just filled, so the copy sees an empty
    // list.
    Counter.clear();
  }

  public final void run()
  {
    Enumeration entries;
    String path;
    FileConnectionApi connection = null;
    InputStream input;
    OutputStream output;
    int totalBytes, chunkBytes;

    try
    {
      if (listener != null)
      {
        // Progress maximum is the summed size of all files, totalled before copying starts.
        totalBytes = 0;
        entries = Counter.paths();

        while (entries.hasMoreElements())
          totalBytes += Validator.getFileSize((String)entries.nextElement(), true);

        listener.setMaxValue(totalBytes);
        listener.setValue(0);
      }

      entries = Counter.paths();

      while (running && entries.hasMoreElements())
      {
        path = (String)entries.nextElement();

        if (listener != null)
          listener.setMessageText(path);

        connection = (FileConnectionApi)ConnectionFactory.open("file:///" + path);
        input = connection.openInputStream();
        output = connection.openOutputStream();

        // Progress advances by the bytes available before the transform, which may differ from the
        // file size.
        chunkBytes = input.available();
        copier.transform(input, output, listener);

        output.flush();
        output.close();
        input.close();

        connection.close();
        connection = null;

        // Each file's buffers are dropped before the next one opens.
        System.gc();

        if (listener != null)
          listener.advance(chunkBytes);
      }
    }
    catch (Exception ex)
    {
      // The first failure ends the whole run; later files are left alone.
      onError(ex);

      if (connection != null)
      {
        try
        {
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
