/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stream and file helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes the stream, ignoring null and any failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that fails to close
        }
    }

    /**
     * Deletes everything inside the directory, keeping the directory itself. Entries that cannot
     * be deleted are left in place.
     */
    public static void emptyDirectory(File dir) {
        File[] aFiles = dir.listFiles();
        if (aFiles == null) {
            return;
        }
        for (File file : aFiles) {
            if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                emptyDirectory(file);
            }
            file.delete();
        }
    }

    /**
     * Writes the bytes as the whole content of the file, creating missing parent directories.
     */
    public static void writeFile(File file, byte[] aData) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), aData);
    }
}
