/*
 * Supplies a cache directory for each testable input and creates repository groups for incremental
 * analysis.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

public interface IIncrementalAnalysisToolsFactory {

  public File getPerFileCacheDir(ITestableInput file);

  public RepositoryGroup createRepositoryGroup();

}
