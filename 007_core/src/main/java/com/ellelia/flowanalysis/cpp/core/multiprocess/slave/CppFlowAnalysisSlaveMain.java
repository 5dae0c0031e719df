/*
 * Runs a worker analysis process whose setup comes entirely from command-line file paths:
 * preferences, test configuration, scope, graph prescan and enabled rules. These feed a
 * properties-backed results context, the licensed-rule list, the console threshold and a
 * CppFlowAnalysisSlaveDriver. In socket mode the process connects to a master and analyzes one
 * input per received message, replying with filtered violations until an end or null message
 * releases a latch. In any other mode it analyzes every input listed in an inputs file and writes
 * the violations to a results file. In both modes the driver is finalized and profiler statistics
 * are dumped.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.slave;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.EngineInitializer;
import com.ellelia.flowanalysis.common.core.checker.ProductionEngineInitializer;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.cpp.core.CppFlowAnalysisLanguageFactory;
import com.ellelia.flowanalysis.cpp.core.UCppFlowAnalysis;
import com.ellelia.flowanalysis.cpp.core.UFAViolation;
import com.ellelia.flowanalysis.cpp.core.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.flowanalysis.cpp.core.multiprocess.UCppFlowAnalysisRules;
import com.ellelia.flowanalysis.cpp.core.multiprocess.UCppFlowAnalysisScope;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.ProfilerStatisticsService;
import com.ellelia.xtest.communicator.Message;
import com.ellelia.xtest.communicator.UCommunicator;
import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IMessage;
import com.ellelia.xtest.communicator.api.IMessageHandler;
import com.ellelia.xtest.communicator.api.IRemoteConnection;
import com.ellelia.xtest.communicator.api.ISocketConnectionFactory;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.console.Console;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class CppFlowAnalysisSlaveMain {

	public static void main(String[] asArgs) {
		CppFlowAnalysisSlaveProcessCommand command = new CppFlowAnalysisSlaveProcessCommand(asArgs);

		File preferencesFile = new File(command.getCommandLineArgument("--prefs"));
		File testConfigurationPropertiesFile = new File(command.getCommandLineArgument("--config"));
		File scopeFile = new File(command.getCommandLineArgument("--scope"));
		File graphsPrescanFile = new File(command.getCommandLineArgument("--prescan"));
		File rulesFile = new File(command.getCommandLineArgument("--rules"));
		
		// Filled by readScope and keyed by the same strings the master later sends, so socket
		// messages and the inputs file both resolve to the scope's input objects.
		Map<String, IFileTestableInput> testablesMap = new HashMap<String, IFileTestableInput>();
		Properties preferences = new Properties();
		ConfigurationUtil.appendPropertiesFromFile(preferences, preferencesFile);
		Properties testConfigProperties = new Properties();
		ConfigurationUtil.appendPropertiesFromFile(testConfigProperties, testConfigurationPropertiesFile);
		IResultsServiceContext context = new ServiceContextMock(preferences, testConfigProperties);
		Iterable<IFileTestableInput> scope = UCppFlowAnalysisScope.readScope(scopeFile, testablesMap);
		List<String> enabledRuleIds = UCppFlowAnalysisRules.readEnabledRules(rulesFile);
		UCppFlowAnalysis.setEnabledLicensedRules(enabledRuleIds);
		
		MessageSeverity consoleSeverityLevelThreshold = getConsoleSeverityLevelThreshold(
				command.getCommandLineArgument("--consolesevth"));
		// Static field, so the threshold applies to every Console user in this process.
		Console.SEVERITY_LEVEL_THRESHOLD = consoleSeverityLevelThreshold;
		
			
		// Created outside the try, so an exception thrown while building the driver leaves main
		// before finalizeDriver or the profiler dump.
		CppFlowAnalysisSlaveDriver driver = new CppFlowAnalysisSlaveDriver(context, scope);
		IncrementalAnalysisManager.initialize();
		try {
			EngineInitializer engineInitializer = new ProductionEngineInitializer(
					new CppFlowAnalysisLanguageFactory(driver.getAnalyzer().getInputsMap()), FAGlobalProperties.INSTANCE);
			// Prescan data must be loaded here, before either mode calls driver.initialize with
			// this initializer.
			engineInitializer.readInitializationData(graphsPrescanFile, driver.getAnalyzer().getLanguagePolicy());

			// Any other value, including a missing argument, selects the file-based mode below.
			if ("socket".equals(command.getCommandLineArgument("--channel"))) {
				String sHost = command.getCommandLineArgument("--sockethost");
				int port = UInteger.parseInt(command.getCommandLineArgument("--socketport"));
				// A port of zero or less skips analysis entirely; the finally block still
				// finalizes the driver.
				if (port > 0) {
					ISocketConnectionFactory factory = UCommunicator.createSocketFactory(sHost, port);
					IRemoteConnection connection = null;
					try {
						IRemoteConnection theConnection = factory.connect();
						connection = theConnection;
						// One count: the main thread blocks in await until the handler receives an
						// end or null message, while analysis runs in the handler's
						// messageReceived calls.
						CountDownLatch waiter = new CountDownLatch(1);
						// The driver is initialized before the handler is registered, so even the
						// first message finds an analyzer ready.
						driver.initialize(engineInitializer);
						connection.addMessageHandler(new MessageHandler(waiter, driver, theConnection, testablesMap, port));
						waiter.await();
					} catch (CommunicatorException e1) {
						Logger.INSTANCE.error(e1);
					}

					// Still null only when connect threw, because connection is assigned right
					// after connect returns.
					if (connection != null) {
						connection.close();
					}
				}
			} else {
				File inputsToTestFile = new File(command.getCommandLineArgument("--inputs"));
				File resultsFile = new File(command.getCommandLineArgument("--results"));
				Collection<IFileTestableInput> inputsToAnalyze = UCppFlowAnalysisScope.readScope(inputsToTestFile, testablesMap);
				driver.initialize(engineInitializer);
				Iterable<IResult> results = driver.performAnalysis(inputsToAnalyze);
				UFAViolation.storeViolations(resultsFile, UCppFlowAnalysis.filterViolations(results));
			}
		} catch (Exception e) {
			Logger.INSTANCE.error(e);
		} finally {
			driver.finalizeDriver();
		}
		
		ProfilerStatisticsService statisticsService = new ProfilerStatisticsService();
		statisticsService.dumpProfilerStatistics();
	}
	
	/**
	 * Answers each input-name message with one reply holding the filtered violations for that
	 * input, and counts the latch down on termination.
	 */
	private static class MessageHandler implements IMessageHandler {

		private final CountDownLatch _waiter;
		private final CppFlowAnalysisSlaveDriver _driver;
		private final IRemoteConnection _theConnection;
		private final Map<String, IFileTestableInput> _testablesMap;
		private final int _port;

		private MessageHandler(CountDownLatch waiter, CppFlowAnalysisSlaveDriver driver, IRemoteConnection theConnection, Map<String,IFileTestableInput> testablesMap, int port) {
			_waiter = waiter;
			_driver = driver;
			_theConnection = theConnection;
			_testablesMap = testablesMap;
			_port = port;
		}

		/**
		 * A message with null data counts as termination in the same way as "#END#".
		 */
		public void messageReceived(IMessage message) {
			byte[] bytes = message.getData();
			if (bytes == null) {
				Logger.INSTANCE.debug("[SLAVE] (" + _port + ") got null message.");
				_waiter.countDown();
				return;
			}
			
			// Decoded with the platform's native encoding, so the text must match the keys in
			// _testablesMap exactly for the lookup below to succeed.
			String sMessage = new String(bytes, EncodingUtil.getNativeEncoding());
			
			if ("#END#".equals(sMessage)) {
				Logger.INSTANCE.debug("[SLAVE] (" + _port + ") got end message.");
				_waiter.countDown();
			} else {
				IFileTestableInput input = _testablesMap.get(sMessage);
				Logger.INSTANCE.debug("[SLAVE] (" + _port + ") got input to test: " + ScopeUtil.getSourceFileDisplayName(input));
				Collection<IFileTestableInput> inputsToAnalyze = Collections.singleton(input);
				// Stays empty when analysis throws, so the reply then carries an empty violation
				// set.
				Iterable<IResult> results = Collections.emptyList();
				try {
					// A failed analysis still gets a reply, since the master waits for one per input.
					results = _driver.performAnalysis(inputsToAnalyze);
				} catch (RuntimeException e) {
					Logger.INSTANCE.error(e);
				}
				try {
					// A send failure is only logged; the handler keeps serving later messages.
					_theConnection.sendMessage(new Message(UFAViolation.storeViolations(
							UCppFlowAnalysis.filterViolations(results))));
				} catch (CommunicatorException e) {
					Logger.INSTANCE.error(e);
				}
			}
		}

	}
	
	/**
	 * Matching is exact and case-sensitive; any unrecognized value falls back to NORMAL, so "HIGH"
	 * or "medium" both give NORMAL.
	 */
	private static MessageSeverity getConsoleSeverityLevelThreshold(String sParam) {
		MessageSeverity consoleSeverityLevelThreshold = MessageSeverity.NORMAL;
		if (sParam.equals("high")) {
			consoleSeverityLevelThreshold = MessageSeverity.HIGH;
		} else if (sParam.equals("normal")) {
			consoleSeverityLevelThreshold = MessageSeverity.NORMAL;
		} else if (sParam.equals("low")) {
			consoleSeverityLevelThreshold = MessageSeverity.LOW;
		}
		return consoleSeverityLevelThreshold;
	}
	
	/**
	 * Minimal results context that serves the two property sets read from files; setup results
	 * reported to it are discarded.
	 */
	private static class ServiceContextMock implements IResultsServiceContext {

		private final Properties _preferences;
		private final ITestConfiguration _testConfiguration;

		public ServiceContextMock(Properties preferences, Properties testConfigurationProperties) {
			_preferences = preferences;
			_testConfiguration = new TestConfiguration(testConfigurationProperties);
		}

		public Properties getPreferences() {
			return _preferences;
		}

		public ITestConfiguration getTestConfiguration() {
			return _testConfiguration;
		}

		public void reportSetupResult(ISetupResult result) {
			// ignored
		}
	}
	
	/**
	 * Configuration that only exposes the given properties: an empty name and URL, the
	 * UString.EMPTY path, and a constant true compatibility flag.
	 */
	private static class TestConfiguration implements ITestConfiguration {

		private final Properties _properties;

		public TestConfiguration(Properties properties) {
			_properties = properties;
		}

		public String getName() {
			return "";
		}

		public String getConfigurationUrl() {
			return "";
		}

		public String[] getPath() {
			return UString.EMPTY;
		}

		public boolean isCompatibleConfig() {
			return true;
		}

		public Properties getProperties() {
			return _properties;
		}
	}

}
