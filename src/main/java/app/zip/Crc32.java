/*
 * Computes a running CRC-32: a 256-entry table built once at class load drives updateCrc, which
 * folds bytes into crc, and getValue returns the result unsigned.
 */
package app.zip;

public final class Crc32 {
  private int crc = 0;
  private static int[] crcTable;

  static {
    int[] table = new int[256], i = {0};
    while (i[0] < 256) {
      int c = i[0];
      int k = 8;
      while (--k >= 0)
        if ((c & 1) != 0)
          { c = 0xedb88320 ^ (c >>> 1); continue; }
        else
          c = c >>> 1;
      table[i[0]] = c;
      i[0]++;
    }

     crcTable = table;
  }


  public Crc32() { }

  public final long getValue() { return (long)crc & 0xffffffffL; }

  public final void reset() { crc = 0; }

  public final void updateCrc(byte[] buffer, int offset, int len) {
    // crc is held in its final, inverted form, so it is flipped before and after the loop; that
    // lets calls chain, and reset's zero starts a fresh checksum.
    int c = ~crc;
    while (--len >= 0)
      c = crcTable[(c ^ buffer[offset++]) & 0xff] ^ (c >>> 8);
    crc = ~c;
  }

  public final void updateCrc(byte[] buffer) { updateCrc(buffer, 0, buffer.length); }
} // class Crc32
