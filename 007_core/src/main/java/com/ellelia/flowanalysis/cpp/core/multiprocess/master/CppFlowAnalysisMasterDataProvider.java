/*
 * Lays out and writes the files a master process shares with its child analysis processes. Inputs
 * common to all children (preferences, test configuration, scope, graph prescan data and enabled
 * rules) go into one mp_analysis directory under the session. The per-process input list and
 * results file are kept in a storage directory keyed by the process id. The store methods write to
 * the same paths that the matching getters return, so both sides can locate each file.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.master;

import com.ellelia.flowanalysis.common.core.checker.EngineInitializer;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.multiprocess.UCppFlowAnalysisRules;
import com.ellelia.flowanalysis.cpp.core.multiprocess.UCppFlowAnalysisScope;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

public class CppFlowAnalysisMasterDataProvider {

	private final File _sessionDataDir;
	/**
	 * Holds the shared files; created eagerly in the constructor so the store methods can write
	 * into it.
	 */
	private final File _multiprocessDataDir;
	private final SlaveProcessCommandBuilder _commandBuilder;
	
	public CppFlowAnalysisMasterDataProvider(File sessionDataDir) {
		_sessionDataDir = sessionDataDir;
		_multiprocessDataDir = new File(sessionDataDir, "mp_analysis");
		_multiprocessDataDir.mkdirs();
		
		// Unlike the graph factory, this builder is given the session directory itself rather than
		// an mp_* subdirectory.
		_commandBuilder = new SlaveProcessCommandBuilder(sessionDataDir);
	}

	public void storePreferences(Properties properties) {
		ConfigurationUtil.writePropertiesToFile(properties, getPreferencesFile(), null);
	}
	
	public void storeTestConfigProperties(Properties properties) {
		ConfigurationUtil.writePropertiesToFile(properties, getTestConfigPropertiesFile(), null);
	}

	public void storeScope(Iterable<IFileTestableInput> scope) {
		UCppFlowAnalysisScope.writeScope(getScopeFile(), scope);		
	}
	
	/**
	 * An IOException while writing is logged and not rethrown, so callers cannot tell that the
	 * prescan file may be missing.
	 */
	public void storeGraphPrescanData(EngineInitializer initializer, ISerializationPolicy languagePolicy) {
		try {
			initializer.storeInitializationData(getGraphPrescanFile(), languagePolicy);
		} catch (IOException e) {
			Logger.INSTANCE.error(e);
		}
	}
	
	public void storeRules(final Rule[] enabledRules) {
		UCppFlowAnalysisRules.writeEnabledRules(getRulesFile(), enabledRules);		
	}
	
	/**
	 * Each process id gets its own inputs file, so different children can be given different
	 * subsets of the scope.
	 */
	public void storeInputsToTest(Collection<? extends IFileTestableInput> filesToTest, String sProcessId) {
		UCppFlowAnalysisScope.writeScope(getInputsToTestFile(sProcessId), filesToTest);	
	}
	
	/**
	 * Returns the mp_analysis directory, not the session directory given to the constructor.
	 */
	public File getSessionDir() {
		return _multiprocessDataDir;
	}
	
	public File getPreferencesFile() {
		return new File(_multiprocessDataDir, "prefs.properties");
	}
	
	public File getTestConfigPropertiesFile() {
		return new File(_multiprocessDataDir, "config.properties");
	}
	
	public File getScopeFile() {
		return new File(_multiprocessDataDir, "scope.data");
	}
	
	public File getGraphPrescanFile() {
		return new File(_multiprocessDataDir, "prescan.data");
	}
	
	public File getRulesFile() {
		return new File(_multiprocessDataDir, "rules.data");
	}

	/**
	 * Keyed by process id under the session directory rather than under mp_analysis, matching
	 * getResultsFile so one child's inputs and results sit together.
	 */
	public File getInputsToTestFile(String sProcessId) {
		return new File(ConfigurationUtil.getDataStorageForElement(_sessionDataDir, sProcessId), "fa_inputs.data");
	}
	
	public File getResultsFile(String sProcessId) {
		return new File(ConfigurationUtil.getDataStorageForElement(_sessionDataDir, sProcessId), "fa_results.data");
	}

	public SlaveProcessCommandBuilder getCommandBuilder() {
		return _commandBuilder;
	}
}
