package app.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Deflate compressor (RFC 1951). LZ77 finds repeated strings in a 32 KiB window through hash
 * chains, searching as hard as DeflaterConstants sets for the level; each block is then sent
 * stored, with the fixed codes or with Huffman codes built for it, whichever is shortest. Without
 * nowrap the data is framed as a zlib stream (RFC 1950) with an Adler-32 checksum.
 */
public final class Deflater {
  private static final int WINDOW_SIZE = 32768;
  private static final int WINDOW_MASK = WINDOW_SIZE - 1;
  private static final int HASH_SIZE = 32768;
  private static final int HASH_MASK = HASH_SIZE - 1;
  // Three bytes shifted in by 5 bits each fill the 15 hash bits.
  private static final int HASH_SHIFT = 5;
  private static final int MIN_MATCH = 3;
  private static final int MAX_MATCH = 258;
  // Bytes kept ahead of the current position so that any match can be checked in full.
  private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
  /**
   * 32768 - 262 = 32506. Distances stay within it, so they fit the signed shorts of
   * symbolDistance, where 0 marks a literal.
   */
  private static final int MAX_DISTANCE = WINDOW_SIZE - MIN_LOOKAHEAD;
  // A 3-byte match further back than this costs more than its three literals.
  private static final int TOO_FAR = 4096;
  /**
   * A full symbol buffer ends the block even when its input is shorter.
   */
  private static final int SYMBOLS_PER_BLOCK = 16384;

  private int level;
  private boolean nowrap;

  // Two window sizes of input: the upper half moves down when the window is full.
  private byte[] window = new byte[2 * WINDOW_SIZE];
  // Hash chains of window positions; 0 ends a chain.
  private short[] head = new short[HASH_SIZE];
  private short[] prev = new short[WINDOW_SIZE];
  private int hash;
  private boolean hashReady;
  private int position;
  private int lookahead;
  private int matchStart;
  /**
   * MIN_MATCH - 1 means no match; lazy matching carries this value on to the next byte.
   */
  private int matchLength = MIN_MATCH - 1;
  /**
   * Set while the byte before position still waits to go out as a literal or as a match start.
   */
  private boolean matchAvailable;

  // The current block: its input starts at blockStart, and its symbols are a literal (distance 0)
  // or a match length - 3 with its distance.
  private int blockStart;
  private int blockLength;
  private byte[] symbolValue = new byte[SYMBOLS_PER_BLOCK];
  private short[] symbolDistance = new short[SYMBOLS_PER_BLOCK];
  private int symbolCount;
  private int[] literalFreq = new int[286];
  private int[] distanceFreq = new int[30];

  private int bitBuffer;
  private int bitCount;
  private OutputStream out;
  private byte[] outBuffer = new byte[4096];
  private int outCount;
  private int totalOut;
  /**
   * Adler-32 starts at 1.
   */
  private int adler = 1;
  private boolean started;
  private boolean finished;

  /**
   * @param level 0 (stored only) to 9 (smallest output)
   * @param nowrap true for raw Deflate data, false for a zlib stream
   */
  public Deflater(int level, boolean nowrap) {
    this.level = level;
    this.nowrap = nowrap;
  }

  /**
   * Compresses len bytes of b; whole blocks are written to out as they are completed.
   */
  final void deflate(byte[] b, int off, int len, OutputStream out) throws IOException {
    // Buffered output goes to the stream of the latest call, including bytes queued before it.
    this.out = out;
    // start writes the zlib header once, before any block.
    start();
    // The checksum covers the uncompressed input.
    if (!nowrap)
      updateAdler(b, off, len);
    while (len > 0) {
      // position + lookahead is the end of the buffered input; a full buffer makes room first.
      if (position + lookahead >= window.length)
        slideWindow();
      int n = Math.min(len, window.length - position - lookahead);
      System.arraycopy(b, off, window, position + lookahead, n);
      lookahead += n;
      off += n;
      len -= n;
      // Without flush, fewer than MIN_LOOKAHEAD bytes stay buffered for the next call.
      compress(false);
    }
  }

