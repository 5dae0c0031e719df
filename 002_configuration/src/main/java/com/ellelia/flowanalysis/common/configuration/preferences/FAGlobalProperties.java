/*
 * Holds the flow analysis settings: two property sets (test configuration and local settings) and
 * a DefaultsProvider, published through the static INSTANCE, which each initialize overload
 * replaces. Most getters read their key through UProperties on every call and fall back to a
 * hard-coded or provider default, so a value written by a setter or through the returned
 * Properties objects is seen by the next read. A few UTA values are read once in the constructor
 * and cached, so later writes to their keys have no effect on them. Initialization also prepares
 * logging options, file encoding and file hashing, and cleanUp releases those helpers and clears
 * the global object pools. Several getters combine flags, so enabling UTA turns off graph
 * swapping, CFG storage and incremental analysis.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

import com.ellelia.flowanalysis.common.configuration.AnalysisDepthConfiguration;
import com.ellelia.flowanalysis.common.configuration.DepthConfigurationsManager;
import com.ellelia.flowanalysis.common.configuration.ITestConfigurationConstants;
import com.ellelia.flowanalysis.common.configuration.utils.UFileEncoding;
import com.ellelia.flowanalysis.common.configuration.utils.UFileHash;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Properties used in Flow Analysis.
 * 
 */
public class FAGlobalProperties implements IFAProperties, ITestConfigurationConstants {

  /**
   * Filled by the constructor with putAll, so setters write into this instance's own set and not
   * into the Properties object passed by the caller.
   */
  private Properties _testConfig = new Properties();
  /**
   * Local settings, filled from the preferences when built from a test configuration context; read
   * by the machine-side getters such as cache, dump and storage options.
   */
  private Properties _localsettings;
  /**
   * Supplies the fallback values for keys that have a provider default instead of a hard-coded
   * one; it is also the only source of getFAVersion.
   */
  private DefaultsProvider _defaultsProvider;

  /**
   * Read once in the constructor; no setter updates it, so later changes to the rulesMergeEnabled
   * key do not change isRulesMergeEnabled.
   */
  private boolean _bRulesMergeEnabled;
  private boolean _bUTA_useMethodCallDescOutputFormat;
  private boolean _bUTA_prettyPrintConditions;
  private boolean _bUTA_methodCounterConsiderTargetObject;
  private String _sUTA_relativePathRootDir;
  private String _sUTA_externalUseRequiresNonnullMode;

  /**
   * Non-final and replaced by every initialize call, so a reference taken before re-initialization
   * keeps the old values. Until then it holds empty property sets, so every getter returns its
   * default.
   */
  public static FAGlobalProperties INSTANCE = new FAGlobalProperties(new Properties(), //
      new Properties(), //
      new DefaultsProvider("?")); // initially the empty configuration

  /**
   * Values accepted by getHotSpotTimeoutStrategy; time is the default.
   */
  public static final String HOTSPOT_TIMEOUT_STRATEGY_TIME = "time";
  public static final String HOTSPOT_TIMEOUT_STRATEGY_TICKS = "ticks";
  public static final String HOTSPOT_TIMEOUT_STRATEGY_OFF = "off";

  /**
   * Names for getOutputPerformanceInfo; that getter defaults to off but does not pass these values
   * as an allowed list.
   */
  public static final String OUTPUT_PERFORMANCE_INFO_OFF = "off";
  public static final String OUTPUT_PERFORMANCE_INFO_RULE = "rule";
  public static final String OUTPUT_PERFORMANCE_INFO_SUMMARY = "summary";

  /**
   * Names for getPathBuildingAlgorithm, which defaults to bfs and does not pass these values as an
   * allowed list.
   */
  public static final String PATH_BUILDING_BFS = "bfs";
  public static final String PATH_BUILDING_DFS = "dfs";
  public static final String PATH_BUILDING_BFS_WITH_CUT = "bfsWithCut";

  /**
   * Uses a provider built with "?" as its version string, the same as the initial INSTANCE.
   */
  public static void initialize() {
    initialize(new DefaultsProvider("?"));
  }

  /**
   * INSTANCE is replaced before the helpers are initialized. Unlike the context-based overload,
   * this one does not initialize UProfiler, and it gives UFileEncoding a null context.
   */
  public static void initialize(DefaultsProvider defaultsProvider) {
    INSTANCE = new FAGlobalProperties(new Properties(), new Properties(), defaultsProvider);

    FALoggingOptions.initialize();
    UFileEncoding.initialize(null);
    UFileHash.initialize();

    Logger.INSTANCE.debug("FAProperties: Initializing with default values.");
  }

  /**
   * tcContext must be non-null, because the delegated overload calls getTestConfiguration on it.
   * After loading, it logs the new configuration.
   */
  public static void initialize(ITestConfigurationServiceContext tcContext, String sFAVersion) {
    initialize(tcContext, new DefaultsProvider(sFAVersion));
    // Runs on the freshly assigned INSTANCE, so the dump shows the values just loaded.
    INSTANCE.debugDumpConfiguration(tcContext);
  }

