package app.fileio;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * The API for managing file objects independently of its
 * underlying implementation.
 */
public interface FileConnectionApi
	extends Connection
{

	/**
	 * Closes the file
	 */
	public void close();

	/**
	 * Opens an input stream to the file.
	 * @return a newly opened input stream.
	 */
	public InputStream openInputStream();

	/**
	 * Opens a data input stream to the file.
	 * @return a newly opened data input stream.
	 */
	public DataInputStream openDataInputStream();

	/**
	 * Opens an output stream to the file.
	 * @return a newly opened output stream.
	 */
	public OutputStream openOutputStream();

	/**
	 * Opens an output stream to the file at the specified point.
	 * @param byteOffset the offset, in bytes, to where the stream will start.
	 * @return a newly opened output stream.
	 */
	public OutputStream openOutputStreamAt(long byteOffset);

	/**
	 * Get the total size of the filesystem where the file
	 * originates from.
	 * @return the size of the filesystem where the file originates from.
	 */
	public long totalSize();

	/**
	 * Get the available space that still can be used in the filesystem.
	 * @return the amount of free space available in the filesystem.
	 */
	public long availableSize();

	/**
	 * Get the size of the directory.
	 * @param includeSubs true to include size of subdirectories under the file;
	 * false otherwise.
	 * @return the size of the directory, in bytes.
	 */
	public long directorySize(boolean includeSubs);

	/**
	 * Get the size of the file.
	 * @return the size, in bytes.
	 */
	public long fileSize();

	/**
	 * Checks if the file can be written to.
	 * @return true, if we can write to the file; false otherwise.
	 */
	public boolean canWrite();

	/**
	 * Check if the file is hidden.
	 * @return true if the file is hidden; false otherwise.
	 */
	public boolean isHidden();

	/**
	 * Set the file to be writable or read only.
	 * @param writable true to set the file to be writable;
	 * false to set the file to read-only.
	 */
	public void setWritable(boolean writable);

	/**
	 * Set the file to be hidden or visible.
	 * @param hidden true to set the file to be hidden;
	 * false to set the file to be visible.
	 */
	public void setHidden(boolean hidden);

	/**
	 * List the contents of the directory.
	 * @param filter the filter for the filenames.
	 * @param includeHidden true to include hidden files in the listing;
	 * false otherwise.
	 * @return a list of files in the directory.
	 */
	public Enumeration list(String filter, boolean includeHidden);

	/**
	 * Creates a new empty file.
	 */
	public void create();

	/**
	 * Make this directory.
	 */
	public void mkdir();

	/**
	 * Checks if this file or directory exists.
	 * @return true if this file or directory exists; false otherwise.
	 */
	public boolean exists();

	/**
	 * Checks if this is a directory (folder).
	 * @return true if this is a directory; false otherwise.
	 */
	public boolean isDirectory();

	/**
	 * Deletes the file or directory from the filesystem
	 */
	public void delete();

	/**
	 * Renames the file or directory.
	 * @param name the new name for the file or directory.
	 */
	public void rename(String name);

	/**
	 * Truncates the length of the file.
	 * @param byteOffset the new length for the file.
	 */
	public void truncate(long byteOffset);
 
	/**
	 * Get the name of the file or directory without its path.
	 * @return the name of the file or directory.
	 */
	public String getName();

	/**
	 * Get the path leading to the file itself.
	 * @return the path leading to the file or directory.
	 */
	public String getPath();

	/**
	 * Get the time the file was last modified, in milliseconds.
	 * @return the last modified milliseconds of the file.
	 */
	public long lastModified();

}
