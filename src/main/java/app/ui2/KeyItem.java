package app.ui2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Identity is the id alone: hashCode and equals ignore the key id, title and path, so edits keep a
 * key item equal to itself.
 */
public final class KeyItem
{
  private int id;
  private int keyId;
  private String title;
  private String path;

  public KeyItem(int id, int keyId, String title, String path)
  {
    this.id    = id;
    this.keyId = keyId;
    this.title = title;
    this.path  = path;
  }

  /**
   * Reads fields in the order write emits them; changing one order breaks records already stored.
   */
  public KeyItem(DataInputStream input) throws IOException
  {
    id    = input.readInt();
    keyId = input.readInt();
    title = input.readUTF();
    path  = input.readUTF();
  }

  public final void write(DataOutputStream output) throws IOException
  {
    output.writeInt(id);
    output.writeInt(keyId);
    output.writeUTF(title);
    // writeUTF fails on a null title or path, so both must be set before writing; the constructors
    // do not check.
    output.writeUTF(path);
  }

  public final void setKeyId(int keyId)
  {
    this.keyId = keyId;
  }

  public final void setTitle(String title)
  {
    this.title = title;
  }

  public final void setPath(String path)
  {
    this.path = path;
  }

  public final int getKeyId()
  {
    return keyId;
  }

  public final String getTitle()
  {
    return title;
  }

  public final String getPath()
  {
    return path;
  }

  public final int hashCode()
  {
    // Only the id, so setKeyId, setTitle and setPath never move an item to another hash bucket.
    return id;
  }

  public final boolean equals(Object obj)
  {
    if (obj == null)
      return false;

    // The class is final, so this test matches an instanceof test.
    if (getClass() != obj.getClass())
      return false;

    final KeyItem other = (KeyItem)obj;
    if (id != other.id)
      return false;

    return true;
  }
}
