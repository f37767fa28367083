package app.zip;

/**
 * Bit order helper: Deflate sends Huffman codes starting with their most significant bit, while
 * all other fields start with the least significant one.
 */
final class Bits {
  /**
   * Reverses the low 16 bits: 0x0001 gives 0x8000, 0x00f0 gives 0x0f00.
   */
  static int reverse(int value) {
    int result = 0;
    for (int i = 0; i < 16; i++) {
      // Each step moves the lowest remaining bit of value in at the bottom of result; bits above
      // the low 16 are ignored.
      result = (result << 1) | (value & 1);
      value >>= 1;
    }
    return result;
  }
}
