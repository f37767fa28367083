/*
 * Holds deflate tuning tables indexed by compression level 0 to 9, plus a stored-block limit that
 * evaluates to 65531; COMPRESSION_FUNCTION maps each level to one of 0, 1 or 2.
 */
package app.zip;

final class DeflaterConstants {

  static final int MAX_STORED_BLOCK = Math.min(65535, 65531);

  static final int[] GOOD_LENGTH = {
    /* 0   1   2   3   4   5   6   7   8   9 */
    0,  4,  4,  4,  4,  8,  8,  8,  32, 32};

  static final int[] MAX_LAZY = {
   /* 0   1   2   3   4   5   6   7   8   9 */
    0,  4,  5,  6,  4,  16, 16, 32, 128, 258};

  static final int[] NICE_LENGTH = {
    /* 0   1   2   3   4   5   6   7   8   9 */
    0,  8, 16, 32, 16, 32, 128, 128, 258, 258};

  static final int[] MAX_CHAIN = {
    /* 0   1   2   3   4   5   6    7    8     9 */
    0,  4,  8,  32, 16, 32, 128, 256, 1024, 4096};

  static final int[] COMPRESSION_FUNCTION = {
    /* 0 1 2 3 4 5 6 7 8 9 */
    0, 1, 1, 1, 1, 2, 2, 2, 2, 2 };
} // class DeflaterConstants
