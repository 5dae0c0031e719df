// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api.console;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Console that messages for the user are written to, one line at a time.
 */
public interface IConsole {

  /**
   * Writes the line with {@link MessageSeverity#NORMAL} severity.
   */
  void writeln(String sLine);

  void writeln(String sLine, MessageSeverity severity);
}
