package app.zip;

import java.io.IOException;

/**
 * A ZIP file or compressed entry whose data cannot be read: a missing signature, a header field
 * out of range or broken compressed data.
 */
public final class ZipFormatException extends IOException {
  /**
   * Extends IOException so that broken archives surface wherever stream reads are already handled.
   */
  public ZipFormatException(String message) { super(message); }
}
