/*
 * Gives a Storage view with position, seek, mark and reset over a file connection whose input
 * stream only reads forward. position counts bytes consumed and, with the file size, bounds every
 * read. Moving backward rewinds the stream to its start, through the stream's own mark set when it
 * was opened or by reopening, then skips forward; release reopens the stream and returns to the
 * same position.
 */
package app.archive;

import app.fileio.FileConnectionApi;

import java.io.IOException;
import java.io.InputStream;

public final class FileStorage extends Storage {
    private FileConnectionApi source;
    private int markPosition;
    private InputStream stream;
    private boolean markSupported;
    /**
     * Bytes consumed from the start of the file, kept in step by read, skip and seek.
     */
    private int position;

    public FileStorage(FileConnectionApi fc) throws IOException {
        setSource(fc);
        position = 0;
        markPosition = 0;
    }

    public final void setSource(FileConnectionApi source) throws IOException {
        close();
        this.source = source;
        stream = source.openInputStream();
        if (markSupported = stream.markSupported()) {
            // The stream mark is set at byte 0 with room for the whole file, so seek can rewind
            // with reset.
            stream.mark(available() + 256);
        }
    }

    public final FileConnectionApi getSource() {
        return source;
    }

    private void checkOpen() {
        try {
            if (source == null) {
                throw new IOException("Stream is closed");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final int available() {
        checkOpen();
        return (int) (source.fileSize() - position);
    }

    public final void close() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        // A null source makes checkOpen fail on every later call.
        source = null;
    }

    public final void mark(int readlimit) {
        // Only records the position; reset seeks back to it, so the stream mark is never needed
        // beyond byte 0 and readlimit goes unused.
        markPosition = position;
    }

    public final int read() throws IOException {
        checkOpen();
        // At end of file -1 is returned without touching the stream.
        if (available() <= 0) {
            return -1;
        } else {
            ++position;
            return stream.read();
        }
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        checkOpen();
        int available;
        if ((available = available()) <= 0) {
            return -1;
        } else {
            // Reads are capped at the bytes left: with 10 left and len 64 the stream is asked for
            // 10; position grows only by what was read.
            if (len > available) {
                len = available;
            }
            if ((len = stream.read(b, off, len)) > 0) {
                position += len;
            }
            return len;
        }
    }

    public final void reset() {
        checkOpen();
        seek(markPosition);
    }

    public final long skip(long numBytes) throws IOException {
        checkOpen();
        // Clamped so position never passes the end of the file. The stream may skip fewer, and
        // position moves by what it skipped.
        if (numBytes > available()) {
            numBytes = available();
        }
        numBytes = stream.skip(numBytes);
        position = (int) (position + numBytes);
        return numBytes;
    }

    public final void seek(int index) {
        try {
            checkOpen();
            if (index == position) {
                return;
            }
            // Targets are clamped to the range 0 to the file size.
            if (index < 0) {
                index = 0;
            } else {
                if (index > getSize()) {
                    index = getSize();
                }
            }
            // Backward moves restart from the start of the file: reset to the mark, or reopen,
            // then skip. From 500 to 100 resets and skips 100. The stream may skip fewer than
            // asked, so skipping goes on until the index, or until it skips nothing.
            if (index < position) {
                if (markSupported) {
                    stream.reset();
                } else {
                    stream.close();
                    stream = source.openInputStream();
                }
                position = 0;
            }
            for (long n; position < index && (n = stream.skip(index - position)) > 0;) {
                position += n;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final int getPosition() {
        return position;
    }

    public final int getSize() {
        checkOpen();
        return (int) source.fileSize();
    }

    public final void release() throws IOException {
        checkOpen();
        int pos = position;
        // position is zeroed before the mark so available() gives the whole file as the read
        // limit.
        position = 0;
        stream.close();
        stream = source.openInputStream();
        if (markSupported = stream.markSupported()) {
            stream.mark(available() + 256);
        }
        // seek moves forward from 0 back to the saved position, for 300 skipping 300 bytes.
        seek(pos);
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
