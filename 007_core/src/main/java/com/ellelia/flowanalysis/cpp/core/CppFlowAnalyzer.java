/*
 * Runs C++ flow analysis in a test session in two stages. First it gives the external code
 * analyzer its global and per-file options, so that the analyzer writes IL data. Then it builds or
 * loads control-flow graphs from that data and checks the enabled rules against them.
 * initializeAnalyzer must run first, either directly, through attachAnalyzer or through
 * initializeMultiprocessSlaveAnalyzer, because it creates the graph repository, graph factory,
 * inputs map and source file list that the later phases read. Per-source cfg_ids.dat files record
 * graph identifiers so later runs can reuse graphs, and finalizeAnalyzer closes the repositories
 * and then removes or compacts the session caches.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.location.SimpleSourceLocationTranslator;
import com.ellelia.flowanalysis.common.cfg.processor.json.LanguageElementProcessor;
import com.ellelia.flowanalysis.common.cfg.repository.ICfgRepository;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.utils.UConfiguration;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.configuration.preferences.UProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.SingleLanguageDialectProvider;
import com.ellelia.flowanalysis.common.core.analyser.AggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.JsonAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyzer.FlowAnalysisAnalyzer;
import com.ellelia.flowanalysis.common.core.checker.EngineInitializer;
import com.ellelia.flowanalysis.common.core.checker.IGraphIteratorObserver;
import com.ellelia.flowanalysis.common.core.checker.ProductionEngineInitializer;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.standards.RuleEnforcingTrackerFactory;
import com.ellelia.flowanalysis.common.core.incremental.CachesCompactor;
import com.ellelia.flowanalysis.common.core.incremental.CompactClassSerializationPolicy;
import com.ellelia.flowanalysis.common.core.incremental.DummyLanguageSerializationPolicy;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisDataBundle;
import com.ellelia.flowanalysis.common.core.incremental.IPersistentStorage;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.incremental.PersistentClassSerializationPolicy;
import com.ellelia.flowanalysis.common.core.lang.cpp.CppStringMethods;
import com.ellelia.flowanalysis.common.core.lang.cpp.symbolic.PlainMemoryGarbageCollector;
import com.ellelia.flowanalysis.common.core.license.UFALicense;
import com.ellelia.flowanalysis.common.core.repository.CfgRepositoryFactory;
import com.ellelia.flowanalysis.common.core.repository.CfgRepositoryManager;
import com.ellelia.flowanalysis.common.core.repository.CfgSerializationPolicy;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.repository.GraphsRepository;
import com.ellelia.flowanalysis.common.core.repository.ScopedMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.util.DotCfgDumper;
import com.ellelia.flowanalysis.common.core.util.FASetupProblem;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ILanguageModelProvider;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.precondition.io.output.controller.IPreconditionResultsController;
import com.ellelia.flowanalysis.common.precondition.io.output.controller.PreconditionResultsControllerFactory;
import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.IterableUtil;
import com.ellelia.flowanalysis.common.util.Parallelizer;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.cpp.core.analysis.CppCfgLanguageTools;
import com.ellelia.flowanalysis.cpp.core.analysis.CppIncrementalAnalysisToolsFactory;
import com.ellelia.flowanalysis.cpp.core.analysis.CppSimulatorExtension;
import com.ellelia.flowanalysis.cpp.core.analysis.CppTypeInfoProvider;
import com.ellelia.flowanalysis.cpp.core.analysis.ICppGraphFactory;
import com.ellelia.flowanalysis.cpp.core.analysis.LocalCppGraphFactory;
import com.ellelia.flowanalysis.cpp.core.analysis.incremental.CppIncrementalAnalysisBundle;
import com.ellelia.flowanalysis.cpp.core.analysis.incremental.CppJsonLanguagePersistentCache;
import com.ellelia.flowanalysis.cpp.core.analysis.incremental.CppLanguagePersistentCache;
import com.ellelia.flowanalysis.cpp.core.analysis.models.ThirdPartyMethods;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFileFactory;
import com.ellelia.flowanalysis.cpp.core.language.models.CppLanguageModelProvider;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppJsonLangReader;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppLanguageElementProcessor;
import com.ellelia.flowanalysis.cpp.core.multiprocess.graphbuilder.MultiprocessCppGraphFactory;
import com.ellelia.flowanalysis.cpp.core.multiprocess.master.CppFlowAnalysisMasterDataProvider;
import com.ellelia.flowanalysis.cpp.core.multiprocess.master.CppFlowAnalysisMasterRunner;
import com.ellelia.flowanalysis.cpp.core.multiprocess.master.FilesToTestProvider;
import com.ellelia.flowanalysis.cpp.core.parser.ILDataReader;
import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.build.MacrosProcessorUtil;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.nls.NLS;
import com.ellelia.xtest.cpp.util.scope.IncludesProcessor;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.InMemoryRepository;
import com.ellelia.xtest.repository.impl.SoftReferenceRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IServicesProvider;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * C++ specific runner for Flow Analysis engine.
 */
public class CppFlowAnalyzer implements IAnalyzerService, IParasoftLicensedService, ISharedCodeAnalyzerClient {

	/**
	 * Preference key for third-party IL data, read with a default of false. Its value is sent to
	 * the analyzer as an option and is also written into the IL data info fingerprint, so changing
	 * it makes isILDataUpdateNeeded request new IL data.
	 */
	private static final String _GENERATE_THIRD_PARTY_IL_DATA_KEY =
		"cpptest.analyzer.flow.analyze.third.party.code"; //$NON-NLS-1$
	/**
	 * Multiprocess preference keys. Each is read through a helper that returns false whenever
	 * isUtaEnabled holds, whatever the preference says.
	 */
	private static final String _MP_ANALYSIS_KEY = "cpptest.analyzer.flow.multiprocess.analysis"; //$NON-NLS-1$
	private static final String _MP_ANALYSIS_USE_SOCKET_KEY = "cpptest.analyzer.flow.multiprocess.analysis.using.socket"; //$NON-NLS-1$
	private static final String _MP_GRAPH_BUILDING_KEY = "cpptest.analyzer.flow.multiprocess.graph.building"; //$NON-NLS-1$
	/**
	 * Threading preference keys. Every place that reads them defaults to true, so the
	 * single-threaded loops run only when a key is explicitly set to false.
	 */
	private static final String _MT_ANALYSIS_KEY = "cpptest.analyzer.flow.multithread.analysis"; //$NON-NLS-1$
	private static final String _MT_GRAPH_BUILDING_KEY = "cpptest.analyzer.flow.multithread.graph.building"; //$NON-NLS-1$
	private static final String _MT_GRAPH_READING_KEY = "cpptest.analyzer.flow.multithread.graph.reading"; //$NON-NLS-1$
	/**
	 * Storage id for this package. Per-source directories holding il.data, il.data.info and
	 * cfg_ids.dat sit under it, as do the session-wide cfg_cache and fa_cache directories.
	 */
	private static final String _STORAGE_ID = CppFlowAnalyzer.class.getPackage().getName();
	/**
	 * Older storage ids; initProperties deletes their directories once per analyzer instance.
	 */
	private static final String _LEGACY_STORAGE_ID = "com.ellelia.xtest.cpp.flowanalyzer"; //$NON-NLS-1$
	private static final String _LEGACY_STORAGE_CFG_ID = "com.ellelia.xtest.cpp.flowanalyzer.cfg"; //$NON-NLS-1$

	/**
	 * full property key is cpptest.analyzer.flow.enabled, defaults to false
	 */
	public static final String ENABLED_KEY = "cpptest.analyzer.flow.enabled";

	/**
	 * Static descriptor returned by getAnalyzerInfo. attachAnalyzer's statistics result reuses its
	 * id and message.
	 */
	public static final IAnalyzerInfo FLOW_ANALYZER_INFO = new IAnalyzerInfo() {

		public String[] getAnalysisTypes() {
			return ParasoftConstants.STATIC_ANALYIS;
		}

		@Override
		public String getId() {
			return "com.ellelia.xtest.cpp.analyzer.static.flow"; //$NON-NLS-1$
		}

		@Override
		public String getMessage() {
			return null;
		}

		@Override
		public String getName() {
			return Messages.CppFlowAnalyzer_FA_ANALYZER_NAME;
		}

		public String getShortName() {
			return getName();
		}

		@Override
		public String getVersion() {
			// Delegates to getVersionImpl, so the reported version comes from the bundle info when
			// a services provider supplies it.
			return getVersionImpl();
		}
	};

	/**
	 * Preference naming the root directory for externally loaded message resources; initProperties
	 * passes it to ExternalNLS.
	 */
	private static final String RES_ROOT_LOCATION = "flowanalysis.res.root.dir";

	/**
	 * Builds the option lines that are the same for every source file. Full-scope IL data is
	 * always switched off, and third-party IL generation follows the preference. Each third-party
	 * item to analyze or include then adds one line with its engine representation. Example: two
	 * items to analyze and one to include give 2 + 3 = 5 entries.
	 */
	private static List<String> getGlobalFAOptionsForCpptestCC(ITestConfigurationServiceContext context) {
		List<String> configEntries = new ArrayList<String>();
		Properties preferences = context.getPreferences();
		// Never set IL data to be generated for full scope
		configEntries.add(IFlowAnalyzerConsts.OPT_FA_GENERATE_FULL_SCOPE_IL_DATA.getPsrcFormat("false")); //$NON-NLS-1$
		configEntries.add(IFlowAnalyzerConsts.OPT_FA_GENERATE_THIRD_PARTY_IL_DATA
			.getPsrcFormat(preferences.getProperty(_GENERATE_THIRD_PARTY_IL_DATA_KEY, "false"))); //$NON-NLS-1$
		for (ThirdPartyMethods.Item item: ThirdPartyMethods.getItemsToAnalyze()) {
			configEntries.add(IFlowAnalyzerConsts.OPT_FA_THIRD_PARTY_TO_ANALYZE.getPsrcFormat(item
				.getEngineRepresentation()));
		}
		for (ThirdPartyMethods.Item item: ThirdPartyMethods.getItemsToInclude()) {
			configEntries.add(IFlowAnalyzerConsts.OPT_FA_THIRD_PARTY_TO_INCLUDE.getPsrcFormat(item
				.getEngineRepresentation()));
		}
		return configEntries;
	}

