package app.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of known size that can be positioned anywhere: a file, an archive entry, a slice of
 * another storage or an edited copy of one.
 */
public abstract class Storage extends InputStream {
    /**
     * Moves to an absolute position, kept within 0 and the size.
     */
    public abstract void seek(int position);

    /**
     * Positions and sizes are ints, so a storage holds at most Integer.MAX_VALUE bytes.
     */
    public abstract int getPosition();

    public abstract int getSize();

    /**
     * Opens the underlying stream again at the same position, after its data was written
     * through another stream.
     */
    public abstract void release() throws IOException;

    /**
     * Every subclass must make mark and reset work, since this always answers true.
     */
    public boolean markSupported() {
        return true;
    }
}
