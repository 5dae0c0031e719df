/*
 * Static file helpers built on java.io and java.nio: path checks, recursive deletion, byte reads
 * and writes, text reads and moving a file into a folder. emptyDirectory and recursivelyRemove
 * call each other to walk a tree depth-first, deleting children before their parent. readFile
 * decodes with the given encoding or the native charset and releases its streams through close,
 * which logs failures rather than throwing them.
 */
package com.ellelia.flowanalysis.common.util;

import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class IOUtil {
    
    public static final String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch(IOException ignore) {
            // When canonical resolution throws, the absolute path is returned, which keeps . and
            // .. segments unresolved.
            return file.getAbsolutePath();
        }
    }

    public static final boolean isPathValid(final String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        try {
            // Only whether parsing throws matters; the path need not exist.
            Paths.get(path);
            return true;
        } catch (InvalidPathException ex) {
            Logger.INSTANCE.warn("Path validation failed, passed path: " + path);
            return false;
        }
    }
    
    /**
     * Recursively deletes all files under given folder, all folders under it,
     * but does not delete <code>dir</code> itself.
     * 
     * @param dir Folder to be cleaned.
     */
    public static void emptyDirectory(File dir) {
        if(dir == null) {
            return;
        }

        // listFiles gives null for a plain file, a missing folder or an unreadable one, so these
        // are left untouched.
        File[] aFiles = dir.listFiles();
        if(aFiles != null) {
            for (int i = 0; i < aFiles.length; i++) {
                File file = aFiles[i];
                recursivelyRemove(file);
            }
        }
    }
    
    /**
     * Recursively deletes file or folder.
     */
    public static void recursivelyRemove(File file) {
        if (file == null) {
            return;
        }

        // A symbolic link to a directory is deleted as a link without emptying it, so the linked
        // folder's contents survive.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            emptyDirectory(file);
        }

        // The result of delete is ignored, so an entry that cannot be removed fails silently.
        file.delete();
    }
    
    public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
        // An existing file is not recreated but is truncated by FileOutputStream before writing.
        if(!file.exists()) {
            UIO.mkParentDirs(file);
            file.createNewFile();
        }
        
        try(FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
    }
    
    public static byte[] readFileToByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
    
    public static void moveFileToDirectory(File file, File dir) throws IOException {
        UIO.mkdirs(dir.getAbsolutePath());
        Path source = file.toPath();
        Path target = new File(dir, file.getName()).toPath();
        // With no copy options, the move fails if dir already holds a file of that name.
        java.nio.file.Files.move(source, target);
    }

    /**
     * Read content of the file
     *
     * @param file
     * @return file content (lines joined with <code>UString.getLineSeparator()</code>)
     * or <code>null</code> if reading failed
     */
    public static String readFile(File file, String sEncoding) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        String sResult = null;
        try {
            fis = new FileInputStream(file);
            if(sEncoding != null) {
                reader = new BufferedReader(new InputStreamReader(fis,sEncoding));
            } else {
                reader = new BufferedReader(new InputStreamReader(fis,EncodingUtil.getNativeEncoding()));
            }
            StringBuilder stringBuilder= new StringBuilder();
            String sLine = null, ls = UString.getLineSeparator();
            while ((sLine = reader.readLine()) != null) {
                // Each line, the last included, gets UString.getLineSeparator() appended, so
                // original line endings are replaced and an empty file yields an empty string.
                stringBuilder.append(sLine).append(ls);
            }
            sResult = stringBuilder.toString();
        } catch (IOException ioe) {
            Logger.INSTANCE.error("Cannot read " + file.getAbsolutePath(), ioe); //$NON-NLS-1$
            // sResult is still null here, so any read failure, including an unsupported encoding
            // name, returns null.
            return sResult;
        } finally {
            close(reader);
            close(fis);
        }
        return sResult;
    }
    public static String readFile(File file) {
        return readFile(file,null);
    }
    
    /**
     * Closes given closeable and logs any exception as error
     * 
     * @param closeable
     */
    public static void close(AutoCloseable closeable) {
        if(closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch(Exception e) {
            Logger.INSTANCE.error("error while closing closeable", e); //$NON-NLS-1$
        }
    }
}
