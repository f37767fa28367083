/*
 * Holds one zip entry and converts it to and from local and central headers. Presence bits in
 * flags record which of size, compressed size (kept in index), CRC and time have been set, and the
 * getters return -1 (0 for the DOS time) when a value is absent. Times are kept in packed DOS
 * form, converted through a shared Calendar; when a header is read, an extended-timestamp extra
 * field overrides the header time because setExtra runs after setDosTime.
 */
package app.zip;

import app.archive.ArchiveEntry;
import app.ui.CharEncoder;
import app.ui.ColorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public final class ZipEntry extends ArchiveEntry {

  /**
   * Bits in flags marking which of size, compressed size, CRC and time have been set.
   */
  private static int hasSize = 0x01;
  private static int hasCompressedSize = 0x02;
  private static int hasCrc = 0x04;
  private static int hasTime = 0x08;

  /**
   * Shared by every entry, so each use is synchronized on it, as Calendar is not thread-safe.
   */
  private static Calendar calendar = Calendar.getInstance();

  private int crc;

  private int time;
  private short flags = 0;
  private short method = -1;
  private byte[] extra = null;
  private String comment = null;

  /**
   * Bit 3 set means CRC and sizes follow the data in a 16-byte descriptor instead of the local
   * header.
   */
  public int generalFlags;

  public final static int EXTENDED_SIGNATURE = 0x08074b50;
  public final static int STORED = 0;
  public final static int DEFLATED = 8;

  public ZipEntry() { }

  public ZipEntry(String name) { setName(name); }

  /**
   * Adds the 30-byte local header, name, extra, data and any descriptor: an 8-byte name, no extra,
   * 100 data bytes and bit 3 give 30 + 8 + 100 + 16 = 154.
   */
  public final int getSizeInFile() {
    if ((flags & hasCompressedSize) == 0)
      return -1;

    int entrySize = 30 + index;

    if (name != null)
      entrySize += CharEncoder.encodedLength(name, CharEncoder.archiveCharset);

    if (extra != null)
      entrySize += extra.length;

    if ((generalFlags & 8) != 0)
      entrySize += 16;

    return entrySize;
  }

  public final boolean readCentralHeader(InputStream in) throws IOException {
    if (ColorUtil.readInt(in) != 0x02014b50)
      return false;

    // Skips the version-made-by and version-needed fields.
    in.skip(4);
    generalFlags = ColorUtil.readShort(in);

    setMethod(ColorUtil.readShort(in));
    setDosTime(ColorUtil.readInt(in));
    setCrc(ColorUtil.readInt(in));
    setIndex(ColorUtil.readInt(in));
    setSize(ColorUtil.readInt(in));

    int nameLen = ColorUtil.readShort(in);
    int extraLen = ColorUtil.readShort(in);
    int commentLen = ColorUtil.readShort(in);

    // Skips disk start, internal attributes and external attributes.
    in.skip(8);
    offset = ColorUtil.readInt(in);

    if (nameLen > 0)
      setName(CharEncoder.readString(in, nameLen, CharEncoder.archiveCharset));

    if (extraLen > 0) {
      byte[] ext = new byte[extraLen];
      in.read(ext, 0, extraLen);
      setExtra(ext);
    }

    if (commentLen > 0)
    {
      String str = CharEncoder.readString(in, commentLen, CharEncoder.archiveCharset);

      if (str != null && str.length() > 0xffff)
        throw new IllegalArgumentException("Comment too long");

      comment = str;
    }
    return true;
  }

  public final int writeCentralHeader(OutputStream os) throws IOException {
    ColorUtil.writeInt(os, 0x02014b50);

    // Version 10 for stored and 20 for deflated data, written both as version made by and as
    // version needed.
    int versionRequired = method == ZipEntry.STORED ? 10 : 20;
    ColorUtil.writeShort(os, versionRequired);

    ColorUtil.writeShort(os, versionRequired);

    ColorUtil.writeShort(os, generalFlags);
    ColorUtil.writeShort(os, method);

    ColorUtil.writeInt(os, getDosTime());
    ColorUtil.writeInt(os, getCrc());
    ColorUtil.writeInt(os, getIndex());
    ColorUtil.writeInt(os, getSize());

    byte[] b = CharEncoder.encode(name, CharEncoder.archiveCharset);

    if (b.length > 0xffff) throw new ZipFormatException("Name too long.");

    byte[] extraField = (extra != null) ? extra : new byte[0];
    byte[] comm = comment != null 
                 ?
                 CharEncoder.encode(comment, CharEncoder.archiveCharset) 
                 :
                 new byte[0];

    if (comm.length > 0xffff) throw new ZipFormatException("Comment too long.");

    ColorUtil.writeShort(os, b.length);
    ColorUtil.writeShort(os, extraField.length);
    ColorUtil.writeShort(os, comm.length);
    // Disk start, internal and external attributes are written as zero.
    ColorUtil.writeShort(os, 0);
    ColorUtil.writeShort(os, 0);
    ColorUtil.writeInt(os, 0);
    ColorUtil.writeInt(os, offset);

    os.write(b);
    os.write(extraField);
    os.write(comm);

    // 46 fixed bytes plus the variable fields; ZipArchive sums this into the directory size.
    return 46 + b.length + extraField.length + comm.length;
  }

  public final boolean readLocalHeader(InputStream in) throws IOException {
    if (ColorUtil.readInt(in) != 0x04034b50)
      return false;

    // Skips the version-needed field; a local header has no version-made-by field.
    in.skip(2);
    generalFlags = ColorUtil.readShort(in);

    setMethod(ColorUtil.readShort(in));
    setDosTime(ColorUtil.readInt(in));
    setCrc(ColorUtil.readInt(in));
    setIndex(ColorUtil.readInt(in));
    setSize(ColorUtil.readInt(in));

    int nameLen = ColorUtil.readShort(in);
    int extraLen = ColorUtil.readShort(in);

    if (nameLen > 0)
      setName(CharEncoder.readString(in, nameLen, CharEncoder.archiveCharset));

    if (extraLen > 0) {
      byte[] ext = new byte[extraLen];
      in.read(ext, 0, extraLen);
      setExtra(ext);
    }

    return true;
  }

  public final int writeLocalHeader(OutputStream os) throws IOException {
    ColorUtil.writeInt(os, 0x04034b50);

    int versionRequired = method == STORED ? 10 : 20;
    ColorUtil.writeShort(os, versionRequired);

    ColorUtil.writeShort(os, generalFlags);
    ColorUtil.writeShort(os, method);

    ColorUtil.writeInt(os, getDosTime());

    // With bit 3 set these three fields are zero, and the real values go in the descriptor after
    // the data.
    if ((generalFlags & 8) == 0) {
      ColorUtil.writeInt(os, getCrc());

      ColorUtil.writeInt(os, getIndex());

      ColorUtil.writeInt(os, getSize());
    } else {
      ColorUtil.writeInt(os, 0);

      ColorUtil.writeInt(os, 0);

      ColorUtil.writeInt(os, 0);
    }

    byte[] b = CharEncoder.encode(name, CharEncoder.archiveCharset);

    if (b.length > 0xffff) throw new ZipFormatException("Name too long.");

    byte[] extraField = (extra != null) ? extra : new byte[0];

    ColorUtil.writeShort(os, b.length);
    ColorUtil.writeShort(os, extraField.length);

    os.write(b);
    os.write(extraField);

    return 30 + b.length + extraField.length;
  }

  private void setDosTime(int time) {
    this.time = time;
    flags |= (short) hasTime;
  }

  private int getDosTime() {
    if ((flags & hasTime) == 0)
      return 0;
    else
      return time;
  }

  public final void setName(String name) {
    if (name.length() > 0xffff)
      throw new IllegalArgumentException("Name too long");
    this.name = name;
  }

  public final String getName() { return name; }

  public final void setTimestamp(long time) {
    synchronized (calendar) {
      calendar.setTime(new Date(time));
      // DOS form: year − 1980 in 7 bits, month 1–12 in 4, day in 5, hour in 5, minute in 6 and
      // seconds halved in 5, so 13:45:31 stores second 15, which reads back as 30.
      int year  = calendar.get(Calendar.YEAR) - 1980;
      int month = calendar.get(Calendar.MONTH) + 1;

      this.time = ((year  & 0x7f) << 25) 
                               |
                               ((month & 0x0f) << 21) 
                               |
                               (calendar.get(Calendar.DATE) << 16)

                               |
                               (calendar.get(Calendar.HOUR_OF_DAY) << 11) 
                               |
                               (calendar.get(Calendar.MINUTE) << 5)

                               |
                               (calendar.get(Calendar.SECOND) >> 1);
    }

    flags |= (short) hasTime;
  }

  public final long getTimestamp() {
    if ((flags & hasTime) == 0)
      return -1L;

    // Reverses setTimestamp in the calendar's time zone; the month goes back to Calendar's
    // zero-based form.
    int sec = 2 * (time & 0x1f);
    int min = (time >> 5) & 0x3f;
    int hrs  = (time >> 11) & 0x1f;
    int day = (time >> 16) & 0x1f;
    int mon = ((time >> 21) & 0xf) - 1;
    int year   = ((time >> 25) & 0x7f) + 1980;

    try {
      synchronized (calendar) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, mon);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hrs);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        return calendar.getTime().getTime();
      }
    } catch (RuntimeException ex) {
      // If the calendar rejects the fields, the time is marked unknown so later calls return -1 at
      // once.
      flags &= ~hasTime;
      return -1L;
    }
  }

  public final void setSize(int size) {
    this.size = size;
    flags |= (short) hasSize;
  }

  public final int getSize() {
    if ((flags & hasSize) != 0)
      return size;

    return -1;
  }

  public final void setIndex(int index) {
    this.index = index;
    flags |= (short) hasCompressedSize;
  }

  public final int getIndex() {
    if ((flags & hasCompressedSize) != 0)
      return index;

    return -1;
  }

  public final void setCrc(int crc) {
    this.crc = crc;
    flags |= (short) hasCrc;
  }

  public final int getCrc() {
    if ((flags & hasCrc) != 0)
      return crc;

    return -1;
  }

  /**
   * Only stored (0) and deflated (8) are accepted, so both header readers throw here on any other
   * method.
   */
  public final void setMethod(int method) {
    if (method != STORED && method != DEFLATED)
      throw new IllegalArgumentException("Method not STORED" 
        + " or DEFLATED");

    this.method = (short) method;
  }

  public final int getMethod() { return method; }

  private void setExtra(byte[] extra) {
    if (extra == null) {
      this.extra = null; return;
    }

    if (extra.length > 0xffff)
      throw new IllegalArgumentException("Extra too long");

    this.extra = extra;

    try {
      int extraPos = 0; // If we find time, set it

      // A record that runs past the array ends the scan through the catch below, and any time
      // already set stays.
      while (extraPos < extra.length) {
        // Each extra record starts with a little-endian 2-byte type and a 2-byte length.
        int type = (extra[extraPos++] & 0xff) | ((extra[extraPos++] & 0xff) << 8);
        int len = (extra[extraPos++] & 0xff) | ((extra[extraPos++] & 0xff) << 8);

        // Only the extended-timestamp record is read; any other record is skipped by its length.
        if (type != 0x5455) {
          extraPos += len;
          continue;
        }

        int flags = extra[extraPos];
        // Bit 0 of the record's flag byte means a 4-byte little-endian modification time follows.
        if ((flags & 1) != 0) {
          long time = (extra[extraPos + 1] & 0xff) 
                | ((extra[extraPos + 2] & 0xff) << 8)

                | ((extra[extraPos + 3] & 0xff) << 16)
                | ((extra[extraPos + 4] & 0xff) << 24);

          // The record holds Unix seconds.
          setTimestamp(time * 1000L);
        }
        extraPos += len;
      }
    } catch (ArrayIndexOutOfBoundsException ex) { }
  }

  public final String toString() { return name; }

  public final int hashCode() { return name.hashCode(); }
} // class ZipEntry
