/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.filters.ITypedFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip (and jar) archive helpers.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Extracts the entries of the archive whose names the filter accepts into the directory,
     * keeping their paths below it and replacing existing files.
     *
     * @param filter gets the entry name, e.g. "lib/foo.jar"
     * @throws IOException when the archive cannot be read, a file cannot be written, or an entry
     *           would land outside the directory
     */
    public static void extract(File zipFile, File destDir, ITypedFilter<String> filter) throws IOException {
        Path destPath = destDir.toPath().toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String sName = entry.getName();
                if (!filter.accepts(sName)) {
                    continue;
                }
                Path target = destPath.resolve(sName).normalize();
                if (!target.startsWith(destPath)) {
                    throw new IOException("Zip entry " + sName + " lies outside " + destPath);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream input = zip.getInputStream(entry)) {
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
