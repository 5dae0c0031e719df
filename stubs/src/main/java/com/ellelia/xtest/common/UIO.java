// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * File and stream helpers. Text files are read and written as UTF-8.
 */
public final class UIO {

  /** No model streams. */
  public static final InputStream[] EMPTY_MODEL_STREAMS = new InputStream[0];

  private UIO() {
  }

  /**
   * Closes the object, ignoring null and any failure to close.
   */
  public static void close(Closeable closeable) {
    IOUtils.close(closeable);
  }

  /**
   * Reads the whole stream (without closing it).
   */
  public static byte[] toByteArray(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Splits the text into lines; a line ends at "\n", "\r\n" or a lone "\r". Text after the last
   * line end forms a last line of its own, so text ending with a line end gives no empty last line.
   *
   * @param bKeepLineSeparators whether each line keeps its line end, so that the lines joined give
   *          back the text
   */
  public static String[] toLines(String sText, boolean bKeepLineSeparators) {
    List<String> lines = new ArrayList<String>();
    int start = 0;
    int length = sText.length();
    int i = 0;
    while (i < length) {
      char c = sText.charAt(i);
      if (c == '\n' || c == '\r') {
        int end = i;
        i++;
        if (c == '\r' && i < length && sText.charAt(i) == '\n') {
          i++;
        }
        lines.add(sText.substring(start, bKeepLineSeparators ? i : end));
        start = i;
      } else {
        i++;
      }
    }
    if (start < length) {
      lines.add(sText.substring(start));
    }
    return lines.toArray(new String[lines.size()]);
  }

  /**
   * @return the file's content, or null when it cannot be read
   */
  public static String readFileIntoString(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Writes the text into the file, replacing its content and creating missing parent directories.
   *
   * @return whether the file was written
   */
  public static boolean writeStringToFile(File file, String sText) {
    try {
      mkParentDirs(file);
      Files.write(file.toPath(), sText.getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * @return hash of the file's bytes, or 0 when the file cannot be read
   */
  public static int fileHash(File file) {
    try {
      byte[] content = Files.readAllBytes(file.toPath());
      int result = 1;
      for (byte b : content) {
        result = 31 * result + b;
      }
      return result;
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Creates the missing parent directories of the file.
   *
   * @return whether the parent directory exists afterwards (true for a file without parent)
   */
  public static boolean mkParentDirs(File file) {
    File parent = file.getAbsoluteFile().getParentFile();
    return parent == null || mkdirs(parent.getPath());
  }

  /**
   * Creates the directory with its missing parents.
   *
   * @return whether the directory exists afterwards
   */
  public static boolean mkdirs(String sPath) {
    File dir = new File(sPath);
    return dir.mkdirs() || dir.isDirectory();
  }

  /**
   * Deletes the files, directories with all their content; null is ignored.
   *
   * @return whether everything was deleted
   */
  public static boolean delete(File[] files) {
    if (files == null) {
      return true;
    }
    boolean bResult = true;
    for (File file : files) {
      if (file.isDirectory()) {
        bResult &= delete(file.listFiles());
      }
      bResult &= file.delete() || !file.exists();
    }
    return bResult;
  }
}
