// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api;

import java.io.Serializable;

/**
 * Immutable {@link ISourceRange}.
 */
public class SourceRange implements ISourceRange, Serializable {

  private static final long serialVersionUID = 1L;

  private final int _startLine;
  private final int _startLineOffset;
  private final int _endLine;
  private final int _endLineOffset;

  public SourceRange(int startLine, int startLineOffset, int endLine, int endLineOffset) {
    _startLine = startLine;
    _startLineOffset = startLineOffset;
    _endLine = endLine;
    _endLineOffset = endLineOffset;
  }

  @Override
  public int getStartLine() {
    return _startLine;
  }

  @Override
  public int getStartLineOffset() {
    return _startLineOffset;
  }

  @Override
  public int getEndLine() {
    return _endLine;
  }

  @Override
  public int getEndLineOffset() {
    return _endLineOffset;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SourceRange)) {
      return false;
    }
    SourceRange other = (SourceRange)obj;
    return _startLine == other._startLine && _startLineOffset == other._startLineOffset
        && _endLine == other._endLine && _endLineOffset == other._endLineOffset;
  }

  @Override
  public int hashCode() {
    return ((_startLine * 31 + _startLineOffset) * 31 + _endLine) * 31 + _endLineOffset;
  }

  @Override
  public String toString() {
    return _startLine + ":" + _startLineOffset + "-" + _endLine + ":" + _endLineOffset; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
