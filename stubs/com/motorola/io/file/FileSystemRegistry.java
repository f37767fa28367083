/*
 * Compile-time stand-in for the phone vendor's file-system registry (com.motorola.io.file), which no registry
 * serves. It is compiled against and never packaged; see FileConnection beside it. This
 * stand-in knows no roots.
 */
package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    public static Enumeration listRoots() {
        return new Vector().elements();
    }
}
