/*
 * In-memory Storage over a byte array, either passed in directly or read in full from an
 * InputStream when the object is built. Reads, skips, mark/reset and seek all move a single
 * position within data; mark ignores its read limit. fill only pulls bytes when source is set, and
 * both constructors leave source null, so every byte is already present.
 */
package app.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ArchiveStream extends Storage {
	private InputStream source = null;
	private byte[] data = null;
	private int position;
	private int length;		// number of bytes already filled into data
	private int markPosition;

	public ArchiveStream (InputStream instream) {
		this(instream, true);
	}
    /**
     * Copies the whole stream into data in 8 KB chunks and closes it, so only the array is kept
     * afterwards.
     */
    private ArchiveStream (InputStream instream, boolean defer) {
		try {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;

            try {
                // Copying stops at the first read that returns 0 or -1.
                while ((count = instream.read(buffer)) > 0)
                    outstream.write(buffer, 0, count);
                instream.close(); // we don't need InputStream any longer
                System.gc();

                data = outstream.toByteArray();
                length = data.length;
                outstream.close();
            }
            catch (OutOfMemoryError e) {
                outstream.close();

                throw new IOException("Consider this as \"OutOfMemoryError\"");
            }

			position = 0;
			markPosition = 0;
		}
		catch (Throwable th) { throw sneakyThrow(th); }
	}

	public ArchiveStream (byte[] buffer) {
		source = null;
		data = buffer;
		position = 0;
		length = data.length;
		markPosition = 0;
	}

	public final int available () {
		// Counted from the end of the array, so after seek(data.length) this is 0 and
		// read(byte[],int,int) returns -1.
		return data.length - position;
	}
	public final void close () throws IOException {
		if (source != null) {
			source.close();
			source = null;
		}
		// After close, data is null, so any later read, available or getSize call throws
		// NullPointerException.
		data = null;
        System.gc();	// maybe we can get some free memory
	}
	public final void mark (int readlimit) {
		markPosition = position;
	}
	public final int read () throws IOException {
		if (position >= data.length)
			return -1;

		fill(position);

		// Masking to 0..255 turns a stored (byte)0xF0 into 240, which keeps -1 free to signal end
		// of stream.
		return (data[position++] & 0xFF);
	}
	public final int read (byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	public final int read (byte[] buffer, int offset, int len) throws IOException {
		int alen;
		if ((alen = available()) <= 0)
			return -1;
		// Clamps the request to what is left: with 10 bytes left and len 64, 10 bytes are copied
		// and 10 is returned.
		if (len > alen)
			len = alen;

		fill(position+len-1);

		System.arraycopy(data, position, buffer, offset, len);
		position += len;
		return len;
	}
	public final void reset() {
		position = markPosition;
	}
	public final long skip (long n) {
		if (n>available())
			n = available();
		position += n;
		return n;
	}
	public final void seek(int pos) {
		if (pos == position) return;
		// Targets out of range are clamped: a negative target goes to 0, and a target past the end
		// goes to data.length.
		if (pos<0) { position=0; return; }
		if (pos>data.length)
			{ position=data.length; return; }
		position = pos;
	}
	public final int getPosition() {
		return position;
	}
	public final int getSize() {
		return data.length;
	}
	public final void release() {
	}
	// pulls bytes from the source until data is filled up to pos
	private void fill (int pos) throws IOException {
		if (source != null) {
			while (length <= pos)
				data[length++] = (byte) source.read();
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
