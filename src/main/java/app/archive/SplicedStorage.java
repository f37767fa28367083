package app.archive;

import java.io.IOException;

/**
 * A storage that reads as its base storage with one range replaced by other bytes. The base is
 * never changed, so the previous content stays readable through it (the editor's undo).
 */
public final class SplicedStorage extends Storage {
    private Storage base;
    /**
     * With empty data and start = end = 0, this storage reads exactly as its base.
     */
    private byte[] data = new byte[0];
    // The replaced range [start, end) in base coordinates; data takes its place.
    private int start, end;
    private int position, markPosition;

    public SplicedStorage(Storage base) {
        this.base = base;
    }

    /**
     * Replaces the bytes from start up to end of the base by data. For a base "abcdef",
     * replace("XY", 1, 4) reads as "aXYef".
     */
    public final void replace(byte[] data, int start, int end) {
        // Only one range is kept: a new call replaces the previous one, and start and end are base
        // positions. The position is not moved, so it may lie past the new size.
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public final int available() {
        return getSize() - position;
    }

    public final void close() {
    }

    /**
     * readlimit is ignored, and reset returns to this position however far reading went.
     */
    public final void mark(int readlimit) {
        markPosition = position;
    }

    public final void reset() {
        position = markPosition;
    }

    public final int read() throws IOException {
        int b;
        if (position >= getSize()) {
            return -1;
        } else if (position < start) {
            // The base is positioned before every read, since other storages may move it.
            base.seek(position);
            b = base.read();
        } else if (position < start + data.length) {
            b = data[position - start] & 0xff;
        } else {
            // Maps back past the replaced range. For "aXYef" made from "abcdef", position 3 gives
            // 3 - 1 - 2 + 4 = 4, the 'e'.
            base.seek(position - start - data.length + end);
            b = base.read();
        }
        if (b >= 0) {
            position++;
        }
        return b;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Fills the whole request except at the end, reading across the replaced range.
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        // A request for 0 bytes, or one made at the end, returns -1.
        if (len > available()) {
            len = available();
        }
        if (len <= 0) {
            return -1;
        }
        int done = 0;
        while (done < len) {
            int n;
            if (position < start) {
                base.seek(position);
                // Capped at start, so a base read never runs into the replaced bytes.
                n = base.read(b, off + done, Math.min(len - done, start - position));
            } else if (position < start + data.length) {
                n = Math.min(len - done, start + data.length - position);
                System.arraycopy(data, position - start, b, off + done, n);
            } else {
                base.seek(position - start - data.length + end);
                n = base.read(b, off + done, len - done);
            }
            if (n <= 0) {
                break;
            }
            position += n;
            done += n;
        }
        return done > 0 ? done : -1;
    }

    public final long skip(long n) {
        if (n > available()) {
            n = available();
        }
        position += n;
        return n;
    }

    public final void seek(int pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos > getSize()) {
            pos = getSize();
        }
        position = pos;
    }

    public final int getPosition() {
        return position;
    }

    public final int getSize() {
        // Base size, less the replaced range, plus the new bytes: 6 - 3 + 2 = 5 for the example
        // above.
        return base.getSize() - (end - start) + data.length;
    }

    /**
     * The base is shared with the storages below this one, so release is forwarded to it.
     */
    public final void release() throws IOException {
        base.release();
    }
}