  /**
   * Compresses the rest of the input and writes the last block, then for zlib the checksum.
   * Later calls do nothing.
   */
  final void finish(OutputStream out) throws IOException {
    if (finished)
      return;
    this.out = out;
    start();
    compress(true);
    // The last block is written even when empty, since the stream needs a final block.
    flushBlock(true);
    // Pads to a byte; the zlib checksum follows, most significant byte first.
    if (bitCount > 0)
      writeBits(0, 8 - bitCount);
    if (!nowrap) {
      for (int shift = 24; shift >= 0; shift -= 8)
        writeByte(adler >>> shift);
    }
    flushOutput();
    finished = true;
  }

  /**
   * The number of compressed bytes produced so far.
   */
  final int getTotalOut() {
    return totalOut;
  }

  private void start() throws IOException {
    if (started)
      return;
    started = true;
    if (!nowrap) {
      // CMF 0x78: deflate with a 32 KiB window. FLG: the level class in its top two bits, and a
      // check value that makes CMF * 256 + FLG a multiple of 31 (0x78 0xDA for level 9).
      int flags = (level < 2 ? 0 : level < 6 ? 1 : level == 6 ? 2 : 3) << 6;
      // For level 9, 0x7800 + 0xC0 = 30912 leaves 5 mod 31, so 26 is added: 0xC0 + 26 = 0xDA. The
      // four level classes give 78 01, 78 5E, 78 9C and 78 DA, and the preset dictionary bit stays
      // clear.
      flags += 31 - (0x7800 + flags) % 31;
      writeByte(0x78);
      writeByte(flags);
    }
  }

  private void updateAdler(byte[] b, int off, int len) {
    int s1 = adler & 0xffff;
    int s2 = adler >>> 16;
    while (len > 0) {
      // 3800 bytes is the most the sums take before an int could overflow.
      int n = Math.min(len, 3800);
      len -= n;
      while (n-- > 0) {
        s1 += b[off++] & 0xff;
        s2 += s1;
      }
      s1 %= 65521;
      s2 %= 65521;
    }
    adler = (s2 << 16) | s1;
  }

  /**
   * Moves the upper half of the window down, once the current block no longer needs the lower
   * half.
   */
  private void slideWindow() throws IOException {
    // Stored output reads the block's bytes from the window, so a block starting in the lower half
    // is written before that half is overwritten.
    if (blockStart < WINDOW_SIZE)
      flushBlock(false);
    System.arraycopy(window, WINDOW_SIZE, window, 0, WINDOW_SIZE);
    position -= WINDOW_SIZE;
    matchStart -= WINDOW_SIZE;
    blockStart -= WINDOW_SIZE;
    // Positions in the lower half become 0, which ends their chains; the rest move down with the
    // data.
    for (int i = 0; i < HASH_SIZE; i++) {
      int m = head[i] & 0xffff;
      head[i] = (short) (m >= WINDOW_SIZE ? m - WINDOW_SIZE : 0);
    }
    for (int i = 0; i < WINDOW_SIZE; i++) {
      int m = prev[i] & 0xffff;
      prev[i] = (short) (m >= WINDOW_SIZE ? m - WINDOW_SIZE : 0);
    }
  }

  /**
   * Consumes the lookahead while enough of it is there to find the longest match, or all of it
   * when flush is set.
   */
  private void compress(boolean flush) throws IOException {
    switch (DeflaterConstants.COMPRESSION_FUNCTION[level]) {
    case 0:
      while (lookahead > 0) {
        // Level 0 only counts bytes; writeStored reads them from the window later.
        int n = Math.min(lookahead, DeflaterConstants.MAX_STORED_BLOCK - blockLength);
        position += n;
        lookahead -= n;
        blockLength += n;
        if (blockLength == DeflaterConstants.MAX_STORED_BLOCK)
          flushBlock(false);
      }
      break;
    case 1:
      compressFast(flush);
      break;
    default:
      compressLazy(flush);
    }
  }

