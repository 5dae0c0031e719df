// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Plain value implementation of {@link IResultLocation}.
 */
public class ResultLocation implements IResultLocation {

  private final ITestableInput _input;
  private final ISourceRange _sourceRange;

  public ResultLocation(ITestableInput input, ISourceRange sourceRange) {
    _input = input;
    _sourceRange = sourceRange;
  }

  public ITestableInput getTestableInput() {
    return _input;
  }

  public ISourceRange getSourceRange() {
    return _sourceRange;
  }

  @Override
  public String toString() {
    return _input + " " + _sourceRange; //$NON-NLS-1$
  }
}
