/*
 * Builds a canonical Huffman decoding table from per-symbol code lengths and decodes one symbol at
 * a time from a BitReader. Each lookup entry packs symbol << 4 | code length; a 9-bit peek indexes
 * the primary table directly, and a negative primary entry points to a sub-table for codes of 10
 * to 15 bits. Fixed literal and distance trees are built once at class load.
 */
package app.zip;

final class HuffmanTree {
  private short[] lookup;
  static HuffmanTree fixedLiteralTree;
  static HuffmanTree fixedDistanceTree;

  static { try {
    byte[] literalLengths = new byte[288];
    int i = 0;
    while (i < 144)   literalLengths[i++] = 8;
    while (i < 256)   literalLengths[i++] = 9;
    while (i < 280)   literalLengths[i++] = 7;
    while (i < 288)   literalLengths[i++] = 8;
    fixedLiteralTree = new HuffmanTree(literalLengths);

    byte[] distanceLengths  = new byte[32];
    i = 0;
    while (i < 32)   distanceLengths[i++] = 5;
    fixedDistanceTree = new HuffmanTree(distanceLengths);
  } catch (ZipException ze) { } }

  HuffmanTree(byte[] codeLengths) throws ZipException { 
    buildTable(codeLengths); 
  }

  private void buildTable(byte[] codeLengths) throws ZipException {
    int[] blCount  = new int[16];
    int[] nextCode = new int[16];
    int tableBits = 9;
    int bits;
    int i;

    for (i = 0; i < codeLengths.length; ++i) {
      byte len;
      if ((len = codeLengths[i]) > 0) blCount[len]++;
    }

    int code = 0;
    int tableSize = 1 << tableBits;

    // Codes are left-aligned in 16 bits, so each code of length b adds 1 << (16 - b); for b of 10
    // or more, each 9-bit prefix its range covers (steps of 0x80) needs 2^(b-9) sub-table slots.
    for (bits = 1; bits <= 15; bits++) {
      nextCode[bits] = code;
      code += blCount[bits] << (16 - bits);
      if (bits >= 10) {
        int start = nextCode[bits] & 0x1ff80;
        int end   = code & 0x1ff80;
        tableSize += (end - start) >> (16 - bits);
      }
    }

    // A complete code fills the 16-bit space exactly: two 1-bit codes give 2 × 32768 = 65536 = 64
    // << 10; any other total, all-zero lengths included, is rejected.
    if (code != 64 << 10)
      throw new ZipException("Code lengths don't add up properly.");

    lookup = new short[tableSize];
    int mask = (1 << tableBits) - 1;
    int increment = 1 << 7;
    int treePtr = 1 << tableBits;
    int start;
    int end;

    // Reserve sub-tables for codes longer than 9 bits
    for (bits = 15; bits >= 10; bits--) {
      end = code & 0x1ff80;
      code -= blCount[bits] << (16 - bits);
      start = code & 0x1ff80;

      for (i = start; i < end; i += increment) {
        // Lengths are walked longest first, so a prefix shared by two lengths keeps the longer
        // width; the negated base makes the entry negative, which is how decodeSymbol tells it
        // from a symbol.
        lookup[Bits.reverse(i)] = (short) ((-treePtr << 4) | bits);
        treePtr += 1 << (bits - tableBits);
      }
    }

    for (i = 0; i < codeLengths.length; i++) {
      byte len;
      if ((len = codeLengths[i]) != 0) {
        code = nextCode[len];
        int inc = 1 << (16 - len);
        int revcode = Bits.reverse(code);

        // A short code fills every primary slot whose low len bits match it: a 7-bit code steps by
        // 128 and fills 4 of the 512 slots.
        if (len <= 9) {
          do {
            lookup[revcode] = (short)((i << 4) | len);
            revcode += 1 << len;
          } while (revcode < 1 << tableBits);

        } else {
          // The reserved primary entry gives the sub-table base and its width; slots step by 1 <<
          // len up to 1 << width, indexed by the bits above the first 9.
          short value = lookup[revcode & mask];
          end = 1 << (value & 15);
          int subIndex = -(value >> 4);

          do {
            lookup[subIndex | (revcode >> tableBits)] = 
              (short) ((i << 4) | len);
            revcode += 1 << len;
          } while (revcode < end);
        }

        nextCode[len] += inc;
      }
    }
  }

  final int decodeSymbol(BitReader input) {
    int lookahead, symbol;
    if ((lookahead = input.peekBits(9)) >= 0) {
      if ((symbol = lookup[lookahead]) >= 0) {
        input.skipBits(symbol & 15);
        return symbol >> 4;
      }
      int subTree = -(symbol >> 4);
      int bitlen = symbol & 15;
      if ((lookahead = input.peekBits(bitlen)) >= 0) {
        symbol = lookup[subTree | (lookahead >> 9)];
        input.skipBits(symbol & 15);
        return symbol >> 4;
      } else {
        // Near the end of input, whatever bits remain are peeked, and the symbol is accepted only
        // if its code length fits in them.
        int bits = input.bitsRemaining();
        lookahead = input.peekBits(bits);
        if (((symbol = lookup[subTree | (lookahead >> 9)]) & 15) <= bits) {
          input.skipBits(symbol & 15);
          return symbol >> 4;
        }
      }
    } else {
      int bits = input.bitsRemaining();
      lookahead = input.peekBits(bits);
      if ((symbol = lookup[lookahead]) >= 0 && (symbol & 15) <= bits) {

        input.skipBits(symbol & 15);
        return symbol >> 4;
      }
    }
    // -1 means the remaining bits cannot hold a whole code.
    return -1;
  }
} // class HuffmanTree
