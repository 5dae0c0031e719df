package com.ellelia.flowanalysis.cpp.core.multiprocess;

/**
 * Options for master-slave protocol communication.
 */
public interface ICppFlowAnalysisMultiprocessOptions {
	/** Console severity level. */
	final static String CONSOLE_SEVERITY_LEVEL = "--consolesevth"; //$NON-NLS-1$
	/** Preferences configuration properties file. */
	final static String PREFERENCES_FILE_OPT = "--prefs"; //$NON-NLS-1$
	/** Test configuration properties file. */
	final static String TEST_CONFIG_PROPERTIES_FILE = "--config"; //$NON-NLS-1$
	/** Scope file.*/
	final static String SCOPE_FILE = "--scope"; //$NON-NLS-1$
	/** Graph prescan file. */
	final static String GRAPH_PRESCAN_FILE = "--prescan"; //$NON-NLS-1$
	/** Rules file.*/
	final static String ENABLED_RULES_FILE = "--rules"; //$NON-NLS-1$
	/** Inputs file.*/
	final static String INPUTS_FILE = "--inputs"; //$NON-NLS-1$
	/** Results file.*/
	final static String RESULTS_FILE = "--results"; //$NON-NLS-1$
	/** Communication channel. */
	final static String CHANNEL = "--channel"; //$NON-NLS-1$
	/** Server socket host.*/
	final static String SOCKET_HOST = "--sockethost"; //$NON-NLS-1$
	/** Server socket port.*/
	final static String SOCKET_PORT = "--socketport"; //$NON-NLS-1$
	/** High level.*/
	final static String CONSOLE_SEVERITY_LEVEL_HIGH = "high"; //$NON-NLS-1$
	/** Normal level.*/
	final static String CONSOLE_SEVERITY_LEVEL_NORMAL = "normal"; //$NON-NLS-1$
	/** Low level.*/
	final static String CONSOLE_SEVERITY_LEVEL_LOW = "low"; //$NON-NLS-1$
	/** Socket channel.*/
	final static String CHANNEL_SOCKET = "socket"; //$NON-NLS-1$
	/** Message informing end of the master-slave protocol communication.*/
	final static String END_MESSAGE = "#END#";
}
