/*
 * Wraps a CppFlowAnalyzer for one worker analysis process. The constructor prepares the analyzer
 * over the given scope and reads the graphs repository once. initialize then builds the
 * rule-checking FlowAnalysisAnalyzer from the rules the constructor obtained. Calls must run in
 * this order: construct, initialize, any number of performAnalysis calls, then finalizeDriver.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.slave;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyzer.FlowAnalysisAnalyzer;
import com.ellelia.flowanalysis.common.core.checker.EngineInitializer;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.CppFlowAnalyzer;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.util.console.Console;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.util.Collection;
import java.util.Collections;

public class CppFlowAnalysisSlaveDriver {

	private CppFlowAnalyzer _cppFlowAnalyzer = null;
	private FlowAnalysisAnalyzer _analyzer = null;
	private IResultsServiceContext _context = null;
	/**
	 * Set from initializeMultiprocessSlaveAnalyzer in the constructor and kept until initialize
	 * hands it to the analyzer factory.
	 */
	private Rule[] _enabledRules = null;
	
	public CppFlowAnalysisSlaveDriver(IResultsServiceContext context, Iterable<IFileTestableInput> scope) {
		_context = context;
		_cppFlowAnalyzer = new CppFlowAnalyzer();
		_cppFlowAnalyzer.setConsole(Console.getInstance());
		_enabledRules = _cppFlowAnalyzer.initializeMultiprocessSlaveAnalyzer(scope, _context);
		_cppFlowAnalyzer.readGraphs(_context, false);
		
		UTLoggerWrapper.info(Logger.INSTANCE, "[SLAVE] Size of the graphs repository: " + _cppFlowAnalyzer.getGraphsRepository().retrieveIdentifiers().length);	
	}
	
	public CppFlowAnalyzer getAnalyzer() {
		return _cppFlowAnalyzer;
	}
	
	/**
	 * Must run before performAnalysis, because _analyzer stays null until here; an empty set is
	 * passed as the second argument to initialize.
	 */
	public void initialize(EngineInitializer engineInitializer) {
		_analyzer = _cppFlowAnalyzer.createFlowAnalysisAnalyzer(_context, _enabledRules, engineInitializer, false);
		_analyzer.initialize(FAGlobalProperties.INSTANCE, Collections.emptySet());
	}
	
	/**
	 * Does nothing when initialize never ran, so callers can use it in a finally block even after
	 * an early failure.
	 */
	public void finalizeDriver() {
		if (_analyzer != null) {
			_analyzer.finalizeAnalyzer();
		}
	}
	
	public Iterable<IResult> performAnalysis(Collection<? extends ITestableInput> inputsToAnalyze) {
		// The cast only narrows the wildcard type and does not check elements; an analyzer built
		// by initialize is required.
		return _analyzer.analyze((Collection<ITestableInput>) inputsToAnalyze);
	}
	
}
