package app.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses what is written to it into another stream.
 */
public final class DeflaterOutput extends OutputStream {
  private OutputStream out;
  private Deflater deflater;
  /**
   * Reused by write(int) so a single byte goes through the same array path as a block write.
   */
  private byte[] one = new byte[1];

  public DeflaterOutput(OutputStream out, Deflater deflater) {
    this.out = out;
    this.deflater = deflater;
  }

  public final void write(int b) throws IOException {
    one[0] = (byte) b;
    write(one, 0, 1);
  }

  public final void write(byte[] b, int off, int len) throws IOException {
    deflater.deflate(b, off, len, out);
  }

  /**
   * Writes the rest of the compressed data, leaving the stream open for more.
   */
  public final void finish() throws IOException {
    deflater.finish(out);
  }

  /**
   * The number of compressed bytes written so far.
   */
  public final int getCompressedSize() {
    return deflater.getTotalOut();
  }

  public final void close() throws IOException {
    // The compressed tail has to be written before out is closed, or the stream would end short of
    // it.
    finish();
    out.close();
  }
}
