/*
 * Holds debug-logging switches read from a Properties object, with the matching JVM system
 * property passed to UProperties as each default. The values sit in static fields that every
 * constructor call overwrites, so INSTANCE and any older instance report whatever the latest
 * initialize call loaded. initialize with a context reads its preferences; the no-argument form
 * starts from an empty Properties.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Properties;

public final class FALoggingOptions {
	public static FALoggingOptions INSTANCE = new FALoggingOptions(new Properties());

	private static final String _DEBUG_VERBOSE_LOGS = "flowanalysis.debug.verbose.logging";
	private static final String _DEBUG_VERBOSE_SIMULATION_ERROR_LOGS =
			"flowanalysis.debug.verbose.simulation.error.logging";
	private static final String _DEBUG_PATHS_LOGS = "flowanalysis.paths.logging";
	private static final String _DEBUG_PATHS_METHODS_LOGS = "flowanalysis.paths.logging.methods";
	private static final String _DEBUG_PATHS_PREANALYSIS_LOGS_LOC = "flowanalysis.debug.preanalysis.logging.loc";

	private static boolean _bIsDebugVerboseLogging = false;
	private static boolean _bIsDebugVerboseSimulationErrorLogging = false;
	private static boolean _bIsDebugPathsLogging = false;
	private static String[] _asMethodsForPathsLogging = null;
	private static String _sDebugPreanalysisLoggingLoc = null;

	private FALoggingOptions(Properties localsettings) {
		_bIsDebugVerboseLogging = UProperties.getBoolean(localsettings,
				_DEBUG_VERBOSE_LOGS,
				Boolean.parseBoolean(System.getProperty(_DEBUG_VERBOSE_LOGS, Boolean.FALSE.toString())));
		_bIsDebugVerboseSimulationErrorLogging = UProperties.getBoolean(localsettings,
				_DEBUG_VERBOSE_SIMULATION_ERROR_LOGS,
				Boolean.parseBoolean(System.getProperty(_DEBUG_VERBOSE_SIMULATION_ERROR_LOGS, Boolean.FALSE.toString())));
		_bIsDebugPathsLogging = UProperties.getBoolean(localsettings,
				_DEBUG_PATHS_LOGS,
				Boolean.parseBoolean(System.getProperty(_DEBUG_PATHS_LOGS, Boolean.FALSE.toString())));
		// If this yields a string, split turns an empty value into a one-element array holding an
		// empty string and drops trailing empty parts, so "a,b," gives [a, b].
		_asMethodsForPathsLogging = UProperties.getString(localsettings,
				_DEBUG_PATHS_METHODS_LOGS,
				System.getProperty(_DEBUG_PATHS_METHODS_LOGS, ""),
				null).split(",");
		// The system-property default here is null rather than empty, so the location getter may
		// return null.
		_sDebugPreanalysisLoggingLoc = UProperties
				.getString(localsettings, _DEBUG_PATHS_PREANALYSIS_LOGS_LOC, System.getProperty(_DEBUG_PATHS_PREANALYSIS_LOGS_LOC, (String) null), null);
	}

	public static void initialize( ITestConfigurationServiceContext tcContext ) {
		INSTANCE = new FALoggingOptions(tcContext.getPreferences());
	}

	public static void initialize() {
		INSTANCE = new FALoggingOptions(new Properties());
	}

	public boolean isDebugVerboseLogging() { return _bIsDebugVerboseLogging; }

	public boolean isDebugVerboseSimulationErrorLogging() {
		return _bIsDebugVerboseSimulationErrorLogging;
	}

	public boolean isDebugPathsLogging() { return _bIsDebugPathsLogging; }

	/**
	 * Returns the shared array itself, so changes a caller makes to it are seen by every later
	 * caller.
	 */
	public String[] getMethodsForDebugPathsLogging() { return _asMethodsForPathsLogging; }

	public String getDebugPreanalysisLoggingFileLocation() {return _sDebugPreanalysisLoggingLoc;}
}
