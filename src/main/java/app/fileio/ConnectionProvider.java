package app.fileio;

import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Supplies filesystem roots and wraps raw connections. FileUtil routes its file access through the
 * single instance passed to setProvider.
 */
public interface ConnectionProvider {

	/**
	 * Lists all roots available in the filesystem.
	 * @return all available roots in the filesystem as an enumeration.
	 */
	public Enumeration listRoots();

	/**
	 * Wraps the specified Connection Object to return a custom
	 * FileConnectionApi Object.
	 * @return a new FileConnectionApi conforming to the FileConnectionApi.
	 */
	public FileConnectionApi wrapConnection(Connection connection);

}
