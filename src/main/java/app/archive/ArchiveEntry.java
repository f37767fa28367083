/*
 * Plain record for one archive entry: its name, size, index, timestamp and the byte offset where
 * its data starts. Unset numbers default to -1 and the name defaults to an empty string. The
 * offset, payload and inMemory fields are public and are read and written directly.
 */
package app.archive;

import app.fileio.FileConnectionApi;

public class ArchiveEntry {
    public int offset;
    protected String name = "";
    protected int size = -1;
    protected int index = -1;

    private long timestamp = -1;

    public FileConnectionApi payload;
    public boolean inMemory;

    public ArchiveEntry() { }

    public ArchiveEntry(String name) { setName(name); }

    public void setName(String newName) { name = newName; }
    public String getName() { return name; }

    public void setSize(int newSize) { size = newSize; }
    public int getSize() { return size; }

    public void setIndex(int newIndex) { index = newIndex; }
    public int getIndex() { return index; }

    public void setTimestamp(long newTimestamp) { timestamp = newTimestamp;	}
    public long getTimestamp() { return timestamp; }
}
