// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api;

import java.io.File;

/**
 * Testable input backed by a file.
 */
public interface IFileTestableInput extends ITestableInput {

  File getFileLocation();

  /**
   * @return the name of the file's encoding, or null when not known
   */
  String getEncoding();
}
