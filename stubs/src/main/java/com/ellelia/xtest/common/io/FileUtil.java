/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File name and file tree helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * @return the file name without its last extension, e.g. "foo_1.2.jar" gives "foo_1.2"; a
     *         name with no dot, or whose only dot is the first character, is returned whole
     */
    public static String getNoExtensionName(File file) {
        String sName = file.getName();
        int iDot = sName.lastIndexOf('.');
        return iDot > 0 ? sName.substring(0, iDot) : sName;
    }

    /**
     * @return the text after the last dot of the file name, e.g. "jar" for "foo.jar", or "" when
     *         there is none (see {@link #getNoExtensionName(File)})
     */
    public static String getExtension(File file) {
        String sName = file.getName();
        int iDot = sName.lastIndexOf('.');
        return iDot > 0 ? sName.substring(iDot + 1) : "";
    }

    /**
     * Copies the directory with everything below it into the destination directory, which is
     * created when missing; files that exist there already are replaced. A plain file is copied
     * to the destination path.
     *
     * @throws IOException when the source does not exist or a file cannot be copied
     */
    public static void recursiveCopy(File src, File dest) throws IOException {
        if (!src.exists()) {
            throw new IOException("No such file or directory: " + src);
        }
        if (!src.isDirectory()) {
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Files.createDirectories(dest.toPath());
        File[] aChildren = src.listFiles();
        if (aChildren == null) {
            throw new IOException("Cannot list directory: " + src);
        }
        for (File child : aChildren) {
            recursiveCopy(child, new File(dest, child.getName()));
        }
    }

    /**
     * @return the per-user directory where the tool keeps its local data (".flowanalysis" in the
     *         user's home directory); the context's preferences name no other place
     */
    public static File getLocalStorageDir(IParasoftServiceContext context) {
        return new File(System.getProperty("user.home"), ".flowanalysis");
    }
}
