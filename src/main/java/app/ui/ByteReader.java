package app.ui;

import app.archive.Storage;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads numbers, chars and strings from a storage, forwards and backwards, at the storage's own
 * positions. No method declares a checked exception: the end of the data throws EOFException
 * undeclared.
 */
public final class ByteReader extends Storage {
    private Storage source;
    private DataInputStream data;
    private int markPosition;

    public ByteReader(Storage source) {
        this.source = source;
        // The DataInputStream reads through this object, so readChar and the like follow the
        // current source, also after setSource.
        data = new DataInputStream(this);
    }

    /**
     * Reads another storage from now on, e.g. another state of an edited text.
     */
    public final void setSource(Storage source) {
        // Positions are the new source's own, and the saved mark is kept as it is.
        this.source = source;
    }

    public final int read() {
        try {
            return source.read();
        } catch (Throwable t) {
            // The original exception leaves unchanged, IOException included. The compiler sees no
            // checked exception, so callers catch it as Exception or Throwable.
            throw rethrow(t);
        }
    }

    public final int read(byte[] b) {
        return read(b, 0, b.length);
    }

    /**
     * Fills the whole request unless the data ends first.
     */
    public final int read(byte[] b, int off, int len) {
        try {
            int total = 0;
            int count;
            while (total < len && (count = source.read(b, off + total, len - total)) > 0) {
                total += count;
            }
            // Returns -1 only when nothing was read although bytes were asked for; a request for 0
            // gives 0.
            return total == 0 && len > 0 ? -1 : total;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final int available() {
        try {
            return source.available();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final long skip(long count) {
        int start = getPosition();
        // Goes through seek, so the move stays within the data and a negative count moves back.
        // The result is the distance really moved.
        seek(start + (int) count);
        return getPosition() - start;
    }

    public final void seek(int position) {
        source.seek(position);
    }

    public final int getPosition() {
        return source.getPosition();
    }

    public final int getSize() {
        return source.getSize();
    }

    public final int length() {
        return source.getSize();
    }

    public final void release() throws IOException {
        source.release();
    }

    public final void close() {
        try {
            source.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void mark(int readLimit) {
        markPosition = getPosition();
    }

    public final void reset() {
        seek(markPosition);
    }

    /**
     * Two bytes, high byte first.
     */
    public final char readChar() {
        try {
            return data.readChar();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Big-endian, as DataOutputStream writes it.
     */
    public final int readInt() {
        try {
            return data.readInt();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * A 2-byte length and modified UTF-8, as DataOutputStream.writeUTF writes it.
     */
    public final String readUTF() {
        try {
            return data.readUTF();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the absolute position of the first sig[off..off+len) that starts at or after from
     * and before to, or -1. A negative from is the current position, a negative to is the end.
     * The read position is left where it was.
     */
    public final int findSignature(byte[] sig, int off, int len, int from, int to) {
        // len must be at least 1; with 0, the window shift copies -1 bytes and throws.
        int saved = getPosition();
        if (from < 0) {
            from = saved;
        }
        if (to < 0) {
            to = getSize();
        }
        seek(from);
        // The last len bytes read, oldest first.
        byte[] window = new byte[len];
        int result = -1;
        int b;
        // Each byte read ends a window at pos. The window's start, pos - len + 1, must lie before
        // to.
        for (int pos = from; result < 0 && pos - len + 1 < to && (b = read()) >= 0; pos++) {
            System.arraycopy(window, 1, window, 0, len - 1);
            window[len - 1] = (byte) b;
            int i = 0;
            while (i < len && window[i] == sig[off + i]) {
                i++;
            }
            // The window starts zero-filled, so a match that would begin before from is not
            // counted.
            if (i == len && pos - len + 1 >= from) {
                result = pos - len + 1;
            }
        }
        seek(saved);
        return result;
    }

    /**
     * The byte before the position; the position moves back over it.
     */
    public final int readPreviousByte() {
        // At position 0 the seek stays at 0, so the first byte is returned and the position stays.
        int position = getPosition() - 1;
        seek(position);
        int b = read();
        seek(position);
        return b;
    }

    /**
     * The UTF-8 char before the position, of up to three bytes; the position moves back to its
     * first byte.
     */
    public final char readPreviousUtf8Char() {
        int end = getPosition();
        int start = end;
        int b;
        // Continuation bytes (10xxxxxx) are stepped over back to the lead byte.
        do {
            seek(--start);
            b = read();
        } while ((b & 0xc0) == 0x80 && start > 0 && end - start < 3);
        int ch = b;
        if (end - start > 1) {
            // The lead byte keeps 5 bits of a two-byte char and 4 bits of a three-byte one.
            ch = b & (0xff >> (end - start + 1));
            while (getPosition() < end) {
                // For example, C3 A9: 0xC3 & 0x1f = 0x03, then 0x03 << 6 | 0x29 = 0xE9, which is
                // 'é'.
                ch = ch << 6 | read() & 0x3f;
            }
        }
        // The position is left on the lead byte, so repeated calls walk backwards one char at a
        // time.
        seek(start);
        return (char) ch;
    }

    /**
     * The UTF-16 big-endian char before the position; the position moves back over it.
     */
    public final char readPreviousBigEndianChar() {
        int position = getPosition() - 2;
        seek(position);
        char ch = readChar();
        seek(position);
        return ch;
    }

    public final char readPreviousLittleEndianChar() {
        int position = getPosition() - 2;
        seek(position);
        // Low byte first. Java evaluates the left read() before the right one.
        char ch = (char) (read() | read() << 8);
        seek(position);
        return ch;
    }

    /**
     * Rethrows the specified throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so nothing needs declaring, and the
        // unchecked cast throws the original throwable. The return type lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