  /**
   * Greedy matching: every match found is taken.
   */
  private void compressFast(boolean flush) throws IOException {
    // Without flush, MIN_LOOKAHEAD bytes stay ahead so that a match can run its full 258 bytes.
    while (lookahead >= MIN_LOOKAHEAD || (flush && lookahead > 0)) {
      int chain = 0;
      // insertString reads two bytes past pos, so it needs three.
      if (lookahead >= MIN_MATCH)
        chain = insertString(position);
      matchLength = MIN_MATCH - 1;
      // Farther candidates are outside the window, and their distance would not fit the short
      // symbol buffer.
      if (chain != 0 && position - chain <= MAX_DISTANCE)
        matchLength = longestMatch(chain, MIN_MATCH - 1);
      boolean full;
      if (matchLength >= MIN_MATCH) {
        full = tallyMatch(position - matchStart, matchLength);
        lookahead -= matchLength;
        // Example: a 4-byte match at p enters p + 1 to p + 3 and leaves position at p + 4. Longer
        // matches skip hashing, and hashReady is cleared so that the hash restarts at the new
        // position.
        if (matchLength <= DeflaterConstants.MAX_LAZY[level] && lookahead >= MIN_MATCH) {
          // Short matches still enter each of their positions into the hash chains.
          while (--matchLength > 0)
            insertString(++position);
          position++;
        } else {
          position += matchLength;
          hashReady = false;
        }
        matchLength = MIN_MATCH - 1;
      } else {
        full = tallyLiteral(window[position] & 0xff);
        lookahead--;
        position++;
      }
      if (full)
        flushBlock(false);
    }
  }

  /**
   * Lazy matching: a match is taken only if the match at the next byte is not longer.
   */
  private void compressLazy(boolean flush) throws IOException {
    while (lookahead >= MIN_LOOKAHEAD || (flush && lookahead > 0)) {
      int chain = 0;
      if (lookahead >= MIN_MATCH)
        chain = insertString(position);
      // matchLength and matchStart still hold the match found at position - 1.
      int prevLength = matchLength;
      int prevMatch = matchStart;
      matchLength = MIN_MATCH - 1;
      // A previous match of MAX_LAZY or more is taken without a search.
      if (chain != 0 && prevLength < DeflaterConstants.MAX_LAZY[level]
          && position - chain <= MAX_DISTANCE) {
        matchLength = longestMatch(chain, prevLength);
        if (matchLength == MIN_MATCH && position - matchStart > TOO_FAR)
          matchLength = MIN_MATCH - 1;
      }
      if (prevLength >= MIN_MATCH && matchLength <= prevLength) {
        // The match that started at the previous byte wins.
        int maxInsert = position + lookahead - MIN_MATCH;
        boolean full = tallyMatch(position - 1 - prevMatch, prevLength);
        // Byte position - 1 came off the lookahead when it became pending. Example: a 5-byte match
        // at p - 1 covers p - 1 to p + 3; p is already inserted, the loop enters p + 1 to p + 3,
        // and position ends at p + 4.
        lookahead -= prevLength - 1;
        prevLength -= 2;
        while (prevLength-- > 0) {
          if (++position <= maxInsert)
            insertString(position);
        }
        // The byte after the match starts fresh, with nothing pending.
        matchAvailable = false;
        matchLength = MIN_MATCH - 1;
        position++;
        if (full)
          flushBlock(false);
      } else if (matchAvailable) {
        // The previous byte had no better match: it goes out as a literal.
        if (tallyLiteral(window[position - 1] & 0xff))
          flushBlock(false);
        position++;
        lookahead--;
      } else {
        // The first byte is held back one step so that the match at the next byte can be compared.
        matchAvailable = true;
        position++;
        lookahead--;
      }
    }
    // finish writes the block right after this, so the full flag needs no check. Every earlier
    // full tally was flushed, so there is room.
    if (flush && matchAvailable) {
      tallyLiteral(window[position - 1] & 0xff);
      matchAvailable = false;
    }
  }

  /**
   * Enters the string at pos into its hash chain; returns the previous chain head.
   */
  private int insertString(int pos) {
    if (!hashReady) {
      // A new hash is seeded with the first two bytes; each later call shifts in one byte, so
      // calls must cover consecutive positions while hashReady is set.
      hash = ((window[pos] & 0xff) << HASH_SHIFT ^ (window[pos + 1] & 0xff)) & HASH_MASK;
      hashReady = true;
    }
    hash = ((hash << HASH_SHIFT) ^ (window[pos + MIN_MATCH - 1] & 0xff)) & HASH_MASK;
    int chain = head[hash] & 0xffff;
    // Positions p and p + 32768 share a slot; the later one replaces a link that is out of reach
    // anyway.
    prev[pos & WINDOW_MASK] = (short) chain;
    // Positions up to 65535 are stored in a short and read back with & 0xffff.
    head[hash] = (short) pos;
    return chain;
  }

