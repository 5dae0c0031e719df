// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;

import java.io.File;

/**
 * Helpers for {@link ITestableInput}s.
 */
public final class TestableInputUtil {

  private TestableInputUtil() {
  }

  /**
   * @return the file of a file input, or null for other inputs
   */
  public static File getFile(ITestableInput input) {
    return input instanceof IFileTestableInput ? ((IFileTestableInput)input).getFileLocation() : null;
  }

  /**
   * @return the absolute path of a file input's file, or else the input's name
   */
  public static String getPath(ITestableInput input) {
    File file = getFile(input);
    return file != null ? file.getAbsolutePath() : input.getName();
  }

  /**
   * @return the encoding the input names itself, or else the one the helper finds for its file, or
   *         null when neither gives one
   */
  public static String getEncoding(IFileTestableInput input, FileEncodingHelper helper) {
    String sEncoding = input.getEncoding();
    if (sEncoding == null && helper != null) {
      File file = input.getFileLocation();
      if (file != null) {
        sEncoding = helper.getEncoding(file);
      }
    }
    return sEncoding;
  }
}
