package app.fileio;

import app.archive.Archive;
import app.archive.ModuleRegistry;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * This class manages the open archive caches and their reference counts.
 * All methods are static, so the caches are shared.
 */
public final class FileRegistry {

	/**
	 * The open caches, keyed by the archive path (without the "file:///"
	 * prefix) followed by a slash.
	 */
	private static Hashtable caches = new Hashtable();

	/**
	 * The reference counts of the open caches, under the same keys as
	 * {@link #caches}.
	 */
	private static Hashtable refCounts = new Hashtable();

	/**
	 * The number of characters stripped from a URL before its path is used as a cache key.
	 */
	private static int prefixLength = "file:///".length();

	/**
	 * Opens the specified file URL, opening the archives named along its
	 * path as caches where needed.
	 * @param url the URL to open; must start with "file:///".
	 * @param mode the access mode.
	 * @return an open Connection.
	 */
	public static Connection openArchived(
		String url,
		int mode
	) {

		if (url.startsWith("file:///")) {
		
			// Cache keys are this unprefixed path up to and including the slash after an archive
			// segment, e.g. "e:/a.zip/".
			String unprefixed = url.substring(prefixLength);
			int lastDotPos;
			if (unprefixed.endsWith("/")) {

				// Walks dotted segments from the end towards the root, so the innermost open or
				// archive-typed segment is used. Only the last dot of each segment is tried: after
				// a miss, tailPos jumps before that segment's leading slash. When no slash
				// precedes it, tailPos becomes -2 and the loop ends.
				for (
					int tailPos = unprefixed.length() - 1;
					(lastDotPos = unprefixed.lastIndexOf('.', tailPos)) >= 0;
					tailPos = unprefixed.lastIndexOf('/', lastDotPos - 1) - 1
				) {

					int slashPos = unprefixed.indexOf('/', lastDotPos);
					String cacheName = unprefixed.substring(0, slashPos + 1);
					Archive cache = (Archive)caches.get(cacheName);
					if (cache == null) {
						String format = unprefixed.substring(lastDotPos + 1, slashPos);
						// Not an archive extension: look at the preceding path part.
						if (ModuleRegistry.getModuleType(format) != 1)
							continue;
						// The archive file itself is opened recursively, so an archive nested in
						// another archive opens its outer caches first. Outer archives are always
						// opened READ_WRITE, whatever mode was asked for.
						FileConnectionApi stream = (FileConnectionApi)openArchived(
							"file:///" + unprefixed.substring(0, slashPos),
							Connector.READ_WRITE
						);
						cache = (Archive)ModuleRegistry.createModule(
							ModuleRegistry.getAlias(format)
						);
						cache.open(stream, false);
						caches.put(cacheName, cache);
					}
					// Each successful open through a cache adds one reference, including opens
					// made by the recursion above.
					Integer count = (Integer)refCounts.get(cacheName);
					if (count == null)
						refCounts.put(cacheName, new Integer(1));
					else
						refCounts.put(cacheName, new Integer(count.intValue() + 1));

					// The entry path is relative to the archive, e.g. "b/c.txt" for
					// "e:/a.zip/b/c.txt". A trailing-slash URL naming the archive itself gives "".
					return cache.openOutput(unprefixed.substring(slashPos + 1), mode);

				}
			
			} else {
			
				// Only the directory part is searched, so the file's own extension, as in "c.txt",
				// is never taken for an archive.
				String dir = unprefixed.substring(0, unprefixed.lastIndexOf('/'));

				for (
					int tailPos = dir.length() - 1;
					(lastDotPos = dir.lastIndexOf('.', tailPos)) >= 0;
					tailPos = dir.lastIndexOf('/', lastDotPos - 1) - 1
				) {

					int slashPos = unprefixed.indexOf('/', lastDotPos);
					String cacheName = unprefixed.substring(0, slashPos + 1);
					Archive cache = (Archive)caches.get(cacheName);
					if (cache == null) {
						String format = unprefixed.substring(lastDotPos + 1, slashPos);
						// Not an archive extension: look at the preceding path part.
						if (ModuleRegistry.getModuleType(format) != 1)
							continue;
						FileConnectionApi stream = (FileConnectionApi)openArchived(
							"file:///" + unprefixed.substring(0, slashPos),
							Connector.READ_WRITE
						);
						cache = (Archive)ModuleRegistry.createModule(
							ModuleRegistry.getAlias(format)
						);
						cache.open(stream, false);
						caches.put(cacheName, cache);
					}
					Integer count = (Integer)refCounts.get(cacheName);
					if (count == null)
						refCounts.put(cacheName, new Integer(1));
					else
						refCounts.put(cacheName, new Integer(count.intValue() + 1));

					return cache.openOutput(unprefixed.substring(slashPos + 1), mode);

				}

			}
			// No segment named an archive, so the path is opened as a plain file.
			return FileUtil.openFile(unprefixed, mode);

		} else {
		
			throw new IllegalArgumentException("File URL expected");

		}

	}

