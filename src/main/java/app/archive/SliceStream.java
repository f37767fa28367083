package app.archive;

import java.io.IOException;

/**
 * Read window onto another storage, covering start up to end.
 */
public final class SliceStream extends Storage
{
    private Storage source;
    private int position, mark, start, end, padding;

    public SliceStream(Storage source, int offset, int size) {
        this.source = source;

        // A negative offset becomes 0; a negative size runs the slice to the end of the source.
        if (offset >= 0)
            start = offset;
        else
            start = 0;

        if (size >= 0)
            end = start + size;
        else
            end = source.getSize();

        position = start;
        mark = position;
        padding = 0;
    }

    /**
     * Adds one 0 byte after the slice end; it is returned only once.
     */
    public final void addPadding() {
        padding = 1;
    }

    public final int available() {
        return end-position;
    }

    public final void close() {}

    public final void mark(int readlimit) {
        mark = position;
    }

    public final int read() throws IOException
    {
        if (position >= end) {
            if (padding > 0) {
                padding--;
                return 0;
            }
            return -1;
        }

        // The source is seeked before every byte, so reads start at this slice's position.
        source.seek(position++);
        return source.read();
    }
    public final int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int len) throws IOException
    {
        int alen;

        // Counts the padding, so up to one byte past the slice may be requested. Only the slice's
        // own bytes come from the source; once they or the source run out, the padding 0 is stored
        // right after them and counted.
        if ((alen = available()+padding) <= 0)
            return -1;

        if (len > alen)
            len = alen;

        source.seek(position);
        int rv = source.read(buffer, offset, Math.min(len, available()));

        if (rv > 0)
            position += rv;

        if ((rv < len) && (padding > 0) && (rv < 0 || position >= end)) {
            padding--;
            if (rv < 0)
                rv = 0;
            buffer[offset + rv++] = 0;
        }

        return rv;
    }

    public final void reset() {
        position = mark;
    }

    public final long skip(long n) {
        if (n>available())
            n = available();
        position += n;
        return n;
    }

    public final void seek(int pos) {
        // pos is relative to the slice, as getPosition gives it, and is clamped to start..end.
        pos += start;
        if (pos == position) return;
        if (pos < start)
            pos = start;
        else if (pos > end)
            pos = end;
        position = pos;
    }
    public final int getPosition() {
        // Relative to the slice: start 100 and position 130 give 30.
        return position - start;
    }
    public final int getSize() {
        return end - start;
    }
    /**
     * Forwarded to the shared source, while close does nothing.
     */
    public final void release() throws IOException {
        source.release();
    }
}
