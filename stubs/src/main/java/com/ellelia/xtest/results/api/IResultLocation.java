// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * A place in a testable input: the input and a source range in it.
 */
public interface IResultLocation {

  ITestableInput getTestableInput();

  ISourceRange getSourceRange();
}
