/*
 * Archive format stored as a flat run of records. Each record is a writeUTF name, a 4-byte size
 * and that many data bytes, and the run may end with a 6-byte marker made of an empty name and
 * size -1. readEntries walks the records to build the entry table and the directory tree, and
 * openEntry returns a SliceStream over one entry's bytes. The loaded flag is set once the marker
 * has been written: every edit cuts or overwrites the marker and clears loaded, and
 * writeCentralDirectory appends the marker again and sets loaded. Deletes and renames replace byte
 * ranges through ColorUtil.replaceBytes, then pass the returned shift to shiftOffsets.
 */
package app.archive;

import app.ui.ByteReader;
import app.ui.CharEncoder;
import app.ui.ColorUtil;
import app.ui.Localizer;
import app.ui.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class StyleArchive extends Archive
{
    protected final void readEntries ()
    {
        entries = new Hashtable<String, ArchiveEntry>();
        ByteReader reader = new ByteReader (storage);

        try
        {
            // the reader signals the end of data without declaring it
            if (false)
                throw new EOFException();

            for(;;){
            ArchiveEntry e = new ArchiveEntry();
            // Reads the header in the order addEntry writes it, name first and then size, so
            // offset ends up on the first data byte.
            e.name = reader.readUTF();
            e.size = reader.readInt();
            e.offset = reader.getPosition();

            // The marker record is read but never added to the table.
            if (e.name.length() <= 0 || e.size < 0) break;	// end marker

            entries.put(e.name, e);
            // Skipping the size data bytes lands the reader on the next header.
            reader.skip(e.size);
            addDirectory(e.name);
            }
        }
        catch (EOFException eof)
        {
            // Reaching the end without meeting the marker leaves loaded false, so the next
            // writeCentralDirectory appends a marker.
            loaded = false;
        }
    }

    public final InputStream openEntry (ArchiveEntry e)
    {
        if (e == null)
            return null;

        checkOpen();

        // The slice shares the archive storage but seeks it before every read, so slices read in
        // turns do not disturb each other's place.
        return new SliceStream (storage, e.offset, e.size);
    }

    public final boolean addEntry(Storage instream, String name, long timestamp, boolean overwrite, ProgressListener listener) throws IOException {
        // If getEntry yields null, deleteEntry returns false and nothing is removed, so a new name
        // is simply added.
        if (overwrite)
            deleteEntry (getEntry (name));
        else {
            // Without overwrite, an existing name makes the call return false before anything is
            // written.
            checkWritable();
            ensureLoaded();

            if (entries.containsKey (name))
                return false;
        }

        if (listener != null) {
            listener.setStatusText(Localizer.getStringWithArg(this, 280, name));
            listener.setProgress(0);
            listener.setMaximum(instream != null ? instream.getSize() : 0);
        }

        ArchiveEntry e = new ArchiveEntry();
        e.name = name;
        // A null stream adds an empty entry of size 0.
        e.size = instream != null ? instream.getSize() : 0;

        // when the end marker is present, the new entry overwrites it
        e.offset =
                loaded ?
                        (int) file.fileSize() - 6:
                        (int) file.fileSize();

        // With a marker present, a 100-byte file gets the new header at offset 94, which
        // overwrites the 6-byte marker.
        DataOutputStream outstream = new DataOutputStream (file.openOutputStreamAt (e.offset));
        // The marker is now gone, or was never there, so loaded stays false until
        // writeCentralDirectory runs.
        loaded = false;
        outstream.writeUTF (e.name);

        outstream.writeInt (e.size);
        // offset is where the data starts, after the header just written.
        e.offset += outstream.size();

        if (instream != null) {
            byte buffer[] = new byte[65536];
            int count;

            if (listener != null) {
                while (instream.available() > 0) {
                    count = instream.read(buffer);
                    outstream.write (buffer, 0, count);
                    listener.addProgress (count);
                }
            }
            else
                while (instream.available() > 0) {
                    count = instream.read(buffer);
                    outstream.write (buffer, 0, count);
                }

            // The source stream is closed here, so callers must not reuse it.
            instream.close();
        }

        outstream.close();
        entries.put (e.name, e);
        storage.release();
        addDirectory(e.name);
        return true;
    }

    public final boolean deleteEntry (ArchiveEntry e) throws IOException {
        if (e == null)
            return false;

        checkWritable();
        ensureLoaded();

        // Directory names are removed from the directory tree only; the file and the entry table
        // are left alone.
        if (e.name.endsWith ("/")) {
            // only empty directories can be removed
            if (listDirectory(e.name).hasMoreElements())
                return false;
            removeDirectory(e.name);
            return true;
        }

        if (!entries.containsKey (e.name))
            return false;

        // For inMemory entries the file is not touched; only the table and the tree change.
        if (!e.inMemory) {
            if (loaded) {
                long size = file.fileSize() - 6L;	// cut off the end marker
                file.truncate(size);
            }
            loaded = false;
            // The storage is closed before the file is rewritten and reopened afterwards as a new
            // FileStorage, because its old view of the bytes would be stale.
            storage.close();

            // header: 2-byte name length, encoded name, 4-byte size
            int shift = ColorUtil.replaceBytes(file,
                    new byte[] {},
                    e.offset - (2 + CharEncoder.encodedLength(e.getName(), -1) + 4), e.offset + e.size);
            storage = new FileStorage(file);
            // For a name that encodes to 5 bytes and 100 data bytes, the removed range covers 11
            // header bytes plus 100 data bytes, and the shift replaceBytes returns for it is
            // passed on here.
            shiftOffsets (e.offset, shift);
        }

        entries.remove (e.name);
        removeDirectory(e.name);

        return true;
    }
    public final boolean renameEntry(ArchiveEntry e, String newName)
    {
        try
        {
            // Only entries whose bytes are in the file need their header rewritten; the table and
            // the tree are updated in every case.
            if (!e.inMemory) {
                checkWritable();
                ensureLoaded();

                // measure the old encoded name, then encode the new one
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(s);
                ds.writeUTF(e.name);

                // sizeTerm1 is the old name's encoded length including its 2-byte prefix, for
                // example 7 for "a.txt".
                int sizeTerm1 = s.size();
                // reset empties the same buffer that the DataOutputStream still wraps, so the
                // second writeUTF starts at byte 0.
                s.reset();
                ds.writeUTF(newName);

                byte[] newNameData = s.toByteArray();
                ds.close();

                int shift;            // difference between old and new data segment sizes
                // The marker is cut first so it is not part of the rewritten file, and loaded
                // stays false until writeCentralDirectory adds the marker back.
                if (loaded) file.truncate(file.fileSize() - 6L);
                loaded = false;
                storage.close();
                // The name ends 4 bytes (the size field) before the data.
                shift = ColorUtil.replaceBytes(file, newNameData, e.offset - 4 - sizeTerm1, e.offset - 4);
                storage = new FileStorage(file);
                shiftOffsets(e.offset, shift);
                // The entry's own data sits after its resized name, so its offset moves by the
                // same shift.
                e.offset += shift;
            }

            // The directory tree is renamed before the table is rekeyed under the new name.
            DirectoryTree.renamePath(directories,null,e.name,newName);
            entries.remove(e.name);
            e.name = newName;
            entries.put(newName,e);
            return true;
        }
        catch(Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void writeCentralDirectory() throws IOException
    {
        if (loaded)	// no need to save anything
            return;

        checkWritable();
        // The shared progress display is switched on for this save and put back by restore at the
        // end.
        ProgressListener l = ProgressTracker.getCallback();
        ProgressTracker.activate();
        l.setStatusText (Localizer.getString(this, 300));
        l.setProgress (0);
        l.setMaximum(1);

        // Appended at the current end of the file; when loaded was true, add, delete and rename
        // have already removed the old marker.
        DataOutputStream writer = new DataOutputStream(file.openOutputStreamAt(file.fileSize()));

        // end marker: empty name and negative size
        writer.writeUTF("");
        // Together with the 2-byte empty string, this makes the 6-byte marker that add, delete and
        // rename subtract.
        writer.writeInt(-1);

        l.addProgress(1);
        writer.close();

        // Records that the marker is present, so later edits know to remove or overwrite it.
        loaded = true;
        ProgressTracker.restore();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
