/*
 * Parses a zip end-of-central-directory record: after the signature check it skips the disk-number
 * and per-disk count fields, then reads the total entry count, directory size and offset, and the
 * comment. ZipArchive calls it after seeking to a candidate position and falls back to a signature
 * search when it returns false.
 */
package app.zip;

import app.ui.CharEncoder;
import app.ui.ColorUtil;

import java.io.IOException;
import java.io.InputStream;

final class EndOfCentralDir {
  public static final int SIGNATURE = 101010256;
  public int           entryCount = 0;
  public int centralDirSize = 0;
  public int centralDirOffset = 0;
  public String        comment = "";

  public EndOfCentralDir() { }

  public final boolean readEndOfCentralDir(InputStream in) throws IOException {
      if (ColorUtil.readInt(in) != SIGNATURE) return false;

      in.skip(6);
      entryCount = ColorUtil.readShort(in);
      centralDirSize = ColorUtil.readInt(in);
      centralDirOffset = ColorUtil.readInt(in);
      int comlen = ColorUtil.readShort(in);

      if (comlen > 0)
        comment = CharEncoder.readString(in, comlen, CharEncoder.archiveCharset);
      else
        comment = "";

      return true;
  }
}
