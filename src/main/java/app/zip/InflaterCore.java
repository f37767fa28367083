package app.zip;

import java.io.InputStream;

/**
 * Deflate decoder (RFC 1951): stored blocks, blocks with the fixed codes and blocks with their own
 * Huffman codes, over a 32 KiB window. Without nowrap the data starts with a zlib header
 * (RFC 1950). Broken data throws ZipException.
 */
final class InflaterCore {
  // Base values and extra bits of the length symbols 257-285 and of the distance symbols 0-29.
  static final int[] LENGTH_BASE = {
    3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
    35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
  /**
   * Indexed by symbol minus 257. For example, symbol 265 is index 8: base 11 plus 1 extra bit
   * gives 11 or 12. Symbol 285 is exactly 258, with no extra bits.
   */
  static final int[] LENGTH_EXTRA = {
    0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
    3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
  /**
   * For example, distance code 4 is base 5 plus 1 extra bit, giving 5 or 6. Code 29 reaches up to
   * 24577 + 8191 = 32768, the full window.
   */
  static final int[] DISTANCE_BASE = {
    1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
    257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
  static final int[] DISTANCE_EXTRA = {
    0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
    7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
  // The order in which a block header lists the lengths of the code length codes.
  static final int[] CODE_LENGTH_ORDER = {
    16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

  /**
   * HEADER reads the next block header, or moves to DONE after the last block. STORED copies raw
   * bytes. CODES decodes symbols. DONE makes inflate return -1.
   */
  private static final int HEADER = 0, STORED = 1, CODES = 2, DONE = 3;
  /**
   * The window holds 32768 bytes, and masking with 32767 wraps every position back into 0..32767.
   */
  private static final int WINDOW_MASK = 32767;

  private boolean nowrap;
  private BitReader input;
  private int mode = HEADER;
  private boolean lastBlock;
  private boolean started;
  private HuffmanTree literalTree;
  private HuffmanTree distanceTree;
  private int storedLength;
  /**
   * A match cut short because b is full keeps its rest in copyLength, and the next call copies
   * that rest before reading more input.
   */
  private int copyLength, copyDistance;
  private byte[] window = new byte[WINDOW_MASK + 1];
  private int windowPos;
  private int totalOut;

  InflaterCore(boolean nowrap) {
    this.nowrap = nowrap;
  }

  final void setInput(InputStream in) {
    input = new BitReader(in);
  }

  final boolean finished() {
    return mode == DONE;
  }

  /**
   * Decodes up to len bytes into b; returns the count, or -1 after the last block.
   */
  final int inflate(byte[] b, int off, int len) throws ZipException {
    int n = 0;
    while (n < len) {
      if (copyLength > 0) {
        // A match copies from the window; it may overlap the bytes it produces.
        int count = Math.min(copyLength, len - n);
        copyLength -= count;
        totalOut += count;
        while (count-- > 0) {
          // The copy must go byte by byte: distance 1 with length 4 reads each byte just written,
          // so one byte repeats four times.
          byte value = window[(windowPos - copyDistance) & WINDOW_MASK];
          window[windowPos] = value;
          windowPos = (windowPos + 1) & WINDOW_MASK;
          b[off + n++] = value;
        }
        continue;
      }
      switch (mode) {
      case HEADER:
        // lastBlock is set when its header is read, so DONE is reached only after that block's
        // data is used up.
        if (lastBlock)
          mode = DONE;
        else
          readBlockHeader();
        break;

      case STORED:
        if (storedLength == 0) {
          mode = HEADER;
          break;
        }
        // readBytes may return fewer bytes than asked, and the case is re-entered until
        // storedLength reaches 0.
        int count = input.readBytes(b, off + n, Math.min(storedLength, len - n));
        if (count < 0)
          throw new ZipException("Unexpected end of compressed data");
        storedLength -= count;
        totalOut += count;
        while (count-- > 0) {
          window[windowPos] = b[off + n++];
          windowPos = (windowPos + 1) & WINDOW_MASK;
        }
        break;

      case CODES:
        int symbol = decode(literalTree);
        if (symbol < 256) {
          window[windowPos] = (byte) symbol;
          windowPos = (windowPos + 1) & WINDOW_MASK;
          b[off + n++] = (byte) symbol;
          totalOut++;
        } else if (symbol == 256) {
          mode = HEADER;
        } else {
          // The fixed literal tree also holds symbols 286 and 287, which have no length and are
          // rejected here.
          if ((symbol -= 257) >= 29)
            throw new ZipException("Invalid length code");
          copyLength = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
          if (distanceTree == null || (symbol = decode(distanceTree)) >= 30)
            throw new ZipException("Invalid distance code");
          copyDistance = DISTANCE_BASE[symbol] + bits(DISTANCE_EXTRA[symbol]);
          // totalOut counts every byte since the start, so a match cannot reach before the first
          // decoded byte.
          if (copyDistance > totalOut)
            throw new ZipException("Distance too far back");
        }
        break;

      default:
        // Bytes already decoded in this call are returned first, so -1 comes only from a call that
        // decodes nothing.
        return n > 0 ? n : -1;
      }
    }
    return n;
  }

  private void readBlockHeader() throws ZipException {
    // started keeps the zlib header from being read again at later block headers.
    if (!started && !nowrap) {
      // zlib header: deflate with a window of up to 32 KiB, no preset dictionary.
      int header = bits(8) << 8 | bits(8);
      // Low nibble 8 is deflate, the top nibble 7 or less is the window size, bit 0x20 is the
      // preset dictionary, and the 16-bit value is a multiple of 31. For example, 0x789c passes:
      // 30876 = 31 * 996.
      if ((header & 0x0f20) != 0x0800 || (header >> 12) > 7 || header % 31 != 0)
        throw new ZipException("Invalid zlib header");
    }
    started = true;
    lastBlock = bits(1) == 1;
    switch (bits(2)) {
    case 0:
      // A stored block's lengths start on a byte boundary, so the rest of the current byte is
      // dropped.
      input.alignToByte();
      storedLength = bits(16);
      // LEN is followed by its ones' complement. For example, LEN 5 needs 0xfffa.
      if (bits(16) != (~storedLength & 0xffff))
        throw new ZipException("Stored block length does not match");
      mode = STORED;
      break;

    case 1:
      literalTree = HuffmanTree.fixedLiteralTree;
      distanceTree = HuffmanTree.fixedDistanceTree;
      mode = CODES;
      break;

    case 2:
      readCodeLengths();
      mode = CODES;
      break;

    default:
      throw new ZipException("Invalid block type");
    }
  }

  /**
   * Reads the code lengths of a block with its own codes and builds its two trees.
   */
  private void readCodeLengths() throws ZipException {
    // Ranges: 257..288 literal/length lengths, 1..32 distance lengths and 4..19 code length codes.
    int literals = bits(5) + 257;
    int distances = bits(5) + 1;
    int codeLengthCodes = bits(4) + 4;
    // Code length codes not listed keep length 0 and take no code.
    byte[] lengths = new byte[19];
    for (int i = 0; i < codeLengthCodes; i++)
      lengths[CODE_LENGTH_ORDER[i]] = (byte) bits(3);
    HuffmanTree codeLengthTree = new HuffmanTree(lengths);

    // Literal/length and distance lengths form one sequence; a repeat may cross from one to the
    // other.
    lengths = new byte[literals + distances];
    int i = 0;
    while (i < lengths.length) {
      int symbol = decode(codeLengthTree);
      if (symbol < 16) {
        lengths[i++] = (byte) symbol;
        continue;
      }
      byte value = 0;
      int repeat;
      if (symbol == 16) {
        if (i == 0)
          throw new ZipException("Repeat without a previous length");
        value = lengths[i - 1];
        // Symbol 16 repeats the previous length 3 to 6 times.
        repeat = 3 + bits(2);
      } else if (symbol == 17) {
        // Symbol 17 writes 3 to 10 zeros.
        repeat = 3 + bits(3);
      } else {
        // Symbol 18 writes 11 to 138 zeros.
        repeat = 11 + bits(7);
      }
      // Checked before writing, so a repeat never runs past the declared counts.
      if (i + repeat > lengths.length)
        throw new ZipException("Too many code lengths");
      while (repeat-- > 0)
        lengths[i++] = value;
    }
    // Without a code for symbol 256 the block could never end.
    if (lengths[256] == 0)
      throw new ZipException("No end-of-block code");
    if ((literalTree = buildTree(lengths, 0, literals, 288)) == null)
      throw new ZipException("No literal/length codes");
    // This is null when every distance length is 0. A literal-only block still decodes, and a
    // length symbol then throws "Invalid distance code".
    distanceTree = buildTree(lengths, literals, distances, 32);
  }

  /**
   * Builds a tree for size symbols from count lengths. RFC 1951 allows a single code of one bit
   * (or none) where HuffmanTree wants a complete set, so a single code is paired with the unused
   * last symbol; no code at all gives null.
   */
  private static HuffmanTree buildTree(byte[] lengths, int from, int count, int size) throws ZipException {
    // size is the full symbol count, so lengths past count stay 0.
    byte[] tree = new byte[size];
    System.arraycopy(lengths, from, tree, 0, count);
    int used = 0, last = 0;
    for (int i = 0; i < size; i++) {
      if (tree[i] != 0) {
        used++;
        last = i;
      }
    }
    if (used == 0)
      return null;
    // For example, a single distance code 3 of one bit gets symbol 31 as its partner. Decoding 31
    // throws, since only distances 0-29 are valid.
    if (used == 1 && tree[last] == 1)
      tree[size - 1] = 1;
    return new HuffmanTree(tree);
  }

  private int decode(HuffmanTree tree) throws ZipException {
    int symbol;
    if ((symbol = tree.decodeSymbol(input)) < 0)
      throw new ZipException("Unexpected end of compressed data");
    return symbol;
  }

  private int bits(int n) throws ZipException {
    int value;
    // peekBits is negative at the end of input, and bits are skipped only after a successful peek.
    if ((value = input.peekBits(n)) < 0)
      throw new ZipException("Unexpected end of compressed data");
    input.skipBits(n);
    return value;
  }
} // class InflaterCore
