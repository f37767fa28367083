package app.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * The uncompressed data of a deflated ZIP entry. Broken data is reported as ZipFormatException.
 */
final class InflatingStream extends InputStream {
  private InputStream in;
  private InflaterCore inflater;
  private int remaining;
  private byte[] one = new byte[1];

  /**
   * @param owner the archive the entry belongs to; in reads the compressed data from its storage
   * @param in the compressed data
   * @param inflater a new decoder for this entry
   * @param size the uncompressed size of the entry; reading ends after it
   */
  InflatingStream(ZipArchive owner, InputStream in, InflaterCore inflater, int size) {
    this.in = in;
    this.inflater = inflater;
    // Reading stops at size bytes, even if more compressed data follows.
    remaining = size;
    inflater.setInput(in);
  }

  public final int read() throws IOException {
    // Masking turns the signed byte into 0..255 so that it cannot be taken for -1.
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  public final int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    if (remaining <= 0)
      return -1;
    if (len > remaining)
      len = remaining;
    int n;
    try {
      n = inflater.inflate(b, off, len);
    } catch (ZipException e) {
      // Rethrown as an IOException subclass so stream callers get it through their usual throws
      // clause.
      throw new ZipFormatException(e.getMessage());
    }
    // Running out before size bytes is a format error, not a normal end of stream.
    if (n < 0)
      throw new ZipFormatException("Compressed data ends before the entry size");
    remaining -= n;
    return n;
  }

  /**
   * The uncompressed bytes still to come.
   */
  public final int available() {
    return remaining;
  }

  public final void close() throws IOException {
    in.close();
  }
}
