// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api;

/**
 * A range of source text given by start and end line with the column offsets in those lines.
 */
public interface ISourceRange {
  int getStartLine();

  int getStartLineOffset();

  int getEndLine();

  int getEndLineOffset();
}
