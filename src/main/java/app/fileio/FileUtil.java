package app.fileio;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Static helpers for opening files and tracking temporary names. The provider stays null until
 * setProvider is called, so listRoots and openFile fail before that.
 */
public final class FileUtil {

	/**
	 * The global provider of file connections.
	 */
	private static ConnectionProvider provider;

	/**
	 * The list of currently managed temporary filenames.
	 */
	private static Hashtable tempNames = new Hashtable();

	/**
	 * Sets the global ConnectionProvider
	 * @param provider the ConnectionProvider to use
	 */
	public static void setProvider(
		ConnectionProvider provider
	) {
		FileUtil.provider = provider;
	}

	/**
	 * This method opens an access to a cardinal file or an archived file for
	 * reading and writing.
	 * @param url the URL to open, starting with "file://" for files
	 * or without it for any other connection.
	 * @return an open Connection.
	 * @see FileUtil#open(String, int)
	 */
	public static Connection open(
		String url
	) {
		try {
			if (url.startsWith("file://"))
				return FileRegistry.openArchived(url, Connector.READ_WRITE);
			else
				return Connector.open(url);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * This method opens an access to a cardinal file or an archived file
	 * with the specified mode.
	 * @param url the URL to open, starting with "file://" for files
	 * or without it for any other connection.
	 * @param mode the access mode, one of Connector.READ, Connector.WRITE
	 * or Connector.READ_WRITE.
	 * @return an open Connection.
	 * @see FileUtil#open(String)
	 */
	public static Connection open(
		String url,
		int mode
	) {
		try {
			if (url.startsWith("file://"))
				return FileRegistry.openArchived(url, mode);
			else
				return Connector.open(url, mode);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Lists all roots available in the filesystem.
	 * @return all available roots in the filesystem as an enumeration.
	 */
	public static Enumeration listRoots()
	{
		return provider.listRoots();
	}

	/**
	 * Begin accessing the file as specified, optionally using a URL.
	 * @param url the URL to the file or directory.
	 * @param mode a valid access mode, should be one of
	 * READ, WRITE or READ_WRITE.
	 * @return a newly opened FileConnectionApi.
	 * @see javax.microedition.io.Connector#open(String, int)
	 */
	public static FileConnectionApi openFile(
		String url,
		int mode
	) {
		if (!url.startsWith("file:///"))
			url = "file:///" + url;
		try {
			return provider.wrapConnection(
				Connector.open(url, mode)
			);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Creates a temporary name for the specified file.
	 * @param name the source filename to use.
	 * @param dir true if the specified path designates a directory;
	 * false for simple filenames.
	 * @return the temporary name.
	 */
	public static String makeTempName(
		String name,
		boolean dir
	) {
		if (!name.startsWith("/"))
			name = "/" + name;

		String dirName;
		int dotPos;
		// A directory, or a name without a dot, puts the temp name in the directory of the last
		// slash. Otherwise it goes in the directory holding the first dotted segment, e.g.
		// "/e:/a.zip/b/c.txt" gives "e:/~<hex>.tmp" beside the archive.
		if (dir || (dotPos = name.indexOf(".")) < 0) {

			dirName = name.substring(0, name.lastIndexOf('/') + 1);

		} else {

			dirName = name.substring(0, name.lastIndexOf('/', dotPos) + 1);
		
		}

		// The leading slash is stripped from the result.
		String tmpName = (dirName + "~"
			+ Long.toString(System.currentTimeMillis(), 16).toUpperCase()
			+ ".tmp"
		).substring(1);
		// The value is only a marker; isTemp tests whether the key is present. Two calls in the
		// same millisecond in one directory produce the same name and share one entry.
		tempNames.put(tmpName, new Object());
		return tmpName;

	}

	/**
	 * Removes the specified name from the list of temporary names.
	 * @param name the temporary file name.
	 */
	public static void releaseTemp(
		String name
	) {
		// Removing a name that is not registered does nothing.
		tempNames.remove(name);
	}

	/**
	 * Checks whether the specified file name is a temporary file name.
	 * @param name the name to check.
	 * @return true if the object with this name is a temporary file;
	 * false otherwise
	 */
	public static boolean isTemp(
		String name
	) {
		if (tempNames.get(name) != null)
			return true;
		else
			return false;
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
