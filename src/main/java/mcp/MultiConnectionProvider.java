/*
 * Chooses, once per run, which file-connection API the device offers, and routes both root listing
 * and connection wrapping to it. detectType caches its result in a static field shared by all
 * instances. On a device with several APIs, the first match in check order wins, and the standard
 * javax API is tested first. When none is found, both methods return null.
 */
package mcp;

import app.fileio.ConnectionProvider;
import app.fileio.FileConnectionApi;
import app.fileio.WrappedFileAccess;
import app.ui.ColorUtil;

import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * This is meta-implementation of ConnectionProvider interface.
 * It identifies FileConnection API present on device and uses specific API implementation.
 */
public class MultiConnectionProvider 
implements ConnectionProvider {

    /**
     * -1 means not yet detected. After the first call it holds 0 (none found) or 1 to 4, matching
     * the switch cases below.
     */
    private static int detectedType = -1;

    private static int detectType() {
        
        if (detectedType < 0) {
            // Checks run in fixed order. For example, a device with only com.motorola.io.file
            // fails the first three tests and gets type 4, which maps to
            // MotorolaTypeBFileConnection.
            if (ColorUtil.isClassAvailable("javax.microedition.io.file.FileConnection")) {
                detectedType = 1;
            } else if (ColorUtil.isClassAvailable("com.siemens.mp.io.file.FileConnection")) {
                detectedType = 2;
            } else if (ColorUtil.isClassAvailable("com.motorola.io.FileConnection")) {
                detectedType = 3;
            } else if (ColorUtil.isClassAvailable("com.motorola.io.file.FileConnection")) {
                detectedType = 4;
            } else {
                detectedType = 0;
            }
        }

        return detectedType;
    }

	public final Enumeration listRoots() {
        switch (detectType()) {
            case 1:
                return FileSystemRegistry.listRoots();
            
            case 2:
                return com.siemens.mp.io.file.FileSystemRegistry.listRoots();

            case 3:
                return com.motorola.io.FileSystemRegistry.listRoots();

            case 4:
                return com.motorola.io.file.FileSystemRegistry.listRoots();
        }
        
        // Reached only for type 0, when no known API was found.
        return null;
    }

	public final FileConnectionApi wrapConnection(final Connection connection) {
        switch (detectType()) {
            case 1:
                return new WrappedFileAccess(connection);

            case 2:
                return new SiemensFileConnection(connection);

            case 3:
                return new MotorolaTypeAFileConnection(connection);

            case 4:
                return new MotorolaTypeBFileConnection(connection);
        }
        
        return null;
    }
}
