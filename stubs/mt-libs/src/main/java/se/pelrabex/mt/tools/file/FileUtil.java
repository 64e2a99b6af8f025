// Stand-in for the product's shared library se.pelrabex.mt.tools.file: file helpers.
package se.pelrabex.mt.tools.file;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /** Deletes the file or directory, with everything in it at that time, when the JVM exits. */
    public static void deltreeOnExit(File file) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deltree(file)));
    }

    private static void deltree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deltree(child);
            }
        }
        file.delete();
    }
}