  /**
   * The test configuration properties become _testConfig, and the context preferences become
   * _localsettings.
   */
  public static void initialize(ITestConfigurationServiceContext tcContext, DefaultsProvider defaultsProvider) {
    INSTANCE = new FAGlobalProperties(tcContext.getTestConfiguration().getProperties(), //
        tcContext.getPreferences(), //
        defaultsProvider);

    // Each helper gets the same context, so logging, encoding and profiling follow the same
    // configuration as INSTANCE.
    FALoggingOptions.initialize(tcContext);
    UFileEncoding.initialize(tcContext);
    UFileHash.initialize();
    UProfiler.initialize(tcContext);

    UTLoggerWrapper.debug(Logger.INSTANCE, "FAProperties: Initializing from test configuration.");
  }

  /**
   * Does not reset INSTANCE, so the last loaded properties stay readable after cleanUp.
   */
  public static void cleanUp() {
    UFileEncoding.cleanUp();
    UFileHash.cleanUp();
    GlobalObjectPools.INSTANCE.clear();
  }

  /**
   * Both sets are copied, so later changes in the caller's objects are not seen here. A null
   * argument for either set throws NullPointerException in putAll.
   */
  protected FAGlobalProperties( //
      Properties testConfig, //
      Properties localsettings, //
      DefaultsProvider defaultsProvider //
  ) {
    _testConfig.putAll(testConfig);

    _localsettings = new Properties();
    _localsettings.putAll(localsettings);
    _defaultsProvider = defaultsProvider;

    // Defaults to true when the key is absent.
    _bRulesMergeEnabled = UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.rulesMergeEnabled", true);
    // The fallback comes from the provider, and the result is frozen for this instance.
    _bUTA_useMethodCallDescOutputFormat = UProperties.getBoolean(_testConfig, "flowanalysis.uta.set.method.call.desc.output.format",
        _defaultsProvider.shouldUtaUseMethodCallDescOutputFormat());
    _bUTA_prettyPrintConditions = UProperties.getBoolean(_testConfig, //
        "flowanalysis.uta.pretty.print.conditions", //
        _defaultsProvider.shouldUtaPrettyPrintConditions());
    _bUTA_methodCounterConsiderTargetObject = UProperties.getBoolean(_testConfig, //
        "flowanalysis.uta.method.counter.consider.target.object", //
        true);
    // Null fallback and no allowed list, so getUtaRelativePathRootDir stays null unless the key is
    // set.
    _sUTA_relativePathRootDir = UProperties.getString(_testConfig, //
        "flowanalysis.uta.relative.path.root.dir", //
        null, null);
    // Restricted to none, testinput and all; the provider supplies the fallback.
    _sUTA_externalUseRequiresNonnullMode = UProperties.getString(_testConfig, //
        "flowanalysis.uta.external.use.requires.nonnull", //
        _defaultsProvider.getUtaExternalUseRequiresNonnullMode(), //
        new String[] { "none", "testinput", "all" });
  }

  /**
   * Does nothing under unit testing. The service may be absent, and getPrintableValue then prints
   * raw values. The UTA section is added only when isUtaEnabled is true.
   */
  public void debugDumpConfiguration(IParasoftServiceContext context) {
    if (UTesting.isUnitTesting()) {
      return;
    }
    // The looked-up service is used only to anonymize sensitive values.
    ISystemService service = (ISystemService)ServiceUtil.getService(ISystemService.class, context);
    StringBuilder sbInfo = new StringBuilder();
    appendProperties(sbInfo, "--- TestConfiguration options ---", _testConfig, service);
    appendProperties(sbInfo, "--- Localsettings options ---", _localsettings, service);
    appendFAConfiguration(sbInfo);
    if (isUtaEnabled()) {
      appendUtaConfiguration(sbInfo);
    }
    sbInfo.append("--- ---").append(IStringConstants.LINE_SEPARATOR);
    // The whole dump goes out as one info message, so its sections are not interleaved with other
    // log lines.
    Logger.INSTANCE.info(sbInfo.toString());
  }

  /**
   * Keys are sorted alphabetically for a stable order. stringPropertyNames covers only entries
   * whose key and value are both Strings. For example, an entry a.b=1 produces the line "a.b=1".
   */
  private void appendProperties(StringBuilder sbInfo, String sTitle, Properties properties, ISystemService service) {
    sbInfo.append(sTitle).append(IStringConstants.LINE_SEPARATOR);
    properties.stringPropertyNames().stream().sorted().forEach(sKey -> {
      sbInfo.append(sKey).append("=").append(getPrintableValue(service, sKey, properties.getProperty(sKey)));
      sbInfo.append(IStringConstants.LINE_SEPARATOR);
    });
  }

  /**
   * Values come from the getters, so path limits reflect an active depth configuration, and
   * hotSpotTimeoutTime is printed in milliseconds, e.g. 60 seconds appears as 60000.
   */
  private void appendFAConfiguration(StringBuilder sbInfo) {
    sbInfo.append("--- FAGlobalProperties ---").append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   maxPathsCount=").append(getMaxPathsCount()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   maxPathLength=").append(getMaxPathLength()).append(IStringConstants.LINE_SEPARATOR);

