/*
 * Callback interface for graph walks: GraphsIterator calls visitGraph once per graph in its sorted
 * order, passing the same monitor.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public interface IGraphIterationListener {

  public void testableInputStarted(ITestableInput testableInput, int index, IProgressMonitor monitor);

  public void testableInputFinished(ITestableInput testableInput, IProgressMonitor monitor);
  
  public void visitGraph (IMethodCfg graph, IProgressMonitor monitor);
  
}
