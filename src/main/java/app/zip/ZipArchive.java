/*
 * Reads and edits a zip file in place through the Archive base class. Loading looks for the end
 * record 22 bytes from the end, or searches the last 64 KB for its signature, then reads the
 * central directory into entries; if that fails, local headers are scanned instead. Adding,
 * deleting and renaming change the bytes before the directory, keep endRecord.centralDirOffset at
 * the end of entry data and clear loaded. writeCentralDirectory then writes a new directory and
 * end record at that offset and sets loaded again.
 */
package app.zip;

import app.archive.Archive;
import app.archive.ArchiveEntry;
import app.archive.DirectoryTree;
import app.archive.FileStorage;
import app.archive.ProgressTracker;
import app.archive.SliceStream;
import app.archive.Storage;
import app.ui.ByteReader;
import app.ui.CharEncoder;
import app.ui.ColorUtil;
import app.ui.Localizer;
import app.ui.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ZipArchive extends Archive {

  private EndOfCentralDir endRecord = new EndOfCentralDir();
  private static int compressionLevel = 9;

  protected final void readEntries() {
    try {
      try {
        storage.seek(0);
        ByteReader reader = new ByteReader(storage);
        // 22 is the length of an end record with no comment, so a file without a comment has it at
        // size − 22; a comment can push it back by up to 0xffff bytes, hence minPos.
        int pos, end = storage.getSize() - 22;
        int minPos = Math.max(0, end - 0xffff);

        reader.seek(end);
        if (!endRecord.readEndOfCentralDir(reader)) {
          byte[] signature = new byte[4];
          signature[0] = (byte) 'P'; signature[1] = (byte) 'K'; 
          signature[2] = (byte) 5; signature[3] = (byte) 6;

          if ((pos = reader.findSignature(signature, 0, 4, minPos, end)) < 0) {
            entries = new Hashtable();
            throw new ZipFormatException("Central Directory not found, "
              + "probably not a zip file");
          }

          reader.seek(pos);
          endRecord.readEndOfCentralDir(reader);
        }

        // Capacity is one and a half times the count plus one: 10 entries give 16.
        entries = new Hashtable(endRecord.entryCount + endRecord.entryCount / 2 + 1);
        reader.seek(endRecord.centralDirOffset);

        for (int i = 0; i < endRecord.entryCount; i++) {
          ZipEntry entry = new ZipEntry();
          if (!entry.readCentralHeader(reader))
            throw new ZipFormatException("Wrong Central Directory signature");
          entries.put(entry.getName(), entry);
          addDirectory(entry.getName());
        }
      } catch (IOException e) {
        // Any IOException on the directory path switches to scanning local headers; loaded is
        // cleared so that writeCentralDirectory writes a fresh directory.
        checkWritable();
        loaded = false;
        try {
          readLocalHeaders();
        } catch (IOException e2) {
          throw new IOException(e.toString() + ", " + e2.toString());
        }
      }
    } catch (Throwable thrown) {
      // sneakyThrow lets checked exceptions leave a method that declares none.
      throw sneakyThrow(thrown);
    }
  }

  private void readLocalHeaders() throws IOException {
    storage.seek(0);
    ByteReader reader = new ByteReader(storage);
    byte[] signature = new byte[4];
    int pos;
    signature[0] = (byte) 'P'; signature[1] = (byte) 'K'; 
    signature[2] = (byte) 3; signature[3] = (byte) 4;
    entries = new Hashtable();

    // Each match is parsed as a local header at that position and keyed by name; a later header
    // with the same name replaces the earlier one.
    while ((pos = reader.findSignature(signature, 0, 4, -1, -1)) >= 0) {
      reader.seek(pos);
      ZipEntry entry = new ZipEntry();
      entry.readLocalHeader(reader);
      entry.offset = pos;
      entries.put(entry.getName(), entry);
      addDirectory(entry.getName());
    }

    signature[0] = (byte) 'P'; signature[1] = (byte) 'K'; 
    signature[2] = (byte) 5; signature[3] = (byte) 6;
    // The position of an end-record signature, or else the file size, becomes the offset where
    // entry data ends and where new data or the directory is written.
    if ((pos = reader.findSignature(signature, 0, 4, -1, -1)) >= 0)
      endRecord.centralDirOffset = pos;
    else
      endRecord.centralDirOffset = (int) file.fileSize();
  }

  public final boolean addEntry(Storage storage, String entryName, long timeStamp, 
                          boolean replaceEntry, ProgressListener progressListener) 
                          throws IOException {
    // With replaceEntry an existing entry is deleted first, and deleteEntry ignores null; without
    // it, a name already present makes the call return false.
    if (replaceEntry)
      deleteEntry(getEntry(entryName));
    else {
      checkWritable();
      ensureLoaded();
      if (getEntry(entryName) != null)
        return false;
    }

    if (progressListener != null) {
      progressListener.setStatusText(Localizer.getStringWithArg(this, 
        280, entryName));
      progressListener.setProgress(0);
      progressListener.setMaximum(storage.getSize());
    }

    ZipEntry ze = new ZipEntry(entryName);
    // A timestamp of -1 stands for the time of writing.
    if (timeStamp < 0)
      timeStamp = System.currentTimeMillis();

    ze.setTimestamp(timeStamp);
    ze.setMethod(ZipEntry.DEFLATED);
    // Bit 3: the local header gets zeros for CRC and sizes, which are written after the data once
    // known, so the data is streamed in one pass.
    ze.generalFlags = 8;
    // The new entry starts where the central directory began and writes over it;
    // writeCentralDirectory writes the directory again later.
    ze.offset = endRecord.centralDirOffset;

    OutputStream os = file.openOutputStreamAt(endRecord.centralDirOffset);
    loaded = false;
    // centralDirOffset is moved past each part as it is written (header, then data, then
    // descriptor), so it keeps marking the end of entry data.
    endRecord.centralDirOffset +=ze.writeLocalHeader(os);

    Crc32 crc = new Crc32();
    Deflater mDeflater = new Deflater(compressionLevel, true);
    DeflaterOutput cos = new DeflaterOutput(os, mDeflater);

    int uncompressedSize = 0;
    
    // A null storage gives an empty entry of size 0.
    if (storage != null) {
      int read = 0;
      byte[] buffer = new byte[8192];
      
      if (progressListener != null) {
        while (storage.available() > 0) {
          read = storage.read(buffer);
          cos.write(buffer, 0, read);
          crc.updateCrc(buffer, 0, read);
          uncompressedSize += read;
          progressListener.addProgress(read);
        }
      } else {
        while (storage.available() > 0) {
          read = storage.read(buffer);
          cos.write(buffer, 0, read);
          crc.updateCrc(buffer, 0, read);
          uncompressedSize += read;
        }
      }

      storage.close();
    }

    cos.finish();
    // The compressed size is read after finish, once every byte has gone through the deflater.
    int compressedSize = cos.getCompressedSize();
    endRecord.centralDirOffset += compressedSize;

    ze.setSize(uncompressedSize);
    // index holds the compressed size; setIndex also marks it as known, and getSizeInFile needs
    // that mark.
    ze.setIndex(compressedSize);
    ze.setCrc((int)crc.getValue());

    // The descriptor is signature, CRC, compressed size and uncompressed size, 4 bytes each, hence
    // 16.
    if ((ze.generalFlags & 8) != 0) {
      ColorUtil.writeInt(os, ZipEntry.EXTENDED_SIGNATURE);
      ColorUtil.writeInt(os, ze.getCrc());
      ColorUtil.writeInt(os, ze.getIndex());
      ColorUtil.writeInt(os, ze.getSize());
      endRecord.centralDirOffset += 16;
    }

    cos.close();

    entries.put(entryName, ze);
    // this.storage is the archive's own storage, not the storage parameter that was closed above.
    this.storage.release();
    addDirectory(entryName);
    return true;
  }

  /**
   * Removes an entry's bytes from the file. A directory is removed only if it lists nothing; one
   * stored as an entry of its own loses its bytes and record like a file.
   */
  public final boolean deleteEntry(ArchiveEntry entry) 
    throws IOException {
    if (entry == null)
      return false;
    checkWritable();
    ensureLoaded();
    if (entry.getName().endsWith("/")) {
      if (listDirectory(entry.getName()).hasMoreElements())
        return false;
      removeDirectory(entry.getName());
      // getEntry gives a directory as a new entry; its stored record is the one in entries.
      if ((entry = (ArchiveEntry) entries.get(entry.getName())) == null)
        return true;
    }
    if (!entries.containsKey(entry.getName()))
      return false;
    // Entries marked inMemory have no bytes in the file, so only the table and directory tree
    // change.
    if (!entry.inMemory) {
      ZipEntry zipEntry = (ZipEntry)entry;
      // The local header is read again, as in openEntry: its extra field can be longer than the
      // directory's (an access time, say). With bit 3 it holds no sizes, so the directory's count.
      ZipEntry local = new ZipEntry();
      storage.seek(zipEntry.offset);
      local.readLocalHeader(storage);
      local.setIndex(zipEntry.getIndex());
      loaded = false;

      storage.close();
      // The span from the local header through the data and any descriptor is replaced by nothing;
      // the returned delta is added to the directory offset and passed to shiftOffsets.
      int delta = ColorUtil.replaceBytes(file, new byte[0], 
        zipEntry.offset, zipEntry.offset + local.getSizeInFile());
      endRecord.centralDirOffset += delta;
      // Truncating at the new offset drops the old directory bytes beyond it; since loaded is
      // false, writeCentralDirectory will write a new one.
      file.truncate(endRecord.centralDirOffset);
      // storage was closed before the edit, so a new one is opened on the file.
      storage = new FileStorage(file);

      shiftOffsets(zipEntry.offset, delta);
    }
    entries.remove(entry.getName());
    removeDirectory(entry.getName());
    return true;
  }

  public final boolean renameEntry(ArchiveEntry entry, String newName) {
    try {
      if (!entry.inMemory) {
        ZipEntry zipEntry = (ZipEntry)entry;
        checkWritable();
        ensureLoaded();

        byte[] buf = CharEncoder.encode(newName, CharEncoder.archiveCharset);
        loaded = false;

        storage.close();

        // The name starts at byte 30 of the local header; the old name's encoded length gives the
        // span to replace, and delta is the change in length.
        int delta = ColorUtil.replaceBytes(file, buf, zipEntry.offset + 30, 
          zipEntry.offset + 30 + CharEncoder.encodedLength(zipEntry.getName(), 
            CharEncoder.archiveCharset));
        endRecord.centralDirOffset += delta;
        file.truncate(endRecord.centralDirOffset);
        // The new length goes little-endian into the 2-byte field at byte 26, so 300 bytes become
        // 0x2C, 0x01; that replacement keeps the file length.
        int len = buf.length;
        buf = new byte[2];
        buf[0] = (byte) len; buf[1] = (byte)((len >> 8) & 0xff);

        ColorUtil.replaceBytes(file, buf, zipEntry.offset + 26, 
          zipEntry.offset + 26 + 2);
        storage = new FileStorage(file);

        shiftOffsets(zipEntry.offset, delta);
      }

      // For in-memory entries only the directory tree and the table change.
      DirectoryTree.renamePath(directories, null, entry.getName(), newName);
      // The entry is removed under its old key before setName changes the name it is keyed by.
      entries.remove(entry.getName());
      entry.setName(newName);
      entries.put(entry.getName(), entry);
      return true;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final void writeCentralDirectory() throws IOException {
    // Does nothing while the directory on disk is current.
    if (loaded) return;
    checkWritable();

    ProgressListener pl = ProgressTracker.getCallback();
    ProgressTracker.activate();
    pl.setStatusText(Localizer.getStringWithArg(this,
      300, file.getPath()));
    pl.setProgress(0);
    pl.setMaximum(getEntryCount());
    pl.setPercentMode(false);

    Enumeration entriesEnum = getEntries();
    // Size and count are rebuilt from the entries now in the table.
    endRecord.centralDirSize = 0;
    endRecord.entryCount = 0;
    OutputStream os = file.openOutputStreamAt(this.endRecord.centralDirOffset);

    while (entriesEnum.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)entriesEnum.nextElement();
      endRecord.centralDirSize += entry.writeCentralHeader(os);
      endRecord.entryCount++;
      pl.addProgress(1);
    }

    ColorUtil.writeInt(os, EndOfCentralDir.SIGNATURE);

    // Two disk numbers of zero, then the entry count twice: once for this disk and once as the
    // total.
    ColorUtil.writeShort(os, 0);
    ColorUtil.writeShort(os, 0);
    ColorUtil.writeShort(os, endRecord.entryCount);
    ColorUtil.writeShort(os, endRecord.entryCount);

    ColorUtil.writeInt(os, endRecord.centralDirSize);
    ColorUtil.writeInt(os, endRecord.centralDirOffset);

    byte[] b = CharEncoder.encode(endRecord.comment, CharEncoder.archiveCharset);

    ColorUtil.writeShort(os, b.length);
    os.write(b);

    os.flush();
    os.close();

    // Set so that later calls skip the write until an edit clears it again.
    loaded = true;
    pl.setPercentMode(true);
    ProgressTracker.restore();
  }

  public final InputStream openEntry(ArchiveEntry entry) throws IOException {
    ZipEntry zipEntry = (ZipEntry)entry;
    ZipEntry localEntry = new ZipEntry();
    SliceStream in;

    // The local header is parsed to reach the data; its name and extra lengths can differ from the
    // directory's, so the data start is the stream position after it.
    storage.seek(zipEntry.offset);
    if (!localEntry.readLocalHeader(storage))
      throw new ZipFormatException("Wrong Local Header signature");

    in = new SliceStream(storage, storage.getPosition(), zipEntry.getIndex());

    switch (zipEntry.getMethod()) {
    case ZipEntry.STORED:
      return in;

    case ZipEntry.DEFLATED:
      in.addPadding();
      InflaterCore inflater = new InflaterCore(true);
      return new InflatingStream(this, in, inflater, zipEntry.getSize());

    default:
      throw new ZipFormatException("Unknown compression method " 
        + zipEntry.getMethod());
    }
  }

  // Rethrows a checked exception from a method that does not declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
} // class ZipArchive
