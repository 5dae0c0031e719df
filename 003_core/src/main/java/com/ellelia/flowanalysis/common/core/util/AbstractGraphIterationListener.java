/*
 * Gives every IGraphIterationListener callback (input started, input finished, graph visited) an
 * empty body, so a subclass overrides only the events it needs and inherits a no-op for the rest.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public abstract class AbstractGraphIterationListener implements IGraphIterationListener {
    
    protected AbstractGraphIterationListener() {}
    

    @Override
    public void testableInputStarted(final ITestableInput testInput, final int totalCount, final IProgressMonitor progressMonitor) {}

    @Override
    public void testableInputFinished(final ITestableInput testInput, final IProgressMonitor progressMonitor) {}

    @Override
    public void visitGraph(final IMethodCfg graph, final IProgressMonitor progressMonitor) {}
    
}