  /**
   * Follows the hash chain from chain for a match longer than bestLength; sets matchStart to the
   * best one found and returns its length.
   */
  private int longestMatch(int chain, int bestLength) {
    int chainLength = DeflaterConstants.MAX_CHAIN[level];
    int niceLength = Math.min(DeflaterConstants.NICE_LENGTH[level], lookahead);
    int maxLength = Math.min(MAX_MATCH, lookahead);
    // Chain positions at or below limit are too far back, and the loop stops there; 0 ends a chain
    // too.
    int limit = position > MAX_DISTANCE ? position - MAX_DISTANCE : 0;
    // Once the match is already good, only a quarter of the chain is searched.
    if (bestLength >= DeflaterConstants.GOOD_LENGTH[level])
      chainLength >>= 2;
    if (bestLength >= maxLength)
      return bestLength;
    byte[] w = window;
    int scan = position;
    do {
      int match = chain;
      // A candidate can only be longer if it also matches at index bestLength, so that byte is
      // checked first. The first two bytes are compared because different strings can share a
      // hash.
      if (w[match + bestLength] != w[scan + bestLength] || w[match] != w[scan]
          || w[match + 1] != w[scan + 1])
        continue;
      int length = 2;
      // maxLength is at most lookahead, so the scan stays inside the buffered input.
      while (length < maxLength && w[scan + length] == w[match + length])
        length++;
      if (length > bestLength) {
        matchStart = match;
        bestLength = length;
        // niceLength is at most maxLength, so a full-length match always ends the search.
        if (length >= niceLength)
          break;
      }
    } while ((chain = prev[chain & WINDOW_MASK] & 0xffff) > limit && --chainLength != 0);
    return bestLength;
  }

  private boolean tallyLiteral(int value) {
    symbolValue[symbolCount] = (byte) value;
    symbolDistance[symbolCount++] = 0;
    literalFreq[value]++;
    blockLength++;
    return symbolCount == SYMBOLS_PER_BLOCK;
  }

  private boolean tallyMatch(int distance, int length) {
    // Lengths 3 to 258 are stored as 0 to 255 and read back with & 0xff.
    symbolValue[symbolCount] = (byte) (length - MIN_MATCH);
    symbolDistance[symbolCount++] = (short) distance;
    // Length codes are the literal/length symbols 257 to 285.
    literalFreq[257 + lengthCode(length)]++;
    distanceFreq[distanceCode(distance)]++;
    blockLength += length;
    return symbolCount == SYMBOLS_PER_BLOCK;
  }

  /**
   * The highest code whose base does not exceed length.
   */
  private static int lengthCode(int length) {
    int code = 28;
    while (InflaterCore.LENGTH_BASE[code] > length)
      code--;
    return code;
  }

  private static int distanceCode(int distance) {
    int code = 29;
    while (InflaterCore.DISTANCE_BASE[code] > distance)
      code--;
    return code;
  }

