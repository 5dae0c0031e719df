/*
 * Builds control-flow graphs for one C++ source file by running a separate JVM process and reading
 * back what that process serialized. The constructor writes the analysis scope to a shared file
 * under the session's mp_graphs directory once. Each call to create then passes the source file,
 * its IL and macro data files, the scope file and a per-file results path to the child process. It
 * deserializes the results file after the child has run. The results file is the only channel back
 * from the child.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.graphbuilder;

import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.analysis.CppGraphFactory;
import com.ellelia.flowanalysis.cpp.core.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.flowanalysis.cpp.core.multiprocess.UCppFlowAnalysisScope;
import com.ellelia.flowanalysis.cpp.core.multiprocess.master.SlaveProcessCommandBuilder;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.process.ProcessRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class MultiprocessCppGraphFactory extends CppGraphFactory {

	/**
	 * Root of the session's data; per-source-file result directories and the mp_graphs directory
	 * are both resolved under it.
	 */
	private final File _sessionDataDir;
	private final Iterable<? extends IFileTestableInput> _scope;
	private final SlaveProcessCommandBuilder _commandBuilder;
	private final Properties _preferences;
	
	public MultiprocessCppGraphFactory(
			File sessionDataDir,
			Iterable<? extends IFileTestableInput> scope, Properties preferences) {
		_sessionDataDir = sessionDataDir;
		_scope = scope;
		// The command builder gets mp_graphs as its working data directory, and
		// getMultiprocessGraphsDataDir creates that directory if needed.
		_commandBuilder = new SlaveProcessCommandBuilder(getMultiprocessGraphsDataDir());
		_preferences = preferences;
		
		// The scope is serialized here, once per factory, so every child process launched by
		// create can read the same scope file.
		UCppFlowAnalysisScope.writeScope(getScopeFile(), scope);
	}

	public IGraphCreationResult[] create(final ISourceFileScope sourceFile, final File ilDataFile, final File macrosDataFile) throws FatalGraphCreationException {
		// Each source file gets its own storage directory keyed by its element id, so graphs.data
		// from different files do not overwrite each other.
		final File fileDataDir = ConfigurationUtil.getDataStorageForElement(_sessionDataDir, ConfigurationUtil.getSourceFileElementId(sourceFile));
		final CppGraphBuilderParameters params = new CppGraphBuilderParameters(
				sourceFile, ilDataFile, macrosDataFile, _scope, getScopeFile(), getResultsFile(fileDataDir));
		
		final CppFlowAnalysisSlaveProcessCommand command = params.toCommand();
		
		// A failure to build or start the child process is only logged; control still falls
		// through to reading the results file. If that file was not written, opening it fails and
		// the caller gets a FatalGraphCreationException.
		try {
			final List<String> commandLine = _commandBuilder.buildSlaveProcessCommand(CppGraphBuilderMain.class.getName(), command);
			Logger.INSTANCE.debug("Cpp Flow Analysis CFG Builder Process command: " + commandLine.toString());
			final ProcessRunner runner = new ProcessRunner(commandLine, null, null, _preferences);
			runner.runProcess();
		} catch (Exception e) {
			Logger.INSTANCE.error(e);
		}
		
		final CppGraphsSerializer serializer = new CppGraphsSerializer();
		InputStream stream = null;
		try {
			stream = new FileInputStream(params.getResultsFile());
			final Object result = serializer.deserialize(stream);
			
			// The child writes either an IGraphCreationResult array or a
			// FatalGraphCreationException. The exception thrown here is caught by the Throwable
			// handler below, so the caller receives it wrapped in a new
			// FatalGraphCreationException. Any other object type fails the cast and is wrapped the
			// same way.
			if (result instanceof FatalGraphCreationException) {
				throw (FatalGraphCreationException) result;
			} else {
				return (IGraphCreationResult[]) result; 
			}
			
		} catch (Throwable e) {
			throw new FatalGraphCreationException(e);
		} finally {
			IOUtils.close(stream);
		}
		
	}
	
	public IGraphCreationResult create(IModelMethod method) {
		return null;
	}
	
	/**
	 * Called on every access, so the directory is recreated on demand if it has been removed.
	 */
	private File getMultiprocessGraphsDataDir() {
		final File result = new File(_sessionDataDir, "mp_graphs");
		if (!result.isDirectory()) {
			result.mkdirs();
		}
		return result;
	}
	
	private File getScopeFile() {
		return new File(getMultiprocessGraphsDataDir(), "scope.data");
	}
	
	private File getResultsFile(File fileDataDir) {
		return new File(fileDataDir, "graphs.data");
	}
	
}
