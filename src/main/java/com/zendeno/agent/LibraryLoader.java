package com.zendeno.agent;

import java.io.File;
import java.util.StringTokenizer;

class LibraryLoader {

    /**
     * Loads the library from the first folder of libraryPath that holds it, else from the JVM's
     * library path.
     */
    static void load(String libName, String libraryPath) {
        if (libraryPath != null) {
            StringTokenizer st = new StringTokenizer(libraryPath, File.pathSeparator);
            while (st.hasMoreTokens()) {
                // mapLibraryName adds the platform's prefix and suffix; for example, "foo" becomes
                // "libfoo.so" on Linux.
                File file = new File(st.nextToken(), System.mapLibraryName(libName));
                if (file.isFile()) {
                    System.load(file.getAbsolutePath());
                    return;
                }
            }
        }
        // Throws UnsatisfiedLinkError when java.library.path does not hold the library either.
        System.loadLibrary(libName);
    }
}