	/**
	 * Sums the reference counts of the specified cache and of all the
	 * caches whose names start with its name.
	 * @param cacheName the name of the cache.
	 * @return the summed reference count, or 0 if the cache has no count.
	 */
	public static int countRefs(
		String cacheName
	) {
		// A name without a count yields 0, even if longer keys beneath it have counts.
		Integer count = (Integer)refCounts.get(cacheName);
		if (count != null) {
			int sum = count.intValue();
			// childKeys already lists the caches at every depth, so each adds only its own count.
			Enumeration cname = childKeys(cacheName);
			while (cname.hasMoreElements()) {
				Integer child = (Integer)refCounts.get(cname.nextElement());
				if (child != null)
					sum += child.intValue();
			}
			return sum;
		} else {
			return 0;
		}
	}

	/**
	 * Checks whether any cache is open.
	 * @return true if at least one cache is open; false otherwise.
	 */
	public static boolean hasOpen() {
		if (caches.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Checks whether the specified cache is open.
	 * @param cacheName the name of the cache to check.
	 * @return true if a cache with this name is open; false otherwise.
	 */
	public static boolean isOpen(
		String cacheName
	) {
		if (caches.get(cacheName) != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns an enumeration of the currently open caches.
	 * @return an enumeration of the open caches.
	 */
	public static Enumeration openKeys() {
		return caches.keys();
	}

	/**
	 * Collects all cache keys that start with the specified prefix,
	 * other than the prefix itself.
	 * @param prefix the prefix to use for filtering.
	 * @return all keys in the cache with the specified prefix.
	 */
	private static Enumeration childKeys(
		String prefix
	) {
		// Copies the matching keys into a Vector so callers such as release can remove caches
		// while walking the result. Keys end in a slash, so "e:/a.zip/" matches "e:/a.zip/b.zip/"
		// but not "e:/a.zipx/".
		Vector keys = new Vector();
		String key;
		Enumeration all = caches.keys();
		while (all.hasMoreElements()) {
			key = (String)all.nextElement();
			if (key.startsWith(prefix) && ! key.equals(prefix))
				keys.addElement(key);
		}
		return keys.elements();
	}

	/**
	 * Counts all cache keys that start with the specified prefix,
	 * other than the prefix itself.
	 * @param prefix the prefix to use for counting.
	 * @return the number of such keys.
	 */
	public static int countChildren(
		String prefix
	) {
		// Counts every key below the prefix at any depth, not only direct children.
		int count = 0;
		String key;
		Enumeration all = caches.keys();
		while (all.hasMoreElements()) {
			key = (String)all.nextElement();
			if (key.startsWith(prefix) && !key.equals(prefix))
				count++;
		}
		return count;
	}

	/**
	 * Closes the cache with the specified name and all caches whose
	 * names start with it.
	 * @param cacheName the name of a {@link Archive}
	 * to release and close.
	 * @throws IOException if closing a cache fails.
	 */
	public static void release(
		String cacheName
	) throws IOException {
		// Nested caches are closed before their parent because a nested cache reads through a
		// stream opened from the parent's cache.
		Enumeration cname = childKeys(cacheName);
		while (cname.hasMoreElements()) {
			release((String)cname.nextElement());
		}
		// A name with no cache is ignored, which covers keys already removed by an earlier
		// recursive release.
		Archive cache = (Archive)caches.get(cacheName);
		if (cache != null) {
			cache.close();
			caches.remove(cacheName);
			refCounts.remove(cacheName);
		}
	}

	/**
	 * Closes all open caches.
	 * @throws IOException if any cache fails to close.
	 */
	public static void releaseAll() throws IOException {
		// Failures are collected and the loop continues, so one failing cache does not leave the
		// others open. All messages are joined into a single IOException.
		StringBuffer errorInfo = new StringBuffer();
		Enumeration streamKeys = caches.keys();
		while (streamKeys.hasMoreElements()) {
			String key = (String)streamKeys.nextElement();
			try {
				release(key);
			} catch (Exception e) {
				e.printStackTrace();
				if (errorInfo.length() > 0)
					errorInfo.append("; ");
				errorInfo.append(key);
				errorInfo.append(": ");
				errorInfo.append(e.toString());
			}
		}
		if (errorInfo.length() > 0) {
			throw new IOException(errorInfo.toString());
		}
	}

}