  /**
   * Writes the current block in the shortest of the three forms and starts a new one.
   */
  private void flushBlock(boolean last) throws IOException {
    // An empty block is skipped unless it is the last, which ends the stream.
    if (blockLength == 0 && !last)
      return;
    // Stored: a 3-bit header, padding to a byte, 4 length bytes and the data, per 65531 bytes.
    int storedBlocks = Math.max(1, (blockLength + DeflaterConstants.MAX_STORED_BLOCK - 1)
        / DeflaterConstants.MAX_STORED_BLOCK);
    // Example: 1000 bytes make one stored block of 42 + 8000 = 8042 bits, an upper bound since the
    // padding may be shorter.
    int storedBits = storedBlocks * 42 + 8 * blockLength;
    if (DeflaterConstants.COMPRESSION_FUNCTION[level] == 0) {
      writeStored(last);
    } else {
      // The end-of-block symbol appears once in every block, so it always gets a code.
      literalFreq[256] = 1;
      byte[] literalLengths = codeLengths(literalFreq, 15);
      byte[] distanceLengths = codeLengths(distanceFreq, 15);

      // The code lengths of both trees, run-length coded with the symbols 16 to 18.
      int literals = 286;
      // The header counts allow no fewer than 257 literal/length codes and 1 distance code.
      while (literals > 257 && literalLengths[literals - 1] == 0)
        literals--;
      int distances = 30;
      while (distances > 1 && distanceLengths[distances - 1] == 0)
        distances--;
      byte[] all = new byte[literals + distances];
      System.arraycopy(literalLengths, 0, all, 0, literals);
      System.arraycopy(distanceLengths, 0, all, literals, distances);
      int[] runs = new int[all.length];
      int runCount = runLengths(all, runs);
      int[] codeLengthFreq = new int[19];
      for (int i = 0; i < runCount; i++)
        codeLengthFreq[runs[i] & 0xff]++;
      // Code length code lengths are sent in 3 bits, so they can be at most 7.
      byte[] codeLengthLengths = codeLengths(codeLengthFreq, 7);
      int codeLengthCodes = 19;
      // At least 4 are sent, counted in CODE_LENGTH_ORDER, since only trailing ones can be left
      // out.
      while (codeLengthCodes > 4
          && codeLengthLengths[InflaterCore.CODE_LENGTH_ORDER[codeLengthCodes - 1]] == 0)
        codeLengthCodes--;

      // 3 header bits, 5 + 5 + 4 bits of counts and 3 bits per code length code; runs of 16, 17
      // and 18 carry 2, 3 and 7 extra bits.
      int dynamicBits = 3 + 14 + 3 * codeLengthCodes
          + 2 * codeLengthFreq[16] + 3 * codeLengthFreq[17] + 7 * codeLengthFreq[18]
          + bitLength(codeLengthFreq, codeLengthLengths)
          + bitLength(literalFreq, literalLengths) + bitLength(distanceFreq, distanceLengths);
      int fixedBits = 3 + bitLength(literalFreq, FIXED_LITERAL_LENGTHS)
          + bitLength(distanceFreq, FIXED_DISTANCE_LENGTHS);
      // Length and distance extra bits are the same in fixed and dynamic blocks, so they are added
      // to both.
      int extraBits = 0;
      for (int i = 0; i < 29; i++)
        extraBits += literalFreq[257 + i] * InflaterCore.LENGTH_EXTRA[i];
      for (int i = 0; i < 30; i++)
        extraBits += distanceFreq[i] * InflaterCore.DISTANCE_EXTRA[i];

      // On a tie the stored form is chosen.
      if (storedBits <= fixedBits + extraBits && storedBits <= dynamicBits + extraBits) {
        writeStored(last);
      } else if (fixedBits <= dynamicBits) {
        // BFINAL in bit 0 and the block type above it: 3 for a last fixed block, 2 otherwise; 5
        // and 4 below for dynamic.
        writeBits(last ? 3 : 2, 3);
        writeSymbols(FIXED_LITERAL_LENGTHS, FIXED_LITERAL_CODES,
            FIXED_DISTANCE_LENGTHS, FIXED_DISTANCE_CODES);
      } else {
        writeBits(last ? 5 : 4, 3);
        writeBits(literals - 257, 5);
        writeBits(distances - 1, 5);
        writeBits(codeLengthCodes - 4, 4);
        for (int i = 0; i < codeLengthCodes; i++)
          writeBits(codeLengthLengths[InflaterCore.CODE_LENGTH_ORDER[i]], 3);
        int[] codeLengthCodesTable = codes(codeLengthLengths);
        for (int i = 0; i < runCount; i++) {
          int symbol = runs[i] & 0xff;
          writeBits(codeLengthCodesTable[symbol], codeLengthLengths[symbol]);
          if (symbol >= 16)
            writeBits(runs[i] >> 8, symbol == 16 ? 2 : symbol == 17 ? 3 : 7);
        }
        writeSymbols(literalLengths, codes(literalLengths),
            distanceLengths, codes(distanceLengths));
      }
    }
    // The next block starts where this one ended in the window.
    blockStart += blockLength;
    blockLength = 0;
    symbolCount = 0;
    for (int i = 0; i < literalFreq.length; i++)
      literalFreq[i] = 0;
    for (int i = 0; i < distanceFreq.length; i++)
      distanceFreq[i] = 0;
  }