	/**
	 * Builds the option lines for one source file. Output goes to that file's own il.data. The
	 * ignore option first gets a "+*" entry and then "-" entries for the source file, each
	 * accepted header and each file in the global generate-CFGs list, so the order of these
	 * entries must be kept. Each "-" entry is paired with an extra-info entry that uses one shared
	 * id.
	 */
	@SuppressWarnings("nls")
	private List<String> getFAOptionsForCpptestCC(ISourceFileScope sourceFile, ITestConfigurationServiceContext context,
		File ilDataFile) {
		Properties preferences = context.getPreferences();
		File iproFile = IncludesProcessor.getDataFile(sourceFile, preferences);
		boolean bIproUpToDate = IncludesProcessor.isIncludesDataUpToDate(sourceFile, preferences);
		List<String> configEntries = new ArrayList<String>();
		Collection<IHeaderFileScope> headerFiles = sourceFile.getHeaderFiles();
		// The same extra-info id goes into every entry of this list, so the source file and its
		// headers share it.
		String workspaceFileExtraInfoId = Integer.toString(1);
		configEntries
			.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_OUTPUT_FILE.getPsrcFormat(ilDataFile.getAbsolutePath()));
		configEntries.add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat("+*"));
		configEntries.add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat("-"
			+ sourceFile.getFileLocation().getAbsolutePath()));
		configEntries.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_EXTRA_INFO.getPsrcFormat(workspaceFileExtraInfoId,
			sourceFile.getFileLocation().getAbsolutePath()));
		// Headers the scope does not accept get no entries at all, so IL data for them is not kept
		// apart from the "+*" rule.
		if (headerFiles != null) {
			for (IHeaderFileScope headerFile: headerFiles) {
				if (ScopeAttributes.isAccepted(headerFile)) {
					configEntries.add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat("-"
						+ headerFile.getFileLocation().getAbsolutePath()));
					configEntries.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_EXTRA_INFO.getPsrcFormat(
						workspaceFileExtraInfoId, headerFile.getFileLocation().getAbsolutePath()));
				}
			}
		}
		List<String> generateCfgsForFiles = FAGlobalProperties.INSTANCE.getGenerateCfgsForFiles();
		for (String sGenerateCfgForFile: generateCfgsForFiles) {
			configEntries.add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat("-"
				+ sGenerateCfgForFile));
			configEntries.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_EXTRA_INFO.getPsrcFormat(workspaceFileExtraInfoId,
				sGenerateCfgForFile));
		}
		// The includes processor is asked to run, with an output file, only when its data is out
		// of date. Otherwise it is turned off and no output file option is emitted.
		if (bIproUpToDate) {
			configEntries.add(IFlowAnalyzerConsts.OPT_RUN_IPRO.getPsrcFormat(false));
		} else {
			configEntries.add(IFlowAnalyzerConsts.OPT_IPRO_OUTPUT_FILE.getPsrcFormat(iproFile));
			configEntries.add(IFlowAnalyzerConsts.OPT_RUN_IPRO.getPsrcFormat(true));
		}
		// Always the last entry of a per-file list, after every option line.
		configEntries.add("<ppro>"); //$NON-NLS-1$
		return configEntries;
	}

	/**
	 * Returns list of all graphs identifiers files.
	 */
	private static File[] getAllGraphsIdentifiersFiles(Properties config) {
		// Starts at the root of the session storage, so identifiers files of every source file
		// that was ever stored are found, not just those in the current scope.
		File rootDir = ConfigurationUtil.getDataStorage(config, _STORAGE_ID);
		List<File> allFiles = new ArrayList<File>();
		fillAllGraphsIdentifiersFiles(rootDir, allFiles);
		return allFiles.toArray(new File[allFiles.size()]);
	}

	/**
	 * Depth-first walk that collects every file named exactly cfg_ids.dat. A null directory, or
	 * one whose listing fails and returns null, adds nothing instead of throwing.
	 */
	private static void fillAllGraphsIdentifiersFiles(File dir, List<File> allFiles) {
		if (dir == null) {
			return;
		}
		File[] listFiles = dir.listFiles();
		if (listFiles == null) {
			return;
		}
		for (File fileEntry: listFiles) {
			if (fileEntry.isDirectory()) {
				fillAllGraphsIdentifiersFiles(fileEntry, allFiles);
			} else {
				if ("cfg_ids.dat".equals(fileEntry.getName())) {
					allFiles.add(fileEntry);
				}
			}
		}
	}

	/**
	 * cfg_ids.dat, il.data and il.data.info for a source share one directory, keyed by the source
	 * file element id, so the modification times of these files can be compared directly.
	 */
	private static File getGraphsIdentifiersFile(ISourceFileScope source, Properties config) {
		File fileDataDir =
			ConfigurationUtil.getDataStorage(config, _STORAGE_ID, ConfigurationUtil.getSourceFileElementId(source));
		return new File(fileDataDir, "cfg_ids.dat"); //$NON-NLS-1$
	}

	private static File getIlDataFile(ISourceFileScope source, Properties config) {
		File fileDataDir =
			ConfigurationUtil.getDataStorage(config, _STORAGE_ID, ConfigurationUtil.getSourceFileElementId(source));
		return new File(fileDataDir, "il.data"); //$NON-NLS-1$
	}

	private static File getIlDataInfoFile(ISourceFileScope source, Properties config) {
		File fileDataDir =
			ConfigurationUtil.getDataStorage(config, _STORAGE_ID, ConfigurationUtil.getSourceFileElementId(source));
		return new File(fileDataDir, "il.data.info"); //$NON-NLS-1$
	}

	/**
	 * The macros data path comes from the macros processor utility, not from this analyzer's
	 * storage id.
	 */
	private static File getMacrosDataFile(ISourceFileScope source, Properties config) {
		return MacrosProcessorUtil.getDataFile(source, config);
	}

	/**
	 * Uses the bundle version when a services provider and bundle info exist; otherwise it returns
	 * a built-in version string, so the result is never null.
	 */
	private static String getVersionImpl() {
		String sVersion = null;
		IServicesProvider servicesProvider = ServiceUtil.getServicesProvider();
		if (servicesProvider != null) {
			IBundleInfo bundleInfo = servicesProvider.getBundleInfo(CppFlowAnalyzer.class);
			if (bundleInfo != null) {
				sVersion = bundleInfo.getVersion();
			}
		}
		// This string is also the tool version given to the CFG repositories in
		// initializeCfgRepos.
		return (sVersion != null) ? sVersion : ("10.0.0.0B1");
	}

	/**
	 * A disk repository is used when isUtaEnabled is off and either graph swapping or incremental
	 * storage applies. Example: multiprocess analysis on and swapping off makes
	 * isIncrementalGraphsRepository true, so this returns true.
	 */
	private static boolean isDiskGraphsRepository(Properties properties) {
		return !FAGlobalProperties.INSTANCE.isUtaEnabled()
				&& (FAGlobalProperties.INSTANCE.isGraphSwappingEnabled() || isIncrementalGraphsRepository(properties));
	}

	/**
	 * Multiprocess analysis counts as incremental, because slave processes need persistent graph
	 * and language data to read.
	 */
	private static boolean isIncrementalGraphsRepository(Properties properties) {
		return !FAGlobalProperties.INSTANCE.isUtaEnabled()
			&& (FAGlobalProperties.INSTANCE.isIncrementalAnalysisEnabled() || isMultiprocessAnalysis(properties));
	}

	private static boolean isMultiprocessAnalysis(Properties properties) {
		return !FAGlobalProperties.INSTANCE.isUtaEnabled()
			&& UProperties.getBoolean(properties, _MP_ANALYSIS_KEY, false);
	}

	private static boolean isMultiprocessAnalysisUseSocket(Properties properties) {
		return !FAGlobalProperties.INSTANCE.isUtaEnabled()
			&& UProperties.getBoolean(properties, _MP_ANALYSIS_USE_SOCKET_KEY, false);
	}

	private static boolean isMultiprocessGraphBuildingEnabled(Properties properties) {
		return !FAGlobalProperties.INSTANCE.isUtaEnabled()
			&& UProperties.getBoolean(properties, _MP_GRAPH_BUILDING_KEY, false);
	}

	/**
	 * Adds the errno function regex and the array initializer element limit, each followed by "|".
	 * A change to either changes the IL data fingerprint, so graphs are rebuilt.
	 */
	@SuppressWarnings("nls")
	private static void appendConfigurationChangesNeededForGraphRebuilt(StringBuilder builder) {
		builder.append(FAGlobalProperties.INSTANCE.getErrnoFunctionRegex());
		builder.append("|");
		builder.append(FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInInitializer());
		builder.append("|");
	}

	/**
	 * Builds the "|"-separated fingerprint of everything that affects IL data.
	 * isILDataUpdateNeeded compares it with il.data.info, and notifyCodeAnalyzerFinished writes it
	 * there. Changing the tool version, third-party flag, generate-CFGs list, third-party items,
	 * global settings, accepted headers or includes identifier changes the string. A null includes
	 * identifier leaves that field empty but keeps its trailing separator.
	 */
	@SuppressWarnings("nls")
	private static String prepareILDataInfo(ISourceFileScope sourceFile, Properties preferences) {
		StringBuilder sbInfo = new StringBuilder();
		sbInfo.append(ICppTestToolConstants.CPPTEST_TOOL_VERSION);
		sbInfo.append("|");
		sbInfo.append(Boolean.valueOf(preferences.getProperty(_GENERATE_THIRD_PARTY_IL_DATA_KEY, "false")));
		sbInfo.append("|");
		sbInfo.append(FAGlobalProperties.INSTANCE.getGenerateCfgsForFiles().toString());
		sbInfo.append("|");
		sbInfo.append(ThirdPartyMethods.getItemsStringRepresentation(ThirdPartyMethods.getItemsToAnalyze()));
		sbInfo.append("|");
		appendConfigurationChangesNeededForGraphRebuilt(sbInfo);
		Collection<IHeaderFileScope> headerFiles = sourceFile.getHeaderFiles();
		// Unlike getFAOptionsForCpptestCC, this loop does not check the header collection for
		// null.
		for (IHeaderFileScope headerFile: headerFiles) {
			if (ScopeAttributes.isAccepted(headerFile)) {
				sbInfo.append(headerFile.getFileLocation().getAbsolutePath()).append("|");
			}
		}
		String sIproUpToDateIdentifier = IncludesProcessor.getUpToDateIdentifier(sourceFile, preferences);
		if (sIproUpToDateIdentifier != null) {
			sbInfo.append(sIproUpToDateIdentifier);
		}
		sbInfo.append("|");
		return sbInfo.toString();
	}

	/**
	 * Keeps only source-file scopes the scope attributes accept, in input order. Headers and other
	 * inputs are dropped, and an empty scope gives an empty collection.
	 */
	public static Collection<ISourceFileScope> prepareSourceFilesCollection(Iterable<? extends ITestableInput> scope) {
		Collection<ISourceFileScope> sourceFiles = new ArrayList<ISourceFileScope>();
		for (ITestableInput input: scope) {
			if (input instanceof ISourceFileScope && ScopeAttributes.isAccepted(input)) {
				sourceFiles.add((ISourceFileScope)input);
			}
		}
		return sourceFiles;
	}

	/**
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private static ICfgIdentifier[] readGraphIdentifiers(File file) throws IOException, ClassNotFoundException {
		// Reads back the layout written by storeGraphIdentifiers: an Integer byte size, then the
		// identifier array. As a side effect it sets the global byte size in CppLanguage, so the
		// last file read decides that value. Errors are logged with the file path and rethrown to
		// the caller.
		try (FileInputStream fs = new FileInputStream(file);
				ObjectInput input = new ObjectInputStream(new BufferedInputStream(fs))) {
			Integer sizeOfByte = (Integer)input.readObject();
			CppLanguage.get().setSizeOfByte(sizeOfByte);
			return (ICfgIdentifier[])input.readObject();
		} catch (IOException ex) {
			Logger.INSTANCE.error("Cannot read graph identifiers from " + file.getAbsolutePath(), ex);
			throw ex;
		} catch (ClassNotFoundException ex) {
			Logger.INSTANCE.error("Cannot read graph identifiers from " + file.getAbsolutePath(), ex);
			throw ex;
		}
	}

	/**
	 * Writes the current byte size before the identifiers so readGraphIdentifiers can restore it.
	 * Write failures are only logged. A partial file later makes readGraphIdentifiers throw, and
	 * PrepareGraphsJob then rebuilds the graphs.
	 */
	private static void storeGraphIdentifiers(File file, ICfgIdentifier[] aIdentifiers) {
		try (FileOutputStream fs = new FileOutputStream(file); ObjectOutput output =
			new ObjectOutputStream(new BufferedOutputStream(fs))) {
			output.writeObject(CppLanguage.get().getSizeOfByte());
			output.writeObject(aIdentifiers);
		} catch (IOException ex) {
			Logger.INSTANCE.error("Cannot store graph identifiers into " + file.getAbsolutePath(), ex);
		}
	}

	/**
	 * Set at the end of initProperties; once true, later calls to initProperties return at once.
	 */
	@SuppressWarnings("nls")
	private boolean _bInitialized = false;
	/**
	 * Set only by initializeMultiprocessSlaveAnalyzer. In a slave, the persistent class policy
	 * gets null in place of its second repository group.
	 */
	private boolean _bIsMultiprocessSlave = false;
	private IConsole _console = null;
	/** Initialized in initializeAnalyzer */
	private Iterable<IFileTestableInput> _filteredScope = null;
	/**
	 * Set in initializeAnalyzer to a multiprocess or local factory; PrepareGraphsJob uses it to
	 * build graphs from IL data.
	 */
	private ICppGraphFactory _graphFactory = null;
	/**
	 * Replaced in initializeAnalyzer, and set to null by clearRepositories and by multiprocess
	 * analysis once the prescan data is stored.
	 */
	private IAggregatedGraphsRepository _graphsRepository = null;
	/**
	 * Maps each file to its testable input. The language factory, source location translator and
	 * slave runners all read it.
	 */
	private Map<File, IFileTestableInput> _inputsMap = null;
	/**
	 * Set only when the disk repository is created. It stays null for the in-memory fallback and
	 * for the JSON path, yet is still passed on with the prescan data.
	 */
	private ISerializationPolicy _languagePolicy = null;
	/**
	 * The persistent language cache, created only for incremental disk or JSON storage. It is
	 * closed together with the graphs repository.
	 */
	private IPersistentStorage _languageStorage = null;
	private Properties _preferences = null;
	private File _sessionDataDir = null;
	private Collection<ISourceFileScope> _sourceFiles = null;
	private Properties _testConfigProperties = null;
	/**
	 * Disk graph directories used in this run. finalizeAnalyzer deletes them when storage is not
	 * incremental.
	 */
	private Collection<File> _usedGraphDataDirs = null;
	/**
	 * Created once by initializeCfgRepos; a non-null value means the CFG repositories are already
	 * registered and open.
	 */
	private CfgRepositoryManager _repoManager = null;

	/**
	 * Set by graph-building workers on unexpected failures, or by performAnalysisImpl after
	 * incremental errors. finalizeAnalyzer then deletes cfg_cache and fa_cache, and
	 * performGraphBuildingPhase reports a setup problem.
	 */
	@SuppressWarnings("nls")
	private boolean _shouldRemoveCache = false;
	/**
	 * License results cached on first query. The test-config result is computed from the first
	 * rule set and console passed in and then reused for later calls.
	 */
	private Boolean _bLicenseEnabled = null;
	private Boolean _bTestConfigLicenseEnabled = null;

	/**
	 * Loads preferences, test-config properties, the session directory, message resources and
	 * global properties with the fa_cache path as a default, then deletes the legacy storage.
	 * Being synchronized with the flag check means concurrent callers run this only once.
	 */
	private synchronized void initProperties(ITestConfigurationServiceContext context) {
		if (_bInitialized) {
			return;
		}
		setConsole(ConsoleServiceUtil.getConsoleSafe(context));
		_preferences = context.getPreferences();
		_testConfigProperties = context.getTestConfiguration().getProperties();
		_sessionDataDir = ConfigurationUtil.getDataStorage(context.getPreferences(), _STORAGE_ID);
		
		ExternalNLS.setResourcesMainDirectory(_preferences.getProperty(RES_ROOT_LOCATION));

		File faCacheDir = getFACacheDir();
		// Global properties are initialized here with the fa_cache path. initializeCfgRepos
		// initializes them again with a null cache directory.
		FAGlobalProperties.initialize(context, new CppDefaultsProvider(getVersionImpl(), faCacheDir.getAbsolutePath(),
			isMultiprocessAnalysis(_preferences)));
		cleanLegacyDataStorage(_preferences, _LEGACY_STORAGE_ID);
		cleanLegacyDataStorage(_preferences, _LEGACY_STORAGE_CFG_ID);
		_bInitialized = true;
	}

	/**
	 * Deletes the legacy directory recursively, but only when it exists as a directory.
	 */
	private static void cleanLegacyDataStorage(Properties properties, String sStorageId) {
		File legacySessionDataDir = ConfigurationUtil.getDataStorage(properties, sStorageId);
		if (legacySessionDataDir.isDirectory()) {
			Logger.INSTANCE.debug("Cleaning legacy session data storage at: " + legacySessionDataDir.getAbsolutePath()); // $NON-NLS-1$
			IOUtil.recursivelyRemove(legacySessionDataDir);
		}
	}

	/**
	 * Initializes, checks the test-config license, builds graphs, analyzes and appends a timing
	 * result. It returns null when no rules are enabled or the test config is not licensed.
	 * finalizeAnalyzer runs whenever rules are enabled, even without a license, but not when none
	 * are.
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public Iterable<IResult> attachAnalyzer(Iterable<ITestableInput> scope, IResultsServiceContext context,
		IProgressMonitor progress) {
		List<IResult> results = null;
		Logger.INSTANCE.info("Starting FlowAnalyzer..."); //$NON-NLS-1$
		long startTime = System.currentTimeMillis();
		Rule[] enabledRules = initializeAnalyzer(scope, context);
		FAGlobalProperties.INSTANCE.debugDumpConfiguration(context);
		if (enabledRules.length > 0) {
			if (isTestConfigLicenseEnabled(context, enabledRules, _console)) {
				_console.writeln(UFormat.format(Messages.CppFlowAnalyzer_FA_STARTING, context.getTestConfiguration()
					.getName()));
				_console.writeln(getAnalyzerInfo().getName() + " " + getAnalyzerInfo().getVersion()); //$NON-NLS-1$
				Logger.INSTANCE.info("Cpp FlowAnalyzer: " + enabledRules.length + " rules enabled ..."); //$NON-NLS-1$ //$NON-NLS-2$

				UTLoggerWrapper.info(Logger.INSTANCE, "Starting FlowAnalyzer GraphBuilding phase..."); //$NON-NLS-1$
				long graphsStartTime = System.currentTimeMillis();

				// Graph building must finish before analysis, because the analysis phase reads
				// every graph from _graphsRepository.
				performGraphBuildingPhase(_sourceFiles, context);

				// free caches used only during graph building phase
				ILDataReader.STRING_POOL.enforceClean();

				UTLoggerWrapper.info(
					Logger.INSTANCE,
					"Size of the language repository: " + LanguageModelRepository.getSize()); //$NON-NLS-1$
				UTLoggerWrapper
					.info(
						Logger.INSTANCE,
						"Size of the graphs repository: " + _graphsRepository.retrieveIdentifiers().length); //$NON-NLS-1$
				UTLoggerWrapper.info(Logger.INSTANCE, "FlowAnalyzer GraphBuilding finished ["
					+ (System.currentTimeMillis() - graphsStartTime) + " ms]"); //$NON-NLS-1$

				Logger.INSTANCE.info("Starting FlowAnalyzer Analysis phase..."); //$NON-NLS-1$
				long analyseStartTime = System.currentTimeMillis();
				results = new ArrayList<IResult>();
				// Results are copied into a new list so the statistics entry can be appended
				// afterwards.
				results.addAll(performAnalysisPhase(context, enabledRules, _sourceFiles));
				Logger.INSTANCE.info("FlowAnalyzer Analysis finished [" + (System.currentTimeMillis() - analyseStartTime)
					+ " ms]"); //$NON-NLS-1$

				_console.writeln(UFormat.format(Messages.CppFlowAnalyzer_FA_FINISHED, context.getTestConfiguration()
					.getName()));

				// The reported time runs from before initializeAnalyzer, so it covers
				// initialization, graph building and analysis.
				final long analysisTime = System.currentTimeMillis() - startTime;
				Logger.INSTANCE.info("FlowAnalyzer finished [" + analysisTime + " ms]"); //$NON-NLS-1$
				((List)results).add(new IAnalyzerStatisticsResult() {

					public String getAnalysisType() {
						return "static"; //$NON-NLS-1$
					}

					public String getId() {
						return FLOW_ANALYZER_INFO.getId();
					}
					
					public String getMessage() {
						return FLOW_ANALYZER_INFO.getMessage();
					}

					public long getTime() {
						return analysisTime;
					}
				});
			}
			finalizeAnalyzer();
		}
		return results;
	}

	/**
	 * Wires the engine to this instance's repository, inputs map and console. Graph-level
	 * parallelism applies only when bParallel is set and the global properties allow parallelizing
	 * by graphs. Because it reads the current _graphsRepository, it must run before the
	 * repositories are closed.
	 */
	public FlowAnalysisAnalyzer createFlowAnalysisAnalyzer(IResultsServiceContext context, Rule[] enabledRules,
		EngineInitializer engineInitializer, boolean bParallel) {
		boolean parallelizeOnGraphs = bParallel && FAGlobalProperties.INSTANCE.parallelizeByGraphs();
		IGraphIteratorObserver preconditionObserver = getGraphIteratorObserver();
		return new FlowAnalysisAnalyzer(_graphsRepository, preconditionObserver, enabledRules, context,
			new CppFlowAnalysisLanguageFactory(_inputsMap), new CppIncrementalAnalysisToolsFactory(_graphsRepository,
				_languageStorage), new CppStringMethods(), new CppCfgLanguageTools(), new CppSimulatorExtension(),
			new PlainMemoryGarbageCollector(), new RuleEnforcingTrackerFactory(CppLanguage.get(), parallelizeOnGraphs),
			new ConsoleProgressMonitor(_console), new SimpleSourceLocationTranslator(_inputsMap), bParallel,
			engineInitializer, new SingleLanguageDialectProvider(CppLanguage.get()));
	}

	/**
	 * The precondition controller observes graph iteration only when isUtaEnabled holds and a
	 * precondition output is defined. Otherwise a no-op observer is used.
	 */
	private IGraphIteratorObserver getGraphIteratorObserver() {
		if (FAGlobalProperties.INSTANCE.isUtaEnabled() && UPrecondition.outputIsDefined()) {
			return PreconditionResultsControllerFactory.INSTANCE.getController();
		} else {
			return IGraphIteratorObserver.DUMMY;
		}
	}

	/**
	 * Registers the stored identifiers for the source with the repository. When forced, it
	 * retrieves each graph at once so it is loaded now. Read errors propagate, so callers can
	 * rebuild the graphs or log the failure.
	 */
	private void doReadGraphs(ISourceFileScope sourceFile, File graphsIdentifiersFile, boolean bForceReadGraphs)
		throws IOException, ClassNotFoundException {
		Logger.INSTANCE.debug("Reading existing incremental analysis graphs for " + //$NON-NLS-1$
			ScopeUtil.getSourceFileDisplayName(sourceFile));
		_console.writeln(UFormat.format(Messages.CppFlowAnalyzer_LOADING_INC_ANALYSIS_DATA,
			ScopeUtil.getSourceFileDisplayName(sourceFile)));
		ICfgIdentifier[] aIdentifiers = readGraphIdentifiers(graphsIdentifiersFile);
		_graphsRepository.setIdentifiers(sourceFile, aIdentifiers);
		// load all graphs, return value is ignored on purpose
		if (bForceReadGraphs) {
			for (ICfgIdentifier identifier: aIdentifiers) {
				_graphsRepository.retrieve(identifier);
			}
		}
	}

	/**
	 * Closes the repositories first, then deletes the caches if a removal was scheduled. After
	 * that it compacts incremental storage, or deletes non-incremental graph directories and
	 * fa_cache. The scoped method provider and global properties are cleaned last.
	 */
	public void finalizeAnalyzer() {
		clearRepositories();
		if (_shouldRemoveCache) {
			// cpptest engine should recreate caches
			IOUtil.recursivelyRemove(getGraphsCacheDir());
			IOUtil.recursivelyRemove(getFACacheDir());
		}
		// This check reads the global properties, so it must come before
		// FAGlobalProperties.cleanUp below.
		if (isIncrementalGraphsRepository(_preferences)) {
			compactIncrementalCache();
		} else {
			// Clean previously used graph storages
			if (_usedGraphDataDirs != null) {
				for (File graphDataDir: _usedGraphDataDirs) {
					IOUtil.recursivelyRemove(graphDataDir);
				}
			}
			File faCacheDir = getFACacheDir();
			// getFACacheDir always builds a new File, so this check passes whenever the method is
			// reached.
			if (faCacheDir != null) {
				IOUtil.recursivelyRemove(faCacheDir);
			}
		}
		if (Configuration.getScopedMethodInfoProvider() != null) {
			Configuration.getScopedMethodInfoProvider().finalizeProvider(EmptyProgressMonitor.getInstance(), false);
		}
		// Cleared only after every use of the global properties in this method.
		FAGlobalProperties.cleanUp();

		// it's necessary to clean tips after all analysis
		IPreconditionResultsController controller = PreconditionResultsControllerFactory.INSTANCE.getController();
		controller.onAnalyzeFinished();
	}

	/**
	 * Runs only when the compactor decides, from compact.info in the session directory, that
	 * compaction is due. It gathers all cfg_ids.dat identifiers keyed by absolute path in
	 * discovery order and skips files that fail to read. It then compacts cfg_cache into a
	 * ".tmp"-suffixed bundle over the same directory.
	 */
	private void compactIncrementalCache() {
		if (CachesCompactor.isCompactCachesRequired(new File(_sessionDataDir, "compact.info"))) {
			Logger.INSTANCE.debug("Caches compactization started.");
			long startTime = System.currentTimeMillis();
			File[] allCfgFiles = getAllGraphsIdentifiersFiles(_preferences);
			Map<String, ICfgIdentifier[]> allCfgIds = new LinkedHashMap<String, ICfgIdentifier[]>();
			for (File cfgFile: allCfgFiles) {
				try {
					allCfgIds.put(cfgFile.getAbsolutePath(), readGraphIdentifiers(cfgFile));
				} catch (Exception e) {
					Logger.INSTANCE.error(e);
				}
			}
			try {
				File readGraphsCacheDir = getGraphsCacheDir();
				IIncrementalAnalysisDataBundle readBundle =
					new CppIncrementalAnalysisBundle(readGraphsCacheDir, null, _graphsRepository);

				IIncrementalAnalysisDataBundle writeBundle =
					new CppIncrementalAnalysisBundle(readGraphsCacheDir, ".tmp",
						_graphsRepository);
				IncrementalAnalysisManager.getInstance().compactCaches(readBundle, writeBundle,
					CppFlowAnalyzer.class.getClassLoader(), _console, allCfgIds);
			} catch (Throwable t) {
				Logger.INSTANCE.error(t);
			}
			Logger.INSTANCE
				.info("Caches compactization finished [" + (System.currentTimeMillis() - startTime) + " ms]"); //$NON-NLS-1$
		}
	}

	/**
	 * Each repository is closed and set to null, so calling this again does nothing.
	 */
	private void clearRepositories() {
		if (_graphsRepository != null) {
			_graphsRepository.close();
			_graphsRepository = null;
		}
		if (_languageStorage != null) {
			_languageStorage.close();
			_languageStorage = null;
		}
	}

	public IAnalyzerInfo getAnalyzerInfo() {
		return FLOW_ANALYZER_INFO;
	}

	/**
	 * Returns null, meaning no extra options for this file, in four cases checked in order: no
	 * license, no enabled rules, an unlicensed test config, or IL data that is still current. The
	 * CFG repositories are opened first when CFG storage is on, because isILDataUpdateNeeded reads
	 * _repoManager.
	 */
	public List<String> getConfigurationForSource(ISourceFileScope sourceFile, ITestConfigurationServiceContext context) {
		initProperties(context);
		if (!isLicenseEnabled(context)) {
			Logger.INSTANCE.info(getAnalyzerInfo().getName()
				+ " is not licensed in getConfigurationForSource() for " + sourceFile.getName()); //$NON-NLS-1$
			return null;
		}
		Rule[] enabledRules = UCppFlowAnalysis.getEnabledRules(context);
		if (enabledRules.length == 0) {
			return null;
		}
		if (!isTestConfigLicenseEnabled(context, enabledRules, null)) {
			Logger.INSTANCE.info(getAnalyzerInfo().getName()
				+ " (test config) is not licensed in getConfigurationForSource() for " + sourceFile.getName()); //$NON-NLS-1$
			return null;
		}
		if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
			initializeCfgRepos(context);
		}
		String sILDataInfo = prepareILDataInfo(sourceFile, context.getPreferences());
		if (!isILDataUpdateNeeded(sourceFile, context.getPreferences(), context.getTestConfiguration().getProperties(),
			sILDataInfo)) {
			return null;
		}
		return getFAOptionsForCpptestCC(sourceFile, context, getIlDataFile(sourceFile, context.getPreferences()));
	}

	/**
	 * Applies the same license and rule checks as getConfigurationForSource, then returns the
	 * options shared by all files, or null.
	 */
	public List<String> getGlobalConfiguration(ITestConfigurationServiceContext context) {
		initProperties(context);
		if (!isLicenseEnabled(context)) {
			Logger.INSTANCE.info(getAnalyzerInfo().getName() + " is not licensed in getGlobalConfiguration()"); //$NON-NLS-1$
			return null;
		}
		Rule[] enabledRules = UCppFlowAnalysis.getEnabledRules(context);
		if (enabledRules.length == 0) {
			return null;
		}
		if (!isTestConfigLicenseEnabled(context, enabledRules, null)) {
			Logger.INSTANCE.info(getAnalyzerInfo().getName() + " (test config) is not licensed in getGlobalConfiguration()"); //$NON-NLS-1$
			return null;
		}
		return getGlobalFAOptionsForCpptestCC(context);
	}

	/**
	 * Called after the external analyzer exits. When the exit code and context allow a cache
	 * update, it writes the current fingerprint in the native encoding and updates the macros
	 * cache. If the write fails it is only logged, and the next isILDataUpdateNeeded call then
	 * regenerates the IL data.
	 */
	public void notifyCodeAnalyzerFinished(ISourceFileScope sourceFile, ITestConfigurationServiceContext context,
		int exitCode) {
		if (IncrementalAnalysisUtil.shouldUpdateUpToDateCache(exitCode, context)) {
			String sILDataInfo = prepareILDataInfo(sourceFile, context.getPreferences());
			File ilDataInfoFile = getIlDataInfoFile(sourceFile, context.getPreferences());
			try {
				IOUtil.writeByteArrayToFile(ilDataInfoFile,
					sILDataInfo.getBytes(EncodingUtil.getNativeEncoding()));
			} catch (IOException e) {
				Logger.INSTANCE.error("Cannot write il.data.info file", e); //$NON-NLS-1$
			}
			MacrosProcessorUtil.updateCache(sourceFile, context.getPreferences());
		}
	}

	/**
	 * Checks in order. A read repository whose revision matches means no update is needed. A
	 * missing il.data or il.data.info means an update is needed. Otherwise stale includes data,
	 * needed ppro data or a changed fingerprint each require one. Example: both files exist,
	 * includes are current, ppro is not needed and the stored info equals sILDataInfo after
	 * trimming, so the result is false.
	 */
	@SuppressWarnings("nls")
	private boolean isILDataUpdateNeeded(ISourceFileScope sourceFile, Properties preferences, Properties testConfig,
		String sILDataInfo) {
		String sSourceFile = ScopeUtil.getSourceFileDisplayName(sourceFile);
		// Requires _repoManager to be set already; getConfigurationForSource makes sure of this by
		// calling initializeCfgRepos first.
		if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
			List<ICfgRepository> repositories = _repoManager.getReadRepositories();
			// The first read repository whose stored revision matches the source ends the check,
			// so the IL data is not regenerated.
			for (ICfgRepository repository: repositories) {
				// check if repo revisions match
				if (repository.isRepositoryFileRevisionMatching(sourceFile)) {
					Logger.INSTANCE.debug("No need for il_data file (JSONs are up-to-date) for " + sSourceFile);
					return false;
				}
			}
		}
		File ilDataFile = getIlDataFile(sourceFile, preferences);
		File ilDataInfoFile = getIlDataInfoFile(sourceFile, preferences);
		if (ilDataFile.exists() && ilDataInfoFile.exists()) {
			// Includes data is judged against the modification time of il.data, so includes
			// processed after IL generation count as out of date.
			boolean bIproUpToDate = IncludesProcessor.isIncludesDataUpToDate(sourceFile, preferences,
				ilDataFile.lastModified());
			if (!bIproUpToDate) {
				Logger.INSTANCE.debug("Will regenerate il_data file (ipro data is out-of-date) for " + sSourceFile);
				return true;
			}
			boolean bIsPproDataUpdateNeeded = MacrosProcessorUtil.isPproDataUpdateNeeded(sourceFile, preferences);
			if (bIsPproDataUpdateNeeded) {
				Logger.INSTANCE.debug("Will regenerate il_data file (ppro needs to be regenerated) for " + sSourceFile);
				return true;
			}
			String sOldILDataInfo = IOUtil.readFile(ilDataInfoFile);
			// Comparison is done after trimming. An unreadable info file, where readFile returns
			// null, falls through to regeneration.
			if (sOldILDataInfo != null && sOldILDataInfo.trim().equals(sILDataInfo.trim())) {
				Logger.INSTANCE.debug("Will reuse existing il_data file for " + sSourceFile);
				return false;
			}
			Logger.INSTANCE.debug("Will regenerate il_data file (il.data.info is out-of-date) for " + sSourceFile);
			return true;
		}
		UTLoggerWrapper.debug(Logger.INSTANCE,
			"Missing il_data files. il_data file will be regenerated for  " + sSourceFile);
		return true;
	}

	public IAggregatedGraphsRepository getGraphsRepository() {
		return _graphsRepository;
	}

	/**
	 * Builds the local graph repository. On disk it uses persistent serialization and a shared
	 * language cache when incremental, and compact serialization with a dummy language policy
	 * otherwise. Either way it is wrapped in a soft-reference repository. When the disk path is
	 * not selected, or its creation throws an IO or class-not-found error that is logged as a
	 * warning, it falls back to an in-memory repository backed by a concurrent map.
	 */
	@SuppressWarnings("unused")
	private GraphsRepository getGraphsRepository(File graphsDataDir, Properties properties) {
		boolean bIsDiskRepository = isDiskGraphsRepository(properties);
		boolean bIsIncrementalRepository = isIncrementalGraphsRepository(properties);
		GraphsRepository graphsRepository = null;
		@SuppressWarnings("nls")
		String sRepositoryId = "graphs";
		if (bIsDiskRepository) {
			try {
				// Non-incremental directories are never reused, so their old contents are deleted
				// before the repository group is created.
				if (!bIsIncrementalRepository) {
					// non-incremental graph storages are not reused, remove them first
					IOUtil.recursivelyRemove(graphsDataDir);
				}
				Logger.INSTANCE.debug("Creating disk graphs repository in: " + graphsDataDir.getAbsolutePath());
				Logger.INSTANCE.debug("  isIncrementalRepository=" + bIsIncrementalRepository);

				JcsRepositoryGroup repositoryGroup =
					new JcsRepositoryGroup("c++test", ICppTestToolConstants.CPPTEST_TOOL_VERSION, graphsDataDir); //$NON-NLS-1$
				IClassSerializationPolicy classPolicy;
				if (bIsIncrementalRepository) {
					// The language cache shares the repository group and class policy with the
					// graphs, so both persist in the same directory.
					classPolicy = new PersistentClassSerializationPolicy(
							CppFlowAnalyzer.class.getClassLoader(),
							repositoryGroup,
							_bIsMultiprocessSlave ? null : repositoryGroup
					);
					_languageStorage = new CppLanguagePersistentCache(repositoryGroup, classPolicy);
					_languagePolicy = _languageStorage.getSerializationPolicy();
				} else {
					classPolicy = new CompactClassSerializationPolicy(CppFlowAnalyzer.class.getClassLoader());
					_languagePolicy = new DummyLanguageSerializationPolicy();
				}
				ElementSerializer serializer =
					new ElementSerializer(new CfgSerializationPolicy(_languagePolicy), classPolicy);
				IRepository persistentRepository = repositoryGroup.createRepository(sRepositoryId, 0, serializer);
				IRepository repository = new SoftReferenceRepository(persistentRepository);
				graphsRepository = new GraphsRepository(repository);
				// Recorded so finalizeAnalyzer can delete the directory when storage is not
				// incremental.
				_usedGraphDataDirs.add(graphsDataDir);
			} catch (IOException e) {
				Logger.INSTANCE.warn(e);
			} catch (ClassNotFoundException e) {
				Logger.INSTANCE.warn(e);
			}
		}
		if (graphsRepository == null) {
			graphsRepository = new GraphsRepository(new InMemoryRepository(new ConcurrentHashMap<>()));
		}
		return graphsRepository;
	}

	public Map<File, IFileTestableInput> getInputsMap() {
		return _inputsMap;
	}

	public ISerializationPolicy getLanguagePolicy() {
		return _languagePolicy;
	}

	/**
	 * The slave flag is set before initialization so getGraphsRepository can see it when it picks
	 * the class policy.
	 */
	public Rule[] initializeMultiprocessSlaveAnalyzer(Iterable<? extends ITestableInput> scope,
		IResultsServiceContext context) {
		_bIsMultiprocessSlave = true;
		return initializeAnalyzer(scope, context);
	}

	/**
	 * Registers the standard-library and C++ model providers on every call. Everything else is set
	 * up only when at least one rule is enabled: the type and identifier factories, scope
	 * collections, graph repository, graph factory and model file ids. The returned rules tell
	 * callers whether any analysis will run.
	 */
	public Rule[] initializeAnalyzer(Iterable<? extends ITestableInput> scope, IResultsServiceContext context) {
		initProperties(context);

		Collection<ILanguageModelProvider> models = new ArrayList<ILanguageModelProvider>();
		models.add(new CppLanguageModelProvider()); // standard library
		models.add(new com.ellelia.flowanalysis.cpp.core.analysis.CppLanguageModelProvider()); // cpp specific models
		for (ILanguageModelProvider model: models) {
			UModels.registerModelProvider(model);
		}
		Rule[] enabledRules = UCppFlowAnalysis.getEnabledRules(context);
		if (enabledRules.length > 0) {
			UConfiguration.setTypeInfoProvider(CppTypeInfoProvider.INSTANCE);
			UCfgIdentifier.setCfgIdentifierFactory(DefaultCfgIdentifierFactory.INSTANCE);

			_usedGraphDataDirs = new HashSet<File>();
			_filteredScope = UCppFlowAnalysis.filterScope(scope);
			_inputsMap = UCppFlowAnalysis.prepareTestablesMap(scope);
			_sourceFiles = prepareSourceFilesCollection(scope);

			// With CFG storage, graphs come from JSON repositories and a JSON language cache is
			// added when storage is incremental. Otherwise a local repository under cfg_cache is
			// wrapped for all source files.
			if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
				initializeCfgRepos(context);
				_graphsRepository =
					new JsonAggregatedGraphsRepository(_sourceFiles, _repoManager, CppJsonLangReader.INSTANCE);
				if (isIncrementalGraphsRepository(_preferences)) {
					_languageStorage = new CppJsonLanguagePersistentCache();
				}
			} else {
				File graphsCacheDir = getGraphsCacheDir();
				GraphsRepository graphsRepository = getGraphsRepository(graphsCacheDir, context.getPreferences());
				_graphsRepository = new AggregatedGraphsRepository(_sourceFiles, graphsRepository);
			}
			// A multiprocess factory is used only when multiprocess graph building is on; it needs
			// the session directory and all inputs. The local factory works from the inputs map.
			_graphFactory =
				isMultiprocessGraphBuildingEnabled(context.getPreferences())
					? new MultiprocessCppGraphFactory(_sessionDataDir, _inputsMap.values(), context.getPreferences())
					: new LocalCppGraphFactory(_inputsMap);
			// Factory caches are cleared before any graph is built, with the flag set to true.
			_graphFactory.clearCaches(true);

			// The model file factory is given a map from ids to testable inputs built from the
			// full, unfiltered scope.
			Map<String, IFileTestableInput> idsToTestablesMap = UCppFlowAnalysis.prepareIdsToTestablesMap(scope);
			CppModelFileFactory.initialize(idsToTestablesMap);
		}
		return enabledRules;
	}

	/**
	 * cfg_cache holds the disk graph repository. finalizeAnalyzer deletes it when removal is
	 * scheduled, and compactIncrementalCache compacts it.
	 */
	private File getGraphsCacheDir() {
		return new File(_sessionDataDir, "cfg_cache");
	}

	/**
	 * fa_cache is passed to the global properties as a default and deleted at finalization unless
	 * storage is incremental and no removal is scheduled.
	 */
	private File getFACacheDir() {
		return new File(_sessionDataDir, "fa_cache");
	}

	/**
	 * Initialize graph repositories.
	 */
	@SuppressWarnings("nls")
	private synchronized void initializeCfgRepos(ITestConfigurationServiceContext context) {
		// A non-null manager means the repositories were already opened, so repeated calls,
		// including concurrent ones, register them only once. The context must be an
		// IResultsServiceContext, or an IllegalArgumentException is thrown.
		if (_repoManager != null) {
			return;
		}
		if (!(context instanceof IResultsServiceContext)) {
			throw new IllegalArgumentException("Cannot initialize CFG repo, IResultServiceContext expected");
		}
		if (_console == null) {
			setConsole(ConsoleServiceUtil.getConsoleSafe(context));
		}
		// Global properties are initialized again with no cache directory. Here the multiprocess
		// flag is read from the test-config properties, not from the preferences.
		FAGlobalProperties.initialize(context, new CppDefaultsProvider(getVersionImpl(), null,
			isMultiprocessAnalysis(context.getTestConfiguration().getProperties())));

		_repoManager = new CfgRepositoryManager();

		// Optional path mappings, read from the preferences, are given to PathMapper before any
		// repository is created.
		String sMappings = UProperties.getString(context.getPreferences(), "flowanalysis.storage.path.mappings", null,
			null);
		PathMapper.initializeMappings(_console, sMappings);

		CppJsonRevisionHandler handler = new CppJsonRevisionHandler((IResultsServiceContext)context);
		String sRepositoryStorageDirectory =
			UProperties.getString(context.getPreferences(), "flowanalysis.storage.custom.location", "", null);
		String sToolId = "c++test";
		String sToolVersion = getVersionImpl();
		// The main repository uses the custom location when it is a valid path, and the fa.cfg
		// data storage otherwise. It is the only repository registered for both reading and
		// writing.
		File repositoryStorageDirectory =
			IOUtil.isPathValid(sRepositoryStorageDirectory) ? new File(sRepositoryStorageDirectory) : ConfigurationUtil
				.getDataStorage(context.getPreferences(), "fa.cfg");

		// Create repository storage for current project
		ICfgRepository repo =
			CfgRepositoryFactory.instance().getMainRepository(repositoryStorageDirectory,
				CppLanguageElementProcessor.FACTORY, handler, sToolId, sToolVersion);
		_repoManager.addReadWriteRepository(repo);

		// create additional repositories here
		String[] asRepoLocations =
			UProperties.getString(context.getPreferences(), "flowanalysis.storage.additional.locations", "", null)
				.split(";");
		for (String sLocation: asRepoLocations) {
			if (!UString.isNonEmptyTrimmed(sLocation)) {
				continue;
			}
			Logger.INSTANCE.debug("Adding CFG repo: " + sLocation);
			File repoLocation = new File(sLocation);
			if (repoLocation.exists()) {
				File localRepositoriesRoot = ConfigurationUtil.getDataStorage(context.getPreferences(), "fa.cfg.local");
				ICfgRepository cfgRepository = CfgRepositoryFactory.instance().getAdditionalRepository(repoLocation, localRepositoriesRoot, LanguageElementProcessor.FACTORY, handler, sToolId, sToolVersion);

				if (cfgRepository.isEmpty(context)) {
					_console.writeln(UFormat.format(Messages.CppFlowAnalyzer_EMPTY_REPOSITORY,
							"flowanalysis.storage.additional.locations", sLocation),
							MessageSeverity.HIGH);
				}
				
				_repoManager.addReadRepository(cfgRepository);
			} else {
				_console.writeln(
					UFormat.format(Messages.CppFlowAnalyzer_STORAGE_ADDITIONAL_LOCATION_DOES_NOT_EXISTS,
						"flowanalysis.storage.additional.locations", sLocation), MessageSeverity.HIGH);
			}
		}
		// Opened only after every repository has been registered.
		_repoManager.open();
	}

	/**
	 * Both checks always run, and each logs its own reason. The preference must equal "true",
	 * ignoring case. The test config disables the analyzer only with an explicit "false", so a
	 * missing property leaves the result unchanged.
	 */
	public boolean isEnabled(ITestConfigurationServiceContext context, IConsole console) {
		boolean bEnabled = true;
		if (!"true".equalsIgnoreCase(context.getPreferences().getProperty(ENABLED_KEY))) {//$NON-NLS-1$
			Logger.INSTANCE
				.info("FlowAnalyzer disabled in localsettings (cpptest.analyzer.flow.enabled=true to enable)"); //$NON-NLS-1$
			bEnabled = false;
		}

		// test configuration can disable the analyzer through the standards property
		if ("false".equalsIgnoreCase(context.getTestConfiguration().getProperties()
			.getProperty("com.ellelia.xtest.standards.api.enabled"))) { //$NON-NLS-1$
			Logger.INSTANCE
				.info("FlowAnalyzer disabled in test config (com.ellelia.xtest.standards.api.enabled=true to enable)");
			bEnabled = false;
		}
		return bEnabled;
	}

	/**
	 * Synchronized so the license service is queried once, even when several threads ask at the
	 * same time.
	 */
	public synchronized boolean isLicenseEnabled(IParasoftServiceContext context) {
		if (_bLicenseEnabled == null) {
			_bLicenseEnabled = UFALicense.isFlowAnalysisServiceLicensed(context);
		}
		return _bLicenseEnabled;
	}

	/**
	 * The console may be null, as in the configuration calls; whichever call computes the value
	 * first decides it.
	 */
	private synchronized boolean isTestConfigLicenseEnabled(ITestConfigurationServiceContext context,
		Rule[] enabledRules, IConsole console) {
		if (_bTestConfigLicenseEnabled == null) {
			_bTestConfigLicenseEnabled =
				UFALicense.isFlowAnalysisConfigurationLicensed(context, console, getAnalyzerInfo().getName(),
					Arrays.asList(enabledRules));
		}
		return _bTestConfigLicenseEnabled;
	}

	/**
	 * Preprocessor data is requested for every file.
	 */
	public boolean isPproDataNeeded(ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context) {
		return true;
	}

	/**
	 * Without multiprocess analysis, rules run in-process over the given inputs. With it, this
	 * process prescans graphs, stores preferences, config, scope, prescan data and rules for the
	 * slaves, closes its repositories and caches, and then hands the files out to slave runners in
	 * parallel.
	 */
	public List<IResult> performAnalysisPhase(IResultsServiceContext context, Rule[] enabledRules,
		Collection<ISourceFileScope> inputsToAnalyze) {
		List<IResult> results = null;

		/*
		 * in multiprocess analysis, graphRepository and languageStorage are prescanned here and the data is
		 * stored for the slave processes
		 */
		if (isMultiprocessAnalysis(_preferences)) {
			Logger.INSTANCE.debug("[MP] Graph prescanning started"); //$NON-NLS-1$

			FAExtensions.initialize(new CppStringMethods(), new CppIncrementalAnalysisToolsFactory(_graphsRepository,
				_languageStorage), new CppCfgLanguageTools(), new CppSimulatorExtension(),
				new PlainMemoryGarbageCollector(), new SingleLanguageDialectProvider(CppLanguage.get()));
			IncrementalAnalysisManager.setGraphsRepository(_graphsRepository);
			// The analysis manager must have the graphs repository before it is initialized, and
			// both must happen before the prescan.
			IncrementalAnalysisManager.initialize();

			EngineInitializer initializer = null;
			initializer =
				new ProductionEngineInitializer(new CppFlowAnalysisLanguageFactory(_inputsMap),
					FAGlobalProperties.INSTANCE);
			ScopedMethodInfoProvider smiProvider = Configuration.getScopedMethodInfoProvider();
			smiProvider.initialize(_graphsRepository);
			// The scoped method provider is initialized on the same repository before the prescan
			// reads it.
			initializer.performPreanalysis(context, new ConsoleProgressMonitor(_console), _graphsRepository);

			Logger.INSTANCE.debug("[MP] Graph prescanning finished"); //$NON-NLS-1$

			CppFlowAnalysisMasterDataProvider masterDataProvider =
				new CppFlowAnalysisMasterDataProvider(_sessionDataDir);
			masterDataProvider.storePreferences(_preferences);
			Logger.INSTANCE.debug("[MP] Preferences stored."); //$NON-NLS-1$
			masterDataProvider.storeTestConfigProperties(_testConfigProperties);
			Logger.INSTANCE.debug("[MP] Test config stored"); //$NON-NLS-1$
			masterDataProvider.storeScope(_filteredScope);
			Logger.INSTANCE.debug("[MP] Scope stored"); //$NON-NLS-1$
			masterDataProvider.storeGraphPrescanData(initializer, _languagePolicy);
			Logger.INSTANCE.debug("[MP] Prescan data stored"); //$NON-NLS-1$
			masterDataProvider.storeRules(enabledRules);
			Logger.INSTANCE.debug("[MP] Rules data stored"); //$NON-NLS-1$

			// _languageStorage is closed without a null check, so this path expects it to have
			// been created.
			_graphsRepository.close();
			_languageStorage.close();
			_graphsRepository = null;
			_languageStorage = null;
			Logger.INSTANCE.debug("[MP] Repositories closed"); //$NON-NLS-1$

			// Finalize scopedMethodInfo after the repositories are closed, then clean the global and
			// session caches.
			Configuration.getScopedMethodInfoProvider().finalizeProvider(EmptyProgressMonitor.getInstance(), false);
			EngineInitializer.cleanGlobalCaches();
			initializer.cleanSessionCaches(EmptyProgressMonitor.getInstance());
			initializer = null;
			Logger.INSTANCE.debug("[MP] Engine initializer finalized"); //$NON-NLS-1$

			_console.writeln(Messages.CppFlowAnalyzer_CHECKING_RULES);
			final List<IResult> resultsList = new ArrayList<IResult>();
			// With sockets, the iterator returns the same provider object as long as files remain,
			// and each job pulls its files through it. Without sockets, each source file becomes
			// one job.
			if (isMultiprocessAnalysisUseSocket(_preferences)) {
				FilesToTestProvider provider = new FilesToTestProvider(inputsToAnalyze);
				RunAnalysisSlaveJobSocket jobRunner =
					new RunAnalysisSlaveJobSocket(masterDataProvider, provider, resultsList);
				new Parallelizer(new Iterator<Object>() {
					@Override
					public synchronized boolean hasNext() {
						return provider.hasNext();
					}

					@Override
					public synchronized Object next() {
						if (hasNext()) {
							return provider;
						}
						throw new NoSuchElementException();
					}

					@Override
					public void remove() {
					}
				}, jobRunner, context).run();
			} else {
				RunAnalysisSlaveJob jobRunner = new RunAnalysisSlaveJob(masterDataProvider, resultsList);
				new Parallelizer(new IterableUtil.IteratorAdapter(inputsToAnalyze.iterator()), jobRunner, context)
					.run();
			}
			results = resultsList;
		} else {
			results = new ArrayList<IResult>();
			// Copies the lazily returned results into a list.
			for (IResult result: performAnalysisImpl(context, enabledRules, inputsToAnalyze, null)) {
				results.add(result);
			}
		}
		return results;
	}

	/**
	 * Multithreaded analysis defaults to on. The finally block schedules cache removal only when
	 * the global option asks for it and the analyzer reports an incremental analysis error. The
	 * analyzer is finalized even when initialization or analysis throws, and that happens before
	 * the caller iterates the returned results.
	 */
	public Iterable<IResult> performAnalysisImpl(IResultsServiceContext context, Rule[] enabledRules,
		Collection<? extends ITestableInput> inputsToAnalyze, EngineInitializer engineInitializer) {
		boolean bParallel = UProperties.getBoolean(context.getPreferences(), _MT_ANALYSIS_KEY, true);
		FlowAnalysisAnalyzer analyzer = createFlowAnalysisAnalyzer(context, enabledRules, engineInitializer, bParallel);
		try {
			analyzer.initialize(FAGlobalProperties.INSTANCE, (Collection<ITestableInput>) inputsToAnalyze);
			_console.writeln(Messages.CppFlowAnalyzer_CHECKING_RULES);
			return analyzer.analyze((Collection<ITestableInput>) inputsToAnalyze);
		} finally {
			if (FAGlobalProperties.INSTANCE.shouldClearJcsStorageWhenJcsExceptionOccurs()) {
				if (analyzer.foundErrorDuringIncrementalAnalysis()) {
					// schedule removal of the cache, it is done when the analyzer is finalized
					_shouldRemoveCache = true;
				}
			}
			analyzer.finalizeAnalyzer();
		}
	}

	/**
	 * Builds or loads graphs for each source file, in parallel unless the key is false. Setup
	 * problems follow: failed methods only when the global option allows it, failed files always,
	 * and a store-data problem when cache removal was scheduled. With CFG storage, extra
	 * repository data is loaded afterwards when a pattern is set.
	 */
	public void performGraphBuildingPhase(Collection<ISourceFileScope> scope, IResultsServiceContext context) {
		Properties preferences = context.getPreferences();
		PrepareGraphsJob jobRunner = new PrepareGraphsJob(_graphFactory, _repoManager);
		if (UProperties.getBoolean(preferences, _MT_GRAPH_BUILDING_KEY, true)) {
			new Parallelizer(new IterableUtil.IteratorAdapter(scope.iterator()), jobRunner, context).run();
		} else {
			for (ITestableInput input: scope) {
				jobRunner.doJob(input, ""); //$NON-NLS-1$
			}
		}
		// failedMethods and failedFiles are only read after all workers have finished, because
		// Parallelizer.run returns only then.
		if (FAGlobalProperties.INSTANCE.showGraphFailsAsSetupProblems() && jobRunner.failedMethods.size() > 0) {
			context.reportSetupResult(FASetupProblem.buildSetupProblemForFailedGraphs(jobRunner.failedMethods));
		}
		if (jobRunner.failedFiles.size() > 0) {
			context.reportSetupResult(FASetupProblem.buildSetupProblemForFailedFiles(jobRunner.failedFiles));
		}
		if (_shouldRemoveCache) {
			context.reportSetupResult(FASetupProblem.buildSetupProblemForStoreData(FAGlobalProperties.INSTANCE
				.isIncrementalAnalysisEnabled()));
		}

		if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
			String sPattern =
				UProperties.getString(preferences, "flowanalysis.storage.read.additional.data", null, null); //$NON-NLS-1$
			if (!UString.isEmptyTrimmed(sPattern)) {
				Logger.INSTANCE.debug("Loading additional data enabled: " + sPattern);
				// The extra data load runs single-threaded under the same condition that makes
				// graph building single-threaded.
				boolean singleThread = !UProperties.getBoolean(context.getPreferences(), _MT_GRAPH_BUILDING_KEY, true);
				_repoManager.readAdditionalRepositoriesData(_sourceFiles, context, singleThread, sPattern,
					_graphsRepository, _console);
			} else {
				Logger.INSTANCE.debug("Loading additional data disabled");
			}
		}
	}

	/**
	 * Uses the source files collected by initializeAnalyzer, so it needs that method to have run.
	 */
	public void prepareGraphs(IResultsServiceContext context) {
		performGraphBuildingPhase(_sourceFiles, context);
	}

	/**
	 * A null scope does nothing. Each file's identifiers are loaded, in parallel unless the
	 * reading key is false, and per-file failures are only logged at debug level.
	 */
	public void readGraphs(Collection<ISourceFileScope> scope, ITestConfigurationServiceContext context,
			boolean bForceReadGraphs) {
		if (scope == null) {
			return;
		}

		Properties preferences = context.getPreferences();
		ReadGraphsJob jobRunner = new ReadGraphsJob(bForceReadGraphs);
		if (UProperties.getBoolean(preferences, _MT_GRAPH_READING_KEY, true)) {
			new Parallelizer(new IterableUtil.IteratorAdapter(scope.iterator()), jobRunner, context).run();
		} else {
			for (ITestableInput input: scope) {
				jobRunner.doJob(input, ""); //$NON-NLS-1$
			}
		}
	}

	public void readGraphs(ITestConfigurationServiceContext context, boolean bForceReadGraphs) {
		readGraphs(_sourceFiles, context, bForceReadGraphs);
	}

	public void setConsole(IConsole console) {
		_console = console;
	}

	/**
	 * Worker that builds or reloads graphs for one source file per job. Failures go into
	 * synchronized lists because several workers add to them at once.
	 */
	private class PrepareGraphsJob implements Parallelizer.IWorker {

		private final ICppGraphFactory _graphFactory;
		private final CfgRepositoryManager _repoManager;

		private final List<IModelMethod> failedMethods = Collections.synchronizedList(new ArrayList<IModelMethod>());
		private final List<String> failedFiles = Collections.synchronizedList(new ArrayList<String>());

		public PrepareGraphsJob(ICppGraphFactory graphFactory, CfgRepositoryManager repoManager) {
			_graphFactory = graphFactory;
			_repoManager = repoManager;
		}

		public void doJob(Object job, String sWorkerId) {
			// Jobs that are not source files are ignored.
			if (job instanceof ISourceFileScope) {
				ISourceFileScope sourceFile = (ISourceFileScope)job;
				try {
					File ilDataFile = getIlDataFile(sourceFile, _preferences);
					File macrosDataFile = getMacrosDataFile(sourceFile, _preferences);
					File graphsIdentifiersFile = getGraphsIdentifiersFile(sourceFile, _preferences);
					boolean bUseIncrementalGraphsData = isIncrementalGraphsRepository(_preferences);
					// Stored graphs are reused only without CFG storage, with incremental data on,
					// with both files present and with il.data no newer than cfg_ids.dat. Example:
					// il.data modified at 100 and cfg_ids.dat at 120 are reused; il.data at 130
					// forces a rebuild.
					if (!FAGlobalProperties.INSTANCE.isCfgStorageEnabled()
						&& (bUseIncrementalGraphsData) && (graphsIdentifiersFile.exists()) //
						&& (ilDataFile.exists()) && ilDataFile.lastModified() <= graphsIdentifiersFile.lastModified()) {
						try {
							doReadGraphs(sourceFile, graphsIdentifiersFile, true /* force read graphs */);
						} catch (Exception e) {
							Logger.INSTANCE.debug(e);
							// If graphs for some reasons cannot be read from disk, it has to be
							// rebuilt
							doPrepareGraphs(bUseIncrementalGraphsData, sourceFile, ilDataFile, macrosDataFile,
								graphsIdentifiersFile);
						}
					} else {
						doPrepareGraphs(bUseIncrementalGraphsData, sourceFile, ilDataFile, macrosDataFile,
							graphsIdentifiersFile);
					}
				} catch (FatalGraphCreationException e) {
					failedFiles.add(ScopeUtil.getSourceFileDisplayName(sourceFile));
					Logger.INSTANCE.error(e);
				} catch (Throwable e) {
					// repositories may be corrupted, remove them after the analysis is finished
					_shouldRemoveCache = true;
					Logger.INSTANCE.error(e);
				}
			}
		}

		/**
		 * When a JSON repository has data for the input, its compact data is loaded. Otherwise
		 * graphs are built from the IL and macros data, given identifiers, stored, counted and
		 * dumped, and each failure is reported. Finally the identifiers file is rewritten for
		 * incremental data or deleted, so a stale one is never reused.
		 */
		@SuppressWarnings("nls")
		private void doPrepareGraphs(boolean bUseIncrementalGraphsData, ISourceFileScope sourceFile, File ilDataFile,
			File macrosDataFile, File graphsIdentifiersFile) throws FatalGraphCreationException {
			boolean bUseJsonCfgs = FAGlobalProperties.INSTANCE.isCfgStorageEnabled();
			ICfgRepository cfgRepository = null;
			if (bUseJsonCfgs) {
				// read first json data
				cfgRepository = _repoManager.getRepositoryWithDataForInput(sourceFile, ilDataFile);
			}
			if (bUseJsonCfgs && cfgRepository != null) {
				// read JSONs
				Logger.INSTANCE.debug("Reading JSON graphs for " + ScopeUtil.getSourceFileDisplayName(sourceFile));
				_console.writeln(UFormat.format(Messages.CppFlowAnalyzer_LOADING_ANALYSIS_DATA, ScopeUtil.getSourceFileDisplayName(sourceFile)));

				// read compact data
				cfgRepository.readCompactData(sourceFile, _graphsRepository);
			} else {
				// build graphs
				Logger.INSTANCE.debug("Building graphs for " + ScopeUtil.getSourceFileDisplayName(sourceFile));
				_console.writeln(UFormat.format(
						Messages.CppFlowAnalyzer_BUILDING_ANALYSIS_DATA, ScopeUtil.getSourceFileDisplayName(sourceFile)));

				IGraphCreationResult[] aGraphs =
					_graphFactory.create(sourceFile, ilDataFile, macrosDataFile);

				// Identifiers are computed before the graphs are stored, so the
				// retrieveIdentifiers call below finds them.
				UCfg.calculateIdentifiers(aGraphs);
				_graphsRepository.store(sourceFile, UCfg.toCollection(aGraphs));

				// Show information about created graphs
				int graphsCreated = 0;
				// Only successful graphs are counted and dumped. Each failed method is sent to the
				// precondition controller, logged and added to failedMethods.
				for (IGraphCreationResult result: aGraphs) {
					if (result.isSuccessful()) {
						graphsCreated++;

						// Dump cfg to file if enabled
						DotCfgDumper.INSTANCE.tryToDumpGraph(sourceFile.getName(), result, new char[0]);
					} else {
						IPreconditionResultsController controller =
							PreconditionResultsControllerFactory.INSTANCE.getController();
						controller.notifyGraphFailed(result.getMethod());

						Logger.INSTANCE.warn(com.ellelia.flowanalysis.common.cfg.messages.Messages.CANNOT_CREATE_GRAPH_MESSAGE
							+ result.getMethod());
						// The full exception is logged in verbose debug mode; otherwise only its
						// message is.
						if (result.getException() != null) {
							Logger.INSTANCE
								.warn(FALoggingOptions.INSTANCE.isDebugVerboseLogging() ? result.getException()
									: result.getException().getMessage());
						}
						failedMethods.add(result.getMethod());
					}
				}
				String sMessage = NLS.getFormatted(com.ellelia.flowanalysis.common.cfg.messages.Messages.CREATED_GRAPHS,
					graphsCreated, sourceFile.getName());
				_console.writeln(sMessage, MessageSeverity.LOW);
			}

			if (bUseIncrementalGraphsData) {
				storeGraphIdentifiers(graphsIdentifiersFile,
					_graphsRepository.retrieveIdentifiers(sourceFile));
			} else {
				// The identifiers file is deleted when storage is not incremental, so a later
				// incremental run cannot load graphs that are no longer stored.
				graphsIdentifiersFile.delete();
			}
		}

	}

	/**
	 * Worker that only reloads stored identifiers, and optionally the graphs, for each source
	 * file. It never builds graphs.
	 */
	private class ReadGraphsJob implements Parallelizer.IWorker {

		private final boolean _bForceReadGraphs;

		public ReadGraphsJob(boolean bForceReadGraphs) {
			_bForceReadGraphs = bForceReadGraphs;
		}

		public void doJob(Object job, String sWorkerId) {
			if (job instanceof ISourceFileScope) {
				ISourceFileScope sourceFile = (ISourceFileScope)job;
				File graphsIdentifiersFile = getGraphsIdentifiersFile(sourceFile, _preferences);
				try {
					doReadGraphs(sourceFile, graphsIdentifiersFile, _bForceReadGraphs);
				} catch (Exception e) {
					Logger.INSTANCE.debug(e);
				}
			}
		}

	}

	/**
	 * For each source file it creates a runner keyed by the file's element id and runs analysis on
	 * that one file. Results go into the shared list under its lock, because workers finish
	 * concurrently.
	 */
	private class RunAnalysisSlaveJob implements Parallelizer.IWorker {

		private final CppFlowAnalysisMasterDataProvider _dataProvider;
		private final List<IResult> _results;

		public RunAnalysisSlaveJob(CppFlowAnalysisMasterDataProvider dataProvider, List<IResult> results) {
			_dataProvider = dataProvider;
			_results = results;
		}

		public void doJob(Object job, String sWorkerId) {
			if (job instanceof ISourceFileScope) {
				ISourceFileScope sourceFile = (ISourceFileScope)job;
				_console.writeln(NLS.bind(Messages.CppFlowAnalyzer_CHECKING,
					ScopeUtil.getSourceFileDisplayName(sourceFile)));
				CppFlowAnalysisMasterRunner masterRunner =
					new CppFlowAnalysisMasterRunner(_dataProvider, _inputsMap, _preferences,
						ConfigurationUtil.getSourceFileElementId(sourceFile));
				List<IResult> results = masterRunner.performAnalysis(Collections.singleton(sourceFile));
				synchronized (_results) {
					_results.addAll(results);
				}
			}
		}
	}

	/**
	 * Ignores the job object. Each call creates a runner without a file id that pulls files from
	 * the shared provider over sockets, and only non-null results are added, under the shared
	 * list's lock.
	 */
	private class RunAnalysisSlaveJobSocket implements Parallelizer.IWorker {

		private final CppFlowAnalysisMasterDataProvider _dataProvider;
		private final FilesToTestProvider _filesToTest;
		private final List<IResult> _results;

		public RunAnalysisSlaveJobSocket(CppFlowAnalysisMasterDataProvider dataProvider,
			FilesToTestProvider filesToTest, List<IResult> results) {
			_dataProvider = dataProvider;
			_filesToTest = filesToTest;
			_results = results;
		}

		public void doJob(Object job, String sWorkerId) {
			CppFlowAnalysisMasterRunner masterRunner =
				new CppFlowAnalysisMasterRunner(_dataProvider, _inputsMap, _preferences, null);
			List<IResult> results = masterRunner.performAnalysisSocket(_filesToTest, _console);
			if (results != null) {
				synchronized (_results) {
					_results.addAll(results);
				}
			}
		}
	}

}
