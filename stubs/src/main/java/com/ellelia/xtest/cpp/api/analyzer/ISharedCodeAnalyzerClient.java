/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core: exactly the methods that CppFlowAnalyzer implements for it.
 */
package com.ellelia.xtest.cpp.api.analyzer;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;

import java.util.List;

/**
 * An analyzer that takes part in the shared run of the compiler front-end: before the run it adds
 * its own configuration entries, and after the run of each source file it is told the result.
 */
public interface ISharedCodeAnalyzerClient {

	/**
	 * @return configuration entries for the whole run, or null when this client takes no part
	 */
	List<String> getGlobalConfiguration(ITestConfigurationServiceContext context);

	/**
	 * @return configuration entries for the run over the given source file, or null when this
	 *         client needs no run for it
	 */
	List<String> getConfigurationForSource(ISourceFileScope sourceFile, ITestConfigurationServiceContext context);

	/**
	 * @return true if the macros (ppro) data of the given source file must be produced in the run
	 */
	boolean isPproDataNeeded(ISourceFileScope sourceFile, ITestConfigurationServiceContext context);

	/**
	 * Called after the front-end has run over the given source file.
	 *
	 * @param exitCode exit code of the front-end process
	 */
	void notifyCodeAnalyzerFinished(ISourceFileScope sourceFile, ITestConfigurationServiceContext context, int exitCode);
}
