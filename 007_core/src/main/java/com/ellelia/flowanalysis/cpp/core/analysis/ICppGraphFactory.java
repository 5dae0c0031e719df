package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;

import java.io.File;

/**
 * Entry point that turns parsed C++ sources or single model methods into control flow graphs.
 */
public interface ICppGraphFactory {

  /**
   * Builds CFG graph set for provided source file scope.
   *
   * @param fileScope source file scope
   * @param inputFile input file
   * @param tmpDirectory temp directory to save temporary files
   * @return array of IGraphCreationResult-s for this CFG graph set
   */
  public IGraphCreationResult[] create(ISourceFileScope fileScope, File inputFile, File tmpDirectory) throws FatalGraphCreationException;

  /**
   * Builds the graph for a single model method rather than a whole file.
   */
  public IGraphCreationResult create(IModelMethod method);

  /**
   * Tells the factory whether source files changed since the caches were filled.
   */
  public void clearCaches(boolean wereFilesModified);
}
