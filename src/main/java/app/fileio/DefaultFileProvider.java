/*
 * Supplies file access from the platform file API, listing its roots and wrapping opened
 * connections as FileConnectionApi.
 */
package app.fileio;

import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The default global provider of file connections.
 */
public final class DefaultFileProvider
	implements ConnectionProvider
{

	/**
	 * @see app.fileio.ConnectionProvider#listRoots()
	 */
	public final Enumeration listRoots()
	{
		return FileSystemRegistry.listRoots();
	}

	/**
	 * @see app.fileio.ConnectionProvider#wrapConnection(javax.microedition.io.Connection)
	 */
	public final FileConnectionApi wrapConnection(
		Connection connection
	) {
		// The connection must be a FileConnection, since the wrapper's constructor casts it.
		return new WrappedFileAccess(connection);
	}

}