  private void writeStored(boolean last) throws IOException {
    int pos = blockStart;
    int remaining = blockLength;
    // At least one block is written, so an empty last block still ends the stream.
    do {
      int n = Math.min(remaining, DeflaterConstants.MAX_STORED_BLOCK);
      remaining -= n;
      writeBits(last && remaining == 0 ? 1 : 0, 3);
      if (bitCount > 0)
        writeBits(0, 8 - bitCount);
      // LEN little endian, then its ones' complement NLEN.
      writeByte(n);
      writeByte(n >> 8);
      writeByte(~n);
      writeByte(~n >> 8);
      while (n-- > 0)
        writeByte(window[pos++]);
    } while (remaining > 0);
  }

  private void writeSymbols(byte[] literalLengths, int[] literalCodes,
      byte[] distanceLengths, int[] distanceCodes) throws IOException {
    for (int i = 0; i < symbolCount; i++) {
      int value = symbolValue[i] & 0xff;
      int distance = symbolDistance[i];
      if (distance == 0) {
        writeBits(literalCodes[value], literalLengths[value]);
      } else {
        int code = lengthCode(value + MIN_MATCH);
        writeBits(literalCodes[257 + code], literalLengths[257 + code]);
        writeBits(value + MIN_MATCH - InflaterCore.LENGTH_BASE[code], InflaterCore.LENGTH_EXTRA[code]);
        code = distanceCode(distance);
        writeBits(distanceCodes[code], distanceLengths[code]);
        writeBits(distance - InflaterCore.DISTANCE_BASE[code], InflaterCore.DISTANCE_EXTRA[code]);
      }
    }
    writeBits(literalCodes[256], literalLengths[256]);
  }

  /**
   * Run-length codes a sequence of code lengths into runs: the symbol in the low byte, the value
   * of its extra bits above it. Returns the number of runs.
   */
  private static int runLengths(byte[] lengths, int[] runs) {
    int count = 0;
    int i = 0;
    while (i < lengths.length) {
      int value = lengths[i];
      int run = 1;
      while (i + run < lengths.length && lengths[i + run] == value)
        run++;
      i += run;
      if (value == 0) {
        // Zero runs use symbol 18 for 11 to 138 and 17 for 3 to 10; shorter rests go as plain
        // zeros. 140 zeros give 18 with extra 127, then two zeros.
        while (run >= 11) {
          int n = Math.min(run, 138);
          runs[count++] = 18 | (n - 11) << 8;
          run -= n;
        }
        if (run >= 3) {
          runs[count++] = 17 | (run - 3) << 8;
          run = 0;
        }
      } else {
        // Other values go once, then 16 repeats them 3 to 6 times: eight 5s give 5, 16 with extra
        // 3, then 5.
        runs[count++] = value;
        run--;
        while (run >= 3) {
          int n = Math.min(run, 6);
          runs[count++] = 16 | (n - 3) << 8;
          run -= n;
        }
      }
      while (run-- > 0)
        runs[count++] = value;
    }
    return count;
  }

