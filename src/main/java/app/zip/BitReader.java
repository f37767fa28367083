package app.zip;

import java.io.InputStream;

/**
 * Reads a byte stream as Deflate bits: the bits of each byte from the lowest one up. The stream is
 * read in chunks, and bits are taken from them only as far as a request needs.
 */
final class BitReader {
  private InputStream in;
  private byte[] chunk = new byte[4096];
  private int chunkPos, chunkLen;
  private int buffer;
  private int count;

  BitReader(InputStream in) {
    this.in = in;
  }

  /**
   * Returns the next n bits (n up to 16), the first one in bit 0, without consuming them; -1 when
   * the stream ends before n bits.
   */
  final int peekBits(int n) {
    while (count < n) {
      int b;
      if ((b = nextByte()) < 0)
        return -1;
      // n is at most 16, so count is at most 15 before the shift and the buffer holds at most 23
      // bits.
      buffer |= b << count;
      count += 8;
    }
    return buffer & ((1 << n) - 1);
  }

  final void skipBits(int n) {
    // n must not exceed count, so peekBits has to fetch those bits first.
    buffer >>>= n;
    count -= n;
  }

  /**
   * The number of bits fetched but not yet consumed.
   */
  final int bitsRemaining() {
    return count;
  }

  /**
   * Drops the bits up to the next byte boundary.
   */
  final void alignToByte() {
    // Bits arrive in whole bytes, so count & 7 is what is left of the partly used byte: 11 held
    // bits leave 3 to drop.
    skipBits(count & 7);
  }

  /**
   * Reads whole bytes after alignToByte: those still in the bit buffer first. Returns the count
   * read, -1 at the end of the stream.
   */
  final int readBytes(byte[] b, int off, int len) {
    int n = 0;
    // Bytes already in the bit buffer come before those still in chunk, so they go out first.
    while (count >= 8 && n < len) {
      b[off + n++] = (byte) buffer;
      skipBits(8);
    }
    while (n < len && fill()) {
      int c = Math.min(len - n, chunkLen - chunkPos);
      System.arraycopy(chunk, chunkPos, b, off + n, c);
      chunkPos += c;
      n += c;
    }
    // A short count means the stream ended; -1 comes only when no byte was read.
    return n > 0 ? n : -1;
  }

  private int nextByte() {
    return fill() ? chunk[chunkPos++] & 0xff : -1;
  }

  /**
   * Reads the next chunk once the current one is used up; false at the end of the stream.
   * IOExceptions leave undeclared.
   */
  private boolean fill() {
    try {
      if (chunkPos >= chunkLen) {
        chunkPos = 0;
        // A read of zero bytes is taken as the end too.
        if ((chunkLen = in.read(chunk, 0, chunk.length)) <= 0) {
          chunkLen = 0;
          return false;
        }
      }
      return true;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked, so the original exception, checked or not, is thrown unchanged.
    throw (T) thrown;
  }
}