    sbInfo.append("   hotSpotTimeoutStrategy=").append(getHotSpotTimeoutStrategy()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   hotSpotTimeoutTime=").append(getHotSpotTimeoutTimeValue()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   hotSpotTimeoutTicks=").append(getHotSpotTimeoutTicksValue()).append(IStringConstants.LINE_SEPARATOR);
  }

  /**
   * The set-valued entries print in HashSet order, which can differ between runs.
   */
  private void appendUtaConfiguration(StringBuilder sbInfo) {
    sbInfo.append("--- UTAGlobalProperties ---").append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   methodCallsStrategy=").append(getUtaMethodCallsStrategy()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   notEnterStaticMethods=").append(getUtaNotEnterStaticMethod()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   excludedEntryPointMethods=").append(getUtaExcludedEntryPointMethodKinds()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("--- ---").append(IStringConstants.LINE_SEPARATOR);
  }

  /**
   * With no service, or for a non-sensitive key, the value is returned unchanged; otherwise the
   * service's anonymized form replaces it.
   */
  private static String getPrintableValue(ISystemService service, String sKey, String sValue) {
    return (service != null && service.isSensitiveSetting(sKey))
        ? service.anonymizeSensitiveValue(sValue)
        : sValue;
  }

  /**
   * Reads the local settings, not the test configuration; the provider supplies the fallback
   * directory.
   */
  public String getBdCacheDirectory() {
    return UProperties.getString(_localsettings, //
        "flowanalysis.temp.dir", //
        _defaultsProvider.getBdCacheDirectoryDefault(), null);
  }

  /**
   * Looks up any local setting by its full key, with null as the fallback.
   */
  public String getCustomKeyValue(String sKey) {
    return UProperties.getString(_localsettings, sKey, null, null);
  }

  @Override
  public int getDepthOfAnalysis() {
    // Default depth is 2.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.depthOfAnalysis", 2);
  }

  @Override
  public boolean isRulesMergeEnabled() {
    // Returns the value cached at construction.
    return _bRulesMergeEnabled;
  }

  @Override
  public boolean reportOneViolationPerPoint() {
    // Defaults to false.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.oneViolationPerPoint", false);
  }

  public String getEncoding() {
    // Read from local settings, with "UTF-8" as the fallback.
    return UProperties.getString(_localsettings, "com.ellelia.xtest.checker.flowanalysis.encodingId", "UTF-8", null);
  }

  @Override
  public int getHotSpotTimeoutTimeValue() {
    // The key holds seconds and the result is milliseconds: the default 60 gives 60000. Values
    // above 2147483 seconds overflow int in the multiplication.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutSeconds", 60) * 1000;
  }

  @Override
  public int getHotSpotTimeoutTicksValue() {
    // Default is 10 * 60 * 1000 = 600000 ticks; unlike the time value, it is returned unscaled.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutTicks", 10 * 60 * 1000);
  }

  @Override
  public int getHotSpotTimeoutValidationPart() {
    // A percentage, default 65.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutValidationPartPercents", 65);
  }

  public int getIncrementalCachesOptimizationPeriod() {
    // Defaults to 30.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationPeriod", 30);
  }

  @Override
  public int getMaxPathLength() {

    // An active depth configuration takes precedence, and the maxPathLength key and
    // setMaxPathLength are then ignored.
    AnalysisDepthConfiguration config = DepthConfigurationsManager.getCurrent(this);

    if (config != null) {
      return config.getMaxPathLength();
    }

    // Fallback is Integer.MAX_VALUE / 2 = 1073741823.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxPathLength", Integer.MAX_VALUE / 2);
  }

  @Override
  public int getMaxPathsCount() {

    // Same precedence as getMaxPathLength: a current depth configuration overrides the
    // maxPathsCount key.
    AnalysisDepthConfiguration config = DepthConfigurationsManager.getCurrent(this);

    if (config != null) {
      return config.getMaxPathsCount();
    }

    // Fallback is Integer.MAX_VALUE / 2 = 1073741823.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxPathsCount", Integer.MAX_VALUE / 2);
  }

  public String getRuleDeveloper_debug(String sToolId, String sRuleId) {
    // The key is the prefix, the tool id, "." and the rule id; e.g. tool "fa" and rule "BD-PB"
    // read flowanalysis.debug.rule.devel.fa.BD-PB, with "" as the fallback.
    return UProperties.getString(_localsettings, _DEBUG_RULE_DEVELOPER_KEY_PREFIX + sToolId + _SEPARATOR + sRuleId, "", null);
  }

  /**
   * Returns the live internal set, so writes through it act like the setters and are seen by later
   * getter calls, but not by the cached constructor values.
   */
  public Properties getTestConfigProperties() {
    return _testConfig;
  }

  /**
   * Returns the live local settings set; writes through it reach getters that read _localsettings.
   */
  public Properties getLocalSettingsProperties() {
    return _localsettings;
  }

  /**
   * Delegates with a null default and no allowed list.
   */
  public String getTestConfigPropertyString(String sKey) {
    return getTestConfigPropertyString(sKey, null, null);
  }

  /**
   * Delegates with a null default, checking against the given allowed values.
   */
  public String getTestConfigPropertyString(String sKey, String[] correctValue) {
    return getTestConfigPropertyString(sKey, null, correctValue);
  }

  public int getIntegerTestConfigProperty(String sKey, int iDefault) {
    return UProperties.getInt(_testConfig, sKey, iDefault);
  }

  public List<Integer> getIntegersListTestConfigProperty(String sKey, String sDefault) {
    return UProperties.getIntegersList(_testConfig, sKey, sDefault);
  }

  public double getDecimalTestConfigProperty(String sKey, double dDefault) {
    return UProperties.getDecimal(_testConfig, sKey, dDefault);
  }

  public long getLongTestConfigProperty(String sKey, long lDefault) {
    return UProperties.getLong(_testConfig, sKey, lDefault);
  }

  public String getTestConfigPropertyString(String sKey, String sDefault, String[] correctValue) {
    return UProperties.getString(_testConfig, sKey, sDefault, correctValue);
  }

  public String getToolId() {
    // Read from local settings, falling back to the provider's tool name.
    return UProperties.getString(_localsettings, _TOOL_ID, _defaultsProvider.getToolName(), null);
  }

  public String getToolVersion() {
    // Read from local settings, falling back to the provider's tool version.
    return UProperties.getString(_localsettings, _TOOL_VERSION, _defaultsProvider.getToolVersion(), null);
  }

  public String getFAVersion() {
    // Comes only from the provider, e.g. "?" after the parameterless initialize.
    return _defaultsProvider.getFAVersion();
  }

  public String graphSwappingPath() {
    // Empty string when unset.
    return UProperties.getString(_localsettings, "com.ellelia.xtest.checker.flowanalysis.graphSwappingLocation", "", null);
  }

  @Override
  public boolean isAssemblyCodeReportingDisabled() {
    // Defaults to true, and setAssemblyCodeReportingDisabled writes this key.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.assemblyReportingDisabled", true);
  }

  @Override
  public boolean isCauselessReportingDisabled() {
    // The backing key is originlessReportingDisabled, default true.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.originlessReportingDisabled", true);
  }

  public boolean isGraphSwappingEnabled() {
    // Always false while UTA is enabled, whatever the key or provider default says.
    return !isUtaEnabled() && //
        UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.graphSwappingEnabled", _defaultsProvider.isGraphSwappingEnabled());
  }

  @Override
  public String getHotSpotTimeoutStrategy() {
    // Defaults to time, and only off, ticks and time are listed as allowed values.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutStrategy",
        HOTSPOT_TIMEOUT_STRATEGY_TIME, //
        new String[] { //
        HOTSPOT_TIMEOUT_STRATEGY_OFF, //
            HOTSPOT_TIMEOUT_STRATEGY_TICKS, //
            HOTSPOT_TIMEOUT_STRATEGY_TIME //
        });
  }

  public boolean isIncrementalAnalysisEnabled() {
    // False while UTA or CFG storage is enabled; CFG storage itself is off in UTA mode, so UTA
    // alone is enough to disable this.
    return !isUtaEnabled() && !isCfgStorageEnabled() && //
        UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalEnabled", _defaultsProvider.isIncrementalAnalysisEnabled());
  }

  public boolean isIncrementalCachePerFileEnabled() {
    // The provider supplies the fallback.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalCachesPerFileEnabled",
        _defaultsProvider.isIncrementalCachePerFileEnabled());
  }

  public boolean isIncrementalCachesOptimizationEnabled() {
    // Defaults to true.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationEnabled", true);
  }

  @Override
  public boolean isShowInfeasiblePaths() {
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.showInfeasible", false);
  }

  public boolean isEnteringIntoLoopObligatory() {
    // Defaults to false.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.alwaysEnterIntoLoop", false);
  }

  public void setAssemblyCodeReportingDisabled(boolean value) {
    // Writes the string form into the test configuration; the matching getter reads it back on its
    // next call.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.assemblyReportingDisabled", Boolean.toString(value));
  }

  public void setCauselessReportingDisabled(boolean value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.originlessReportingDisabled", Boolean.toString(value));
  }

  public void setDepthOfAnalysis(int value) {
    // Read back by getDepthOfAnalysis as an int.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.depthOfAnalysis", Integer.toString(value));
  }

  public void setGraphSwappingEnabled(boolean value) {
    // Setting true still has no effect while UTA is enabled, because isGraphSwappingEnabled checks
    // that first.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.graphSwappingEnabled", Boolean.toString(value));
  }

  public void setHotSpotTimeoutStrategy(String value) {
    // Not validated here; the allowed list is applied only when getHotSpotTimeoutStrategy reads
    // the value.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutStrategy", value);
  }

  public void setHotSpotTimeoutTimeValue(int value) {
    // Takes seconds, matching the stored key: setting 30 makes getHotSpotTimeoutTimeValue return
    // 30000.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutSeconds", Integer.toString(value));
  }

  public void setHotSpotTimeoutTicksValue(int value) {
    // Stored unscaled, so the ticks getter returns the same number.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutTicks", Integer.toString(value));
  }

  public void setIncrementalAnalysisEnabled(boolean value) {
    // Also writes a local settings key that no getter in this class reads;
    // isIncrementalAnalysisEnabled reads only the test configuration key below.
    _localsettings.setProperty(_LS_INCREMENTAL_ANALYSIS_ENABLED, Boolean.toString(value));
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.incrementalEnabled", Boolean.toString(value));
  }

  public void setIncrementalCachesOptimizationEnabled(boolean value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationEnabled", Boolean.toString(value));
  }

  public void setIncrementalCachesOptimizationPeriod(int value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationPeriod", Integer.toString(value));
  }

  public void setMaxPathLength(int value) {
    // Has no visible effect while a depth configuration is current, because getMaxPathLength
    // returns that configuration's limit first.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.maxPathLength", Integer.toString(value));
  }

  public void setMaxPathsCount(int value) {
    // Like setMaxPathLength, this is overridden by a current depth configuration.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.maxPathsCount", Integer.toString(value));
  }

  public void setShowInfeasiblePaths(boolean value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.showInfeasible", Boolean.toString(value));
  }

  /**
   * Static and reads the given set, so it works without INSTANCE; defaults to false.
   */
  public static boolean isRunAllRulesEnabled(Properties testConfig) {
    return UProperties.getBoolean(testConfig, "com.ellelia.xtest.checker.flowanalysis.runAllRules", false);
  }

  public boolean isEnteringIntoMultipleCfgsEnabled() {
    // Defaults to true.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.enterMultipleCfg", true);
  }

  public boolean isJCSCfgStorageEnabled() {
    // Local setting, default true.
    return UProperties.getBoolean(_localsettings, "flowanalysis.storage.jcs", true);
  }

  public boolean shouldClearJcsStorageWhenJcsExceptionOccurs() {
    // Local setting, default false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.remove.jcs.repository.when.jcsexception.occurs", false);
  }

  public int getMaximumNumberOfArrayElementsInInitializer() {
    // At most 5 elements by default.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxNumberOfArrayElementsInInitializer", 5);
  }

  public int getMaximumNumberOfArrayElementsInFakeValueProvider() {
    // Defaults to 1000.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxNumberOfArrayElementsInFakeValueProvider", 1000);
  }

  public boolean areAssertsEnabled() {
    // Defaults to true.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.assertsEnabled", true);
  }

  public boolean isCompactDataPreanalysisUsed() {
    // Local setting, default true.
    return UProperties.getBoolean(_localsettings, "flowanalysis.compact.data.preanalysis", true);
  }

  public boolean isPreanalysisDisabled() {
    // Local setting, default false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.preanalysis.disabled", false);
  }

  public boolean ignoreFlowAnalysisRepositoryVersion() {
    // Local setting, default false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.ignore.repository.version", false);
  }

  public boolean isCfgStorageEnabled() {
    // Requires UTA to be off and the local storage key to be true; the default is false.
    return !isUtaEnabled() && UProperties.getBoolean(_localsettings, "flowanalysis.storage.enabled", false);
  }

  public String getDetailedViolFile() {
    // Empty string when unset.
    return UProperties.getString(_localsettings, "flowanalysis.detailed.violations.info.file", "", null);
  }

  public String getErrnoVariableRegex() {
    // The default is a regex alternation, so a name matches if it equals any of the |-separated
    // alternatives.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.errnoVariableRegex", "errno|_errno|__errno|__iar_Errno|_Errno", null);
  }

  public String getErrnoFunctionRegex() {
    // Same alternation form as the errno variable regex, one alternative per function name.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.errnoFunctionRegex",
        "_errno|__errno|__gh_errno_ptr|__errno_location|__aeabi_errno_addr|__get_errno_ptr|__rxabi_errno_addr|__rt_errno_addr|___errno|_Geterrno|cyg_error_get_errno_p|_GetErrno|_ST_errno|__c6xabi_errno_addr",
        null);
  }

  public String getCtypeGccFunctionRegex() {
    // Two alternatives in the default pattern.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.ctypeGccFunctionRegex", "__locale_ctype_ptr|__ctype_b_loc", null);
  }

  public String getCtypeGccVariableRegex() {
    // Default pattern has a single alternative.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.ctypeGccVariableRegex", "__ctype_ptr__", null);
  }

  public boolean isJavaParallelGraphBuilding() {
    // Local setting, default true.
    return UProperties.getBoolean(_localsettings, "com.ellelia.xtest.checker.flowanalysis.javaParallelGraphBuilding", true);
  }

  public boolean parallelizeByGraphs() {
    // Always false under unit testing; otherwise the local setting decides, default true.
    return !UTesting.isUnitTesting() && UProperties.getBoolean(_localsettings, //
        "flowanalysis.parallelize.by.graphs", //
        true);
  }

  public boolean sortInputsByCfgCount() {
    // Local setting, default true.
    return UProperties.getBoolean(_localsettings, "flowanalysis.sort.inputs.by.cfg.count", true);
  }

  public boolean isLegacyMessagesForRuleEnabled(String sRuleId) {
    // The ALL switch enables every rule. Otherwise dashes in the rule id become dots, so
    // "BD-PB-NP" reads flowanalysis.legacy.messages.for.BD.PB.NP. A null id throws only when the
    // ALL switch is false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.legacy.messages.for.ALL", false)
        || UProperties.getBoolean(_localsettings, "flowanalysis.legacy.messages.for." + sRuleId.replace('-', '.'), false);
  }

  public boolean shouldConsiderNoreturnFunctionTerminators() {
    // Defaults to true.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.considerNoreturnFunctionsTerminators", true);
  }

  public boolean showGraphFailsAsSetupProblems() {
    // Defaults to false.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.showGraphFailsAsSetupProblems", false);
  }

  public boolean showViolationLength() {
    // Local setting, default false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.log.violations.length", false);
  }

  public boolean isUtaEnabled() {
    // Read from the test configuration on each call; several other getters consult it to disable
    // features.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.enabled", false);
  }

  public String getUtaInputFile() {
    // Null when unset.
    return UProperties.getString(_testConfig, "flowanalysis.uta.input.file", null, null);
  }

  public String getUtaOutputFile() {
    return UProperties.getString(_testConfig, "flowanalysis.uta.output.file", null, null);
  }

  public String getUtaOutputDir() {
    return UProperties.getString(_testConfig, "flowanalysis.uta.output.dir", null, null);
  }

  public boolean shouldUtaReduceNullComparison() {
    // The provider supplies the fallback.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.reduce.null.comparison", _defaultsProvider.shouldUtaReduceNullComparison());
  }

  public boolean shouldHideNonCompletedData() {
    // Defaults to false.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.hide.incomplete.conditions", false);
  }

  public boolean shouldHideEntriesWithEmptyPaths() {
    // The provider supplies the fallback.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.hide.entries.with.empty.paths", _defaultsProvider.shouldHideEntriesWithEmptyPaths());
  }

  public boolean shouldUtaOutputConditionLocations() {
    // The provider supplies the fallback.
    return UProperties.getBoolean(_testConfig, //
        "flowanalysis.uta.output.condition.locations", //
        _defaultsProvider.shouldUtaOutputConditionLocations());
  }

  public boolean shouldUtaPrettyPrintConditions() {
    // Cached at construction.
    return _bUTA_prettyPrintConditions;
  }

  public boolean shouldAnalyzeProjectByProject() {
    // Defaults to false.
    return UProperties.getBoolean(_testConfig, "flowanalysis.analyze.project.by.project", false);
  }

  public boolean shouldUTAMethodCounterConsiderTargetObject() {
    // Cached at construction, default true.
    return _bUTA_methodCounterConsiderTargetObject;
  }

  public Set<String> getUtaExcludedEntryPointMethodKinds() {
    // A comma-separated list; e.g. " a, b,,a" yields the set {a, b}.
    String sProp = UProperties.getString(_testConfig, //
        "flowanalysis.uta.excluded.entry.point.method.kinds", //
        _defaultsProvider.getUtaExcludedEntryPointMethodKinds(), //
        null);
    return splitByCharComma(sProp);
  }

  public boolean shouldUtaHideNotFinishedPaths() {
    // The provider supplies the fallback.
    return UProperties.getBoolean(_testConfig, //
        "flowanalysis.uta.hide.not.finished.paths", //
        _defaultsProvider.shouldUtaHideNotFinishedPaths());
  }

  public boolean shouldUtaHideCanceledPaths() {
    // Defaults to false.
    return UProperties.getBoolean(_testConfig, //
        "flowanalysis.uta.hide.canceled.paths", //
        false);
  }

  public boolean shouldUtaShowRecipeID() {
    // The provider supplies the fallback.
    return UProperties.getBoolean(_testConfig, //
        "flowanalysis.uta.show.recipe.id", //
        _defaultsProvider.shouldUtaShowRecipeID());
  }

  public boolean shouldUtaShowFAVersion() {
    // Defaults to true.
    return UProperties.getBoolean(_testConfig, //
        "flowanalysis.uta.show.fa.version", //
        true);
  }

  public String getUtaMethodCallsStrategy() {
    // Shares the provider default with getUtaBinMethodCallsStrategy, but the two read separate
    // keys and can differ.
    return UProperties.getString(_testConfig, "flowanalysis.uta.method.calls.strategy", _defaultsProvider.getUtaMethodCallsStrategyDefault(), null);
  }

  public String getUtaBinMethodCallsStrategy() {
    // Falls back to the same provider default as getUtaMethodCallsStrategy.
    return UProperties.getString(_testConfig, //
        "flowanalysis.uta.bin.method.calls.strategy", //
        _defaultsProvider.getUtaMethodCallsStrategyDefault(), null);
  }

  public Set<String> getUtaNotEnterStaticMethod() {
    // The "" fallback yields an empty set.
    String sProp = UProperties.getString(_testConfig, "flowanalysis.uta.not.enter.static.methods", "", null);
    return splitByCharComma(sProp);
  }

  public Set<String> getUtaNotEnterNonstaticMethod() {
    // Same parsing as getUtaNotEnterStaticMethod: comma-separated, trimmed, duplicates removed.
    String sProp = UProperties.getString(_testConfig, "flowanalysis.uta.not.enter.nonstatic.methods", "", null);
    return splitByCharComma(sProp);
  }

  public boolean shouldUtaUseMethodCallDescOutputFormat() {
    // Cached at construction.
    return _bUTA_useMethodCallDescOutputFormat;
  }

  public String getUtaExternalUseRequiresNonnullMode() {
    // Cached at construction; one of none, testinput or all.
    return _sUTA_externalUseRequiresNonnullMode;
  }

  public String getUtaRelativePathRootDir() {
    // Cached at construction; null unless the key was set.
    return _sUTA_relativePathRootDir;
  }

  public int getDumpGraphsLevel() {
    // Local setting, default 0.
    return UProperties.getInt(_localsettings, "flowanalysis.dump.graphs.level", 0);
  }

  public String getDumpGraphsLocation() {
    // Null when unset.
    return UProperties.getString(_localsettings, "flowanalysis.dump.graphs.location", null, null);
  }

  public int getDumpPathGraphsLevel() {
    // Local setting, default 0.
    return UProperties.getInt(_localsettings, "flowanalysis.dump.path.graphs.level", 0);
  }

  public List<Integer> getSinglePathIds() {
    // Null is passed as the default string, so what comes back when the key is absent depends on
    // UProperties.getIntegersList.
    return UProperties.getIntegersList(_testConfig, "flowanalysis.single.path.ids", null);
  }

  /**
   * Returns UString.EMPTY when unset. Items are split on commas without trimming, so "a, b" gives
   * "a" and " b".
   */
  public String[] getDumpGraphFiles() {
    String sValue = UProperties.getString(_localsettings, "flowanalysis.dump.graphs.files", null, null);
    if (sValue == null) {
      return UString.EMPTY;
    }
    return sValue.split(",");
  }

  /**
   * Same parsing as getDumpGraphFiles, including untrimmed items.
   */
  public String[] getDumpGraphMethods() {
    String sValue = UProperties.getString(_localsettings, "flowanalysis.dump.graphs.methods", null, null);
    if (sValue == null) {
      return UString.EMPTY;
    }
    return sValue.split(",");
  }

  public String getDumpViolationFile() {
    // Null when unset.
    return UProperties.getString(_localsettings, "flowanalysis.dump.violation.location", null, null);
  }

  public Set<String> getAdditionalBinaryInputs() {
    // A semicolon-separated list, trimmed and deduplicated; the provider supplies the fallback.
    String sValue = UProperties.getString(_testConfig, //
        "flowanalysis.cfg.bin.additional.inputs", //
        _defaultsProvider.getAdditionalBinaryInputsDefault(), null);
    
    return splitBySemiColon(sValue);
  }

  public Set<String> getAsmAdditionalPackageToExclude() {
    // Same semicolon parsing as getAdditionalBinaryInputs.
    String sValue = UProperties.getString(_testConfig, //
        "flowanalysis.cfg.bin.packages.to.exclude", //
        _defaultsProvider.getAsmAdditionalPackageToExcludeDefault(), null);

    return splitBySemiColon(sValue);
  }

  public boolean isCfgBinAutoCreationEnabled() {
    // Defaults to false.
    return UProperties.getBoolean(_testConfig, "flowanalysis.cfg.bin.auto.creation.enabled", false);
  }

  public String getCfgBinAutoCreationStrategy() {
    // Defaults to called_methods; the three listed strategies are the allowed values.
    return UProperties.getString(_testConfig, "flowanalysis.cfg.bin.auto.creation.strategy", "called_methods", new String[] { //
        "called_methods", //
        "called_method_types", //
        "called_method_types_and_supertypes" //
    });
  }

  public int getCfgBinPathsLimit() {
    // Defaults to one million paths.
    return UProperties.getInt(_testConfig, "flowanalysis.cfg.bin.paths.limit", 1_000_000);
  }

  public List<String> getGenerateCfgsForFiles() {
    // Splits on semicolons and drops empty pieces without trimming, keeping order and duplicates;
    // "a;;b;" gives [a, b].
    List<String> result = new ArrayList<>();

    String sValue = UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.generateCfgsForFiles", "", null);

    for (String s : sValue.split(";")) {
      if (!s.isEmpty()) {
        result.add(s);
      }
    }

    return result;
  }

  public String getGenerateCfgsForMethods() {
    // The provider supplies the fallback.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.generateCfgsForMethods", //
        _defaultsProvider.getGenerateCfgsForMethodsDefault(), null);
  }

  public String getOutputPerformanceInfo() {
    // Local setting, default off.
    return UProperties.getString(_localsettings, //
        "flowanalysis.output.performance.info", //
        OUTPUT_PERFORMANCE_INFO_OFF, //
        null);
  }

  /**
   * Returns null rather than an empty array when unset, unlike getDumpGraphFiles, so callers must
   * check for null; items are not trimmed.
   */
  public String[] getSuspiciousPointSearchLimitFile() {
    String sValue = UProperties.getString(_localsettings, //
        "flowanalysis.sp.search.limit.file", //
        null, //
        null);
    return sValue == null ? null : sValue.split(",");
  }

  /**
   * Null when unset; otherwise the raw comma-split items.
   */
  public String[] getSuspiciousPointSearchLimitMethod() {
    String sValue = UProperties.getString(_localsettings, //
        "flowanalysis.sp.search.limit.method", //
        null, //
        null);
    return sValue == null ? null : sValue.split(",");
  }

  /**
   * Read from local settings; splits on semicolons and drops empty pieces, so the "" default gives
   * an empty array.
   */
  public String[] getAdditionalAssembliesDirs() {
    List<String> result = new ArrayList<>();

    String sValue = UProperties.getString(_localsettings, "dottest.reference.assemblies.dirs", "", null);

    for (String s : sValue.split(";")) {
      if (!s.isEmpty()) {
        result.add(s);
      }
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Same semicolon parsing as getAdditionalAssembliesDirs, returning the pieces in order.
   */
  public String[] getMultiprocessAdditionalJavaOpts() {
    List<String> result = new ArrayList<>();

    String sValue = UProperties.getString(_localsettings, //
        "flowanalysis.mp.additional.java.opts", //
        "", //
        null);

    for (String s : sValue.split(";")) {
      if (!s.isEmpty()) {
        result.add(s);
      }
    }

    return result.toArray(new String[result.size()]);
  }
  
  public int getILDataReaderPageBitSize() {
    return UProperties.getInt(_localsettings, //
        "flowanalysis.ildata.reader.page.bit.size", //
        20, 10, 30);
  }
  
  public int getILDataReaderMaxPageCount() {
    return UProperties.getInt(_localsettings, //
        "flowanalysis.ildata.reader.max.page.count", //
        80, 1, null);
  }

  public boolean reportViolationsForGeneratedCode() {
    // Local setting, default false.
    return UProperties.getBoolean(_localsettings, //
        "flowanalysis.report.violations.for.generated.code", //
        false);
  }

  public int getSimpleLoopIterationLimits() {
    // Defaults to -1.
    return UProperties.getInt(_testConfig, //
        "com.ellelia.xtest.checker.flowanalysis.iterationLimits", //
        -1);
  }

  public int getSimpleLoopsElementLimits() {
    // Defaults to -1.
    return UProperties.getInt(_testConfig, //
        "com.ellelia.xtest.checker.flowanalysis.elementLimits", //
        -1);
  }

  public boolean simpleLoopIteratorCanBeDefinedOutsideLoop() {
    // Defaults to true.
    return  UProperties.getBoolean(_testConfig, //
        "com.ellelia.xtest.checker.flowanalysis.simpleLoopIteratorCanBeDefinedOutsideLoop", //
        true);
  }

  public boolean simpleLoopHasSimpleLoopBody() {
    // Defaults to true.
    return UProperties.getBoolean(_testConfig, //
        "com.ellelia.xtest.checker.flowanalysis.simpleLoopHasSimpleLoopBody", //
        true);
  }

  public boolean simpleLoopIsLimitedByConstValue() {
    // Defaults to true.
    return UProperties.getBoolean(_testConfig, //
        "com.ellelia.xtest.checker.flowanalysis.simpleLoopIsLimitedByConstValue", //
        true);
  }

  public String getPathBuildingAlgorithm() {
    // Defaults to bfs. No allowed list is passed, so the value is returned as set, whether or not
    // it names one of the path-building constants.
    return UProperties.getString(_testConfig, //
        "flowanalysis.path.building.algorithm", //
        PATH_BUILDING_BFS, null);
  }


  /**
   * Both branches read the same key, so only the default depends on UTA: false with UTA, true
   * without. An explicit setting wins in both modes.
   */
  public boolean isEnteringLoopMoreThanTwoTimesEnabled() {
    if (isUtaEnabled()) {
      return UProperties.getBoolean(_testConfig, //
          "flowanalysis.enter.loops.more.than.two.times", false);
    } else {
      return UProperties.getBoolean(_testConfig, //
          "flowanalysis.enter.loops.more.than.two.times", true);
    }

  }

  // PRIVATE

  private Set<String> splitBySemiColon(String sProp) {
    // The separator is a String.split regex, and ";" has no special meaning there.
    return split(sProp, ";");
  }
  
  private Set<String> splitByCharComma(String sProp) {
    // "," is also literal as a regex.
    return split(sProp, ",");
  }

  /**
   * Null gives an immutable empty set; otherwise the result is a modifiable HashSet of trimmed,
   * non-empty, deduplicated items in no fixed order.
   */
  private Set<String> split(String sProp, String separator) {
    if (sProp == null) {
      return Collections.emptySet();
    }
    
    Set<String> result = new HashSet<>();
    
    for (String value : sProp.split(separator)) {
      value = value.trim();
      if (!value.isEmpty()) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * Local settings key read by getToolId.
   */
  private static final String _TOOL_ID = "flowanalysis.tool.id";
  /**
   * Local settings key read by getToolVersion.
   */
  private static final String _TOOL_VERSION = "flowanalysis.tool.version";
  private static final String _TMP_DIR_LOCATION = "flowanalysis.temp.dir";

  /**
   * Written by setIncrementalAnalysisEnabled.
   */
  private static final String _LS_INCREMENTAL_ANALYSIS_ENABLED = "flowanalysis.incremental.analysis.enabled";
  /**
   * Prefix for keys built in getRuleDeveloper_debug, which puts the tool id and rule id after it.
   */
  private static final String _DEBUG_RULE_DEVELOPER_KEY_PREFIX = "flowanalysis.debug.rule.devel.";
  /**
   * Joins the tool id and rule id in the debug key.
   */
  private static final String _SEPARATOR = ".";
  private static final String _ENCODING_ID = "com.ellelia.xtest.checker.flowanalysis.encodingId";

}
