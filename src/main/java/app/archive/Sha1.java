package app.archive;

/**
 * Implementation of the SHA-1 message digest algorithm.
 * <p/>
 * Note that the implementation relies on additions and left-shift operations which wrap around
 * on overflow.
 */
public final class Sha1 {
    /**
     * Number of bytes processed as of now.
     */
    private long byteCount;

    /**
     * Current 64-byte block for processing.
     */
    private byte[] buffer;

    /**
     * The expanded message schedule of the current block.
     */
    private int[] words = new int[80];

    /**
     * The resulting message digest words.
     */
    private int h0, h1, h2, h3, h4;

    /**
     * Helper method to create the object with default initializers.
     */
    public Sha1() {
        buffer = new byte[64];
        reset();
    }

    /**
     * Updates the hash value with a byte.
     *
     * @param value the input byte to digest.
     */
    public final void update(byte value) {
        // The byte is placed at its position in the 64-byte block, and the block is compressed
        // once its last byte, index 63, is filled.
        int offset = (int) (byteCount % 64);
        byteCount += 1;
        buffer[offset] = value;
        if (offset == 63) processBlock(buffer, 0);
    }

    /**
     * Completes the hash operation and returns the hash value.
     *
     * @return the five words of the hash value.
     */
    public final int[] digest() {
        // Build the padding: a single 1 bit, zeros and the message length in bits
        int index = (int) (byteCount % 64);
        // The padding pads the message to 56 bytes modulo 64, leaving room for the 8-byte bit
        // length. Example: with 60 bytes buffered, 60 zero and marker bytes are added, and with
        // the length that makes 68 bytes, two blocks in all.
        int n = index < 56 ? 56 - index : 120 - index;
        byte[] tail = new byte[n + 8];
        tail[0] = (byte) 128;
        // The bit count is the byte count times 8, written big-endian. It wraps for messages of
        // 2^61 bytes or more.
        long bits = byteCount << 3;
        tail[n++] = (byte) (bits >>> 56);
        tail[n++] = (byte) (bits >>> 48);
        tail[n++] = (byte) (bits >>> 40);
        tail[n++] = (byte) (bits >>> 32);
        tail[n++] = (byte) (bits >>> 24);
        tail[n++] = (byte) (bits >>> 16);
        tail[n++] = (byte) (bits >>> 8);
        tail[n] = (byte) bits;
        // Feed the padding into the buffer and process the completed blocks
        int length = tail.length;
        int q = (int) (byteCount % 64);
        byteCount += length;
        int m = 64 - q;
        int i = 0;
        if (length >= m) {
            System.arraycopy(tail, 0, buffer, q, m);
            processBlock(buffer, 0);
            for (i = m; i + 64 - 1 < length; i += 64) {
                processBlock(tail, i);
            }
            q = 0;
        }
        if (i < length) {
            System.arraycopy(tail, i, buffer, q, length - i);
        }
        // Save the resulting digest
        int[] w = {h0, h1, h2, h3, h4};
        // Reinitialize the internal buffer
        byteCount = 0;
        i = 0;
        while (i < 64) {
            buffer[i++] = (byte) 0;
        }
        reset();
        // Return the resulting digest block
        return w;
    }

    /**
     * Helper method to reset the initial SHA-1 hash values.
     */
    private void reset() {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = -1009589776;
    }

    /**
     * Processes an incoming 64-byte block of bytes.
     *
     * @param data   the input data array
     * @param offset <code>offset</code> into <code>data</code>
     *               where the 64-byte block to process starts.
     */
    private void processBlock(byte[] data, int offset) {
        int temp;
        int A = h0;
        int B = h1;
        int C = h2;
        int D = h3;
        int E = h4;
        int i;
        for (i = 0; i < 16; i++) {
            // The first byte keeps its sign, but shifting it left by 24 discards the sign bits, so
            // no mask is needed.
            words[i] = ((data[offset++]) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255));
        }
        for (i = 16; i < 80; i++) {
            temp = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = ((temp << 1) | (temp >>> 31));
        }

        // Round 1
        for (i = 0; i < 20; i++) {
            // Rotations are made from a shift and an unsigned shift, and the sums rely on int
            // wrap-around.
            temp = ((A << 5) | (A >>> 27)) + ((B & C) | ((~B) & D)) + E + words[i] + 0x5A827999;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
        }

        // Round 2
        for (i = 20; i < 40; i++) {
            temp = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + words[i] + 0x6ED9EBA1;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
        }

        // Round 3
        for (i = 40; i < 60; i++) {
            temp = ((A << 5) | (A >>> 27)) + ((B & C) | (B & D) | (C & D)) + E + words[i] + 0x8F1BBCDC;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
        }

        // Round 4
        for (i = 60; i < 80; i++) {
            temp = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + words[i] + 0xCA62C1D6;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
        }

        // Update h variables
        h0 += A;
        h1 += B;
        h2 += C;
        h3 += D;
        h4 += E;
    }
}