  /**
   * Huffman code lengths for the frequencies, none longer than limit. Unused symbols get 0; at
   * least two symbols get a code, so that every code set is complete.
   */
  private static byte[] codeLengths(int[] freq, int limit) {
    byte[] lengths = new byte[freq.length];
    int[] symbols = new int[freq.length];
    int used = 0;
    for (int i = 0; i < freq.length; i++) {
      if (freq[i] > 0) {
        // Insertion sort by frequency, least frequent first.
        int j = used++;
        while (j > 0 && freq[symbols[j - 1]] > freq[i]) {
          symbols[j] = symbols[j - 1];
          j--;
        }
        symbols[j] = i;
      }
    }
    // Example: a block without matches has no distance frequencies, so distance codes 0 and 1 each
    // get length 1.
    if (used < 2) {
      lengths[used == 1 && symbols[0] == 0 ? 1 : 0] = 1;
      if (used == 1)
        lengths[symbols[0]] = 1;
      else
        lengths[1] = 1;
      return lengths;
    }

    // The tree: leaves 0 to used - 1 in frequency order, then the inner nodes in the order they
    // are made, which is also by weight, so the two lightest nodes are always at the front of one
    // of the two lists.
    int[] weight = new int[2 * used - 1];
    int[] parent = new int[2 * used - 1];
    for (int i = 0; i < used; i++)
      weight[i] = freq[symbols[i]];
    int leaf = 0, inner = used, next = used;
    while (next < weight.length) {
      // On equal weights a leaf is taken before an inner node.
      int a = leaf < used && (inner >= next || weight[leaf] <= weight[inner]) ? leaf++ : inner++;
      int b = leaf < used && (inner >= next || weight[leaf] <= weight[inner]) ? leaf++ : inner++;
      weight[next] = weight[a] + weight[b];
      parent[a] = next;
      parent[b] = next;
      next++;
    }
    // Depths, from the root down; a parent always comes after its children.
    int[] depth = weight;
    depth[next - 1] = 0;
    for (int i = next - 2; i >= 0; i--)
      depth[i] = depth[parent[i]] + 1;

    // Codes deeper than the limit are cut to it; then codes are moved down one level until the
    // lengths fit again (each step frees one slot at the limit).
    int[] count = new int[limit + 1];
    for (int i = 0; i < used; i++)
      count[Math.min(depth[i], limit)]++;
    // total is the Kraft sum in units of 2^-limit; more than 1 << limit means too many short
    // codes.
    int total = 0;
    for (int i = 1; i <= limit; i++)
      total += count[i] << (limit - i);
    // Each pass keeps the number of codes and lowers the sum by one.
    while (total > 1 << limit) {
      count[limit]--;
      for (int i = limit - 1; i > 0; i--) {
        if (count[i] > 0) {
          count[i]--;
          count[i + 1] += 2;
          break;
        }
      }
      total--;
    }
    // The longest codes go to the least frequent symbols.
    int symbol = 0;
    for (int length = limit; length > 0; length--) {
      for (int n = count[length]; n > 0; n--)
        lengths[symbols[symbol++]] = (byte) length;
    }
    return lengths;
  }

  /**
   * Canonical codes for the lengths, bit-reversed so that they can be written lowest bit first.
   */
  private static int[] codes(byte[] lengths) {
    int[] lengthCount = new int[16];
    for (int i = 0; i < lengths.length; i++)
      lengthCount[lengths[i]]++;
    // Unused symbols take no part in the canonical numbering.
    lengthCount[0] = 0;
    int[] nextCode = new int[16];
    int code = 0;
    for (int bits = 1; bits < 16; bits++) {
      code = (code + lengthCount[bits - 1]) << 1;
      nextCode[bits] = code;
    }
    int[] codes = new int[lengths.length];
    for (int i = 0; i < lengths.length; i++) {
      int length = lengths[i];
      if (length != 0)
        codes[i] = Bits.reverse(nextCode[length]++) >>> (16 - length);
    }
    return codes;
  }

  private static int bitLength(int[] freq, byte[] lengths) {
    int bits = 0;
    for (int i = 0; i < freq.length; i++)
      bits += freq[i] * lengths[i];
    return bits;
  }

  private static final byte[] FIXED_LITERAL_LENGTHS = new byte[288];
  private static final byte[] FIXED_DISTANCE_LENGTHS = new byte[30];
  private static final int[] FIXED_LITERAL_CODES;
  private static final int[] FIXED_DISTANCE_CODES;

  static {
    for (int i = 0; i < 288; i++)
      FIXED_LITERAL_LENGTHS[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
    for (int i = 0; i < 30; i++)
      FIXED_DISTANCE_LENGTHS[i] = 5;
    FIXED_LITERAL_CODES = codes(FIXED_LITERAL_LENGTHS);
    FIXED_DISTANCE_CODES = codes(FIXED_DISTANCE_LENGTHS);
  }

  private void writeBits(int value, int n) throws IOException {
    // value must fit in n bits; bitCount is below 8 on entry, so n up to 16 fits the int.
    bitBuffer |= value << bitCount;
    bitCount += n;
    while (bitCount >= 8) {
      writeByte(bitBuffer);
      bitBuffer >>>= 8;
      bitCount -= 8;
    }
  }

  /**
   * Queues one byte for out; bytes of a block are written only between whole bits.
   */
  private void writeByte(int value) throws IOException {
    if (outCount == outBuffer.length)
      flushOutput();
    outBuffer[outCount++] = (byte) value;
    // Counts queued bytes too, before they reach out.
    totalOut++;
  }

  private void flushOutput() throws IOException {
    out.write(outBuffer, 0, outCount);
    outCount = 0;
  }
}
