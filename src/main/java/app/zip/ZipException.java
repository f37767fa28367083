/*
 * Checked exception; HuffmanTree throws it for incomplete code lengths.
 */
package app.zip;

public final class ZipException extends Exception {
  public ZipException() { }
  public ZipException(String string) { super(string); }
}
