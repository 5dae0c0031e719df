/*
 * Feeds each visited method graph to a pre-analysis logic's analyzeGraph. An initialization
 * failure or runtime exception for one method is logged as a warning and swallowed, so iteration
 * moves on to the next graph.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.util.AbstractGraphIterationListener;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Compute information for all CFGs.
 */
public class GraphAnalyzerVisitor extends AbstractGraphIterationListener {

	private final IPreAnalyseLogic2 _preAnalyseLogic;

	public GraphAnalyzerVisitor(IPreAnalyseLogic2 preAnalyseLogic) {
		this._preAnalyseLogic = preAnalyseLogic;
	}

	@Override
	public void visitGraph(IMethodCfg graph, IProgressMonitor monitor) {
		// Data the logic recorded for this graph before the failure is kept; nothing is rolled
		// back.
		try {
			_preAnalyseLogic.analyzeGraph(graph, monitor);
		} catch (InitializationFailedException e) {
			warn(graph, e);
		} catch (RuntimeException e) {
			warn(graph, e);
		}
	}

	/**
	 * The warning names the graph's method and carries the exception for its stack trace.
	 */
	private static void warn(IMethodCfg graph, Exception e) {
		Logger.INSTANCE.warn(UFormat.format("Failed to initialize method: {0}", new Object[] { graph.getMethod() }), e); //$NON-NLS-1$
	}

}
