/*
 * Compile-time stand-in for the phone vendor's file API (com.motorola.io.file), which no registry serves.
 * It is compiled against and never packaged: on a phone the vendor's own classes are used, and
 * elsewhere mcp.MultiConnectionProvider's class probe finds no such class and takes another path.
 * Only the members that mcp/ calls are declared.
 */
package com.motorola.io.file;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    InputStream openInputStream() throws IOException;

    DataInputStream openDataInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    OutputStream openOutputStream(long byteOffset) throws IOException;

    long totalSize();

    long availableSize();

    long directorySize(boolean includeSubDirs) throws IOException;

    long fileSize() throws IOException;

    boolean canWrite();

    boolean isHidden();

    void setWritable(boolean writable) throws IOException;

    void setHidden(boolean hidden) throws IOException;

    Enumeration list(String filter, boolean includeHidden) throws IOException;

    void create() throws IOException;

    void mkdir() throws IOException;

    boolean exists();

    boolean isDirectory();

    void delete() throws IOException;

    void rename(String newName) throws IOException;

    void truncate(long byteOffset) throws IOException;

    String getName();

    String getPath();

    long lastModified();
}
