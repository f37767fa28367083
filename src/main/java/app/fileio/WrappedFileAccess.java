package app.fileio;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

/**
 * This class is used for wrapping Connection Objects to FileConnectionApi.
 */
public final class WrappedFileAccess
	implements FileConnectionApi
{

	/**
	 * The FileConnection to wrap.
	 */
	private FileConnection fileConnection;

	/**
	 * Constructs a new WrappedFileAccess Object, using the specified
	 * Connection Object as the file connection.
	 * @param connection the connection to wrap; must be a FileConnection.
	 */
	public WrappedFileAccess(
		Connection connection
	) {
		// Casting in the constructor makes a non-FileConnection fail at wrap time rather than on
		// first use.
		this.fileConnection = (FileConnection)connection;
	}

	/**
	 * @see app.fileio.FileConnectionApi#close()
	 */
	public final void close()
	{
		// Every method delegates one to one without added checks, so exceptions from
		// FileConnection reach the caller unchanged.
		try {
			fileConnection.close();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#openInputStream()
	 */
	public final InputStream openInputStream()
	{
		try {
			return fileConnection.openInputStream();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#openDataInputStream()
	 */
	public final DataInputStream openDataInputStream()
	{
		try {
			return fileConnection.openDataInputStream();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#openOutputStream()
	 */
	public final OutputStream openOutputStream()
	{
		try {
			return fileConnection.openOutputStream();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#openOutputStreamAt(long)
	 */
	public final OutputStream openOutputStreamAt(
		long byteOffset
	) {
		// The offset overload of FileConnection.openOutputStream starts writing at byteOffset.
		try {
			return fileConnection.openOutputStream(byteOffset);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#totalSize()
	 */
	public final long totalSize()
	{
		return fileConnection.totalSize();
	}

	/**
	 * @see app.fileio.FileConnectionApi#availableSize()
	 */
	public final long availableSize()
	{
		return fileConnection.availableSize();
	}

	/**
	 * @see app.fileio.FileConnectionApi#directorySize(boolean)
	 */
	public final long directorySize(
		boolean includeSubs
	) {
		try {
			return fileConnection.directorySize(includeSubs);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#fileSize()
	 */
	public final long fileSize()
	{
		try {
			return fileConnection.fileSize();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#canWrite()
	 */
	public final boolean canWrite()
	{
		return fileConnection.canWrite();
	}

	/**
	 * @see app.fileio.FileConnectionApi#isHidden()
	 */
	public final boolean isHidden()
	{
		return fileConnection.isHidden();
	}

	/**
	 * @see app.fileio.FileConnectionApi#setWritable(boolean)
	 */
	public final void setWritable(
		boolean writable
	) {
		try {
			fileConnection.setWritable(writable);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#setHidden(boolean)
	 */
	public final void setHidden(
		boolean hidden
	) {
		try {
			fileConnection.setHidden(hidden);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#list(java.lang.String, boolean)
	 */
	public final Enumeration list(
		String filter,
		boolean includeHidden
	) {
		// The filter and the hidden flag pass straight through; entry format and order come from
		// FileConnection.list.
		try {
			return fileConnection.list(filter, includeHidden);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#create()
	 */
	public final void create()
	{
		try {
			fileConnection.create();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#mkdir()
	 */
	public final void mkdir()
	{
		try {
			fileConnection.mkdir();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#exists()
	 */
	public final boolean exists()
	{
		return fileConnection.exists();
	}

	/**
	 * @see app.fileio.FileConnectionApi#isDirectory()
	 */
	public final boolean isDirectory()
	{
		return fileConnection.isDirectory();
	}

	/**
	 * @see app.fileio.FileConnectionApi#delete()
	 */
	public final void delete()
	{
		try {
			fileConnection.delete();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#rename(java.lang.String)
	 */
	public final void rename(
		String name
	) {
		// FileConnection.rename takes a new name within the same directory, not a path, so a
		// folder's trailing '/' is left off.
		try {
			fileConnection.rename(name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#truncate(long)
	 */
	public final void truncate(
		long byteOffset
	) {
		// The argument is the new file length; bytes from that offset on are discarded.
		try {
			fileConnection.truncate(byteOffset);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @see app.fileio.FileConnectionApi#getName()
	 */
	public final String getName()
	{
		return fileConnection.getName();
	}

	/**
	 * @see app.fileio.FileConnectionApi#getPath()
	 */
	public final String getPath()
	{
		// getPath plus getName forms the full path. CharEncoder.convert compares these strings to
		// tell source and destination apart.
		return fileConnection.getPath();
	}

	/**
	 * @see app.fileio.FileConnectionApi#lastModified()
	 */
	public final long lastModified()
	{
		return fileConnection.lastModified();
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
