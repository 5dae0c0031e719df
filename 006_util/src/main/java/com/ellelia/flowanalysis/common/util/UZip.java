package com.ellelia.flowanalysis.common.util;

import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs directory trees into zip archives and unpacks them again.
 */
public final class UZip {

    private static final int _BUFFER_SIZE = 64 * 1024;

    private UZip() {
    }

    /**
     * Unpacks all entries of a zip archive into the given directory, creating subdirectories as
     * needed. Existing files of the same names are overwritten; other files are left alone. Each
     * file and directory gets the modification time that its entry holds.
     *
     * @param zipFile archive to unpack
     * @param targetDir directory to unpack into (created when missing)
     * @throws IOException when the archive cannot be read, a file cannot be written, or an entry
     *         would land outside <code>targetDir</code>
     */
    public static void unzip(File zipFile, File targetDir) throws IOException {
        // Entry paths are checked against the canonical target, so both sides must be canonical;
        // otherwise a target given through "." or a symlink would reject every entry.
        File canonicalTarget = targetDir.getCanonicalFile();
        canonicalTarget.mkdirs();
        byte[] aBuffer = new byte[_BUFFER_SIZE];
        // Insertion order is kept, so parent directories get their times before their
        // subdirectories.
        Map<File, Long> dirTimes = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Canonicalizing resolves "..", so an entry named "../x" resolves outside the
                // target and is rejected below. Path.startsWith compares whole name elements, so
                // "/out2/x" does not count as inside "/out".
                File target = new File(canonicalTarget, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(canonicalTarget.toPath())) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName()); //$NON-NLS-1$
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    // set after all entries, as writing the files inside changes a directory's time
                    dirTimes.put(target, Long.valueOf(entry.getTime()));
                } else {
                    // An archive may hold "a/b/c.txt" without entries for "a/" and "a/b/", so the
                    // parents are created here.
                    File parent = target.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    // An existing file of the same name is truncated and overwritten.
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(target))) {
                        int read;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((read = zis.read(aBuffer)) != -1) {
                            os.write(aBuffer, 0, read);
                        }
                    }
                    setLastModified(target, entry.getTime());
                }
                zis.closeEntry();
            }
        }
        // Runs after the last file is written and the archive is closed, so no later write changes
        // these times.
        for (Map.Entry<File, Long> dirTime : dirTimes.entrySet()) {
            setLastModified(dirTime.getKey(), dirTime.getValue().longValue());
        }
    }

    private static void setLastModified(File file, long lTime) {
        // -1: the entry holds no time
        if (lTime != -1) {
            file.setLastModified(lTime);
        }
    }

    /**
     * Packs everything under the given directory (not the directory itself) into a zip archive;
     * entry names are the paths relative to <code>sourceDir</code>, separated by '/', and each entry
     * holds the modification time of its file or directory. An existing
     * archive is replaced. Failures are logged; a partly written archive is deleted so that it
     * is never unpacked later.
     *
     * @param sourceDir directory whose contents are packed
     * @param zipFile archive to write
     */
    public static void zipDirectoryContents(File sourceDir, File zipFile) {
        // The absolute file is used because a bare name like "out.zip" has no parent of its own.
        File parent = zipFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        byte[] aBuffer = new byte[_BUFFER_SIZE];
        boolean bSuccess = false;
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            // Top-level entries get an empty prefix, so their names carry no leading '/'.
            addDirectoryContents(zos, sourceDir, "", zipFile.getAbsoluteFile(), aBuffer); //$NON-NLS-1$
            bSuccess = true;
        } catch (IOException ioe) {
            bSuccess = false;
            Logger.INSTANCE.warn("Cannot zip " + sourceDir.getAbsolutePath() + " into " + zipFile.getAbsolutePath(), ioe); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // This also runs when the archive could not be created at all; the delete then has nothing
        // to remove.
        if (!bSuccess) {
            zipFile.delete();
        }
    }

    private static void addDirectoryContents(ZipOutputStream zos, File dir, String sPrefix, File excluded, byte[] aBuffer)
        throws IOException
    {
        // listFiles returns null when dir is not a directory or cannot be read. That part is left
        // out without an error, so a missing sourceDir gives an empty archive.
        File[] aFiles = dir.listFiles();
        if (aFiles == null) {
            return;
        }
        for (File file : aFiles) {
            // The archive's own path is compared with each file's absolute path, so it is never
            // packed into itself.
            if (file.getAbsoluteFile().equals(excluded)) {
                // the archive being written may lie inside the packed directory
                continue;
            }
            String sName = sPrefix + file.getName();
            if (file.isDirectory()) {
                // The trailing '/' is what makes ZipEntry.isDirectory true when the archive is
                // unpacked.
                zos.putNextEntry(newEntry(sName + '/', file));
                // A directory entry has no data and is closed before its children are added.
                zos.closeEntry();
                addDirectoryContents(zos, file, sName + '/', excluded, aBuffer);
            } else {
                zos.putNextEntry(newEntry(sName, file));
                try (InputStream is = new FileInputStream(file)) {
                    int read;
                    while ((read = is.read(aBuffer)) != -1) {
                        zos.write(aBuffer, 0, read);
                    }
                }
                zos.closeEntry();
            }
        }
    }

    private static ZipEntry newEntry(String sName, File file) {
        ZipEntry entry = new ZipEntry(sName);
        entry.setTime(file.lastModified());
        return entry;
    }
}
