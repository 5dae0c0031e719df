/*
 * Supplies C/C++-specific defaults to the shared flow analysis preferences by overriding
 * DefaultsProvider getters. Most answers are fixed constants. Only the BD cache directory and the
 * per-file incremental cache flag come from constructor arguments, and the version string is
 * passed straight to the superclass. The longest default is a serialized list of methods for which
 * control flow graphs are generated.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.configuration.preferences.DefaultsProvider;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;

public class CppDefaultsProvider extends DefaultsProvider {
  private final String _sBdCacheDirectory;
  /**
   * Set once in the constructor and read by isIncrementalCachePerFileEnabled, so the per-file
   * incremental cache is on only when multiprocess analysis was requested.
   */
  private boolean _bMultiprocessAnalysis = false;

  public CppDefaultsProvider(final String sFAVersion, final String sBdCacheDirectory, final boolean bMultiprocessAnalysis) {
    super(sFAVersion);
    _sBdCacheDirectory = sBdCacheDirectory;
    _bMultiprocessAnalysis = bMultiprocessAnalysis;
  }

  @Override
  public boolean isGraphSwappingEnabled() {
    return true;
  }

  @Override
  public boolean isIncrementalAnalysisEnabled() {
    return true;
  }

  @Override
  public boolean isIncrementalCachePerFileEnabled() {
    return _bMultiprocessAnalysis;
  }

  @Override
  public String getBdCacheDirectoryDefault() {
    // Returned exactly as given to the constructor, so a null directory passed there comes back as
    // null.
    return _sBdCacheDirectory;
  }

  @Override
  public String getToolName() {
    return "c++test";
  }

  @Override
  public String getToolVersion() {
    return ICppTestToolConstants.CPPTEST_TOOL_VERSION;
  }

  @Override
  public boolean shouldUtaOutputConditionLocations() {
    return true;
  }

  @Override
  public boolean shouldUtaPrettyPrintConditions() {
    return true;
  }

  @Override
  public boolean shouldUtaReduceNullComparison() {
    return false;
  }

  @Override
  public boolean shouldUtaUseMethodCallDescOutputFormat() {
    return false;
  }

  @Override
  public boolean shouldHideEntriesWithEmptyPaths() {
    return true;
  }

  @Override
  public String getUtaExcludedEntryPointMethodKinds() {
    // Entry points of kind fileInit are excluded.
    return "fileInit";
  }

  @Override
  public String getGenerateCfgsForMethodsDefault() {
    // Entries end with ';' and fields with '|', each field a key=value pair for active, name,
    // paramnum, type and defsInSubClasses. Names and types may contain '*' wildcards, and #ctor
    // and #dtor name constructors and destructors. paramnum is -1 in most entries and 0 for the
    // numeric_limits min and max and for the Guard destructor.
    return "active=true|name=min|paramnum=-1|type=std|defsInSubClasses=false|;"
        + "active=true|name=max|paramnum=-1|type=std|defsInSubClasses=false|;"
        + "active=true|name=min|paramnum=0|type=std::numeric_limits<*>|defsInSubClasses=false|;"
        + "active=true|name=max|paramnum=0|type=std::numeric_limits<*>|defsInSubClasses=false|;"
        + "active=true|name=acquire|paramnum=-1|type=ACE_*Mutex|defsInSubClasses=true|;"
        + "active=true|name=release|paramnum=-1|type=ACE_*Mutex|defsInSubClasses=true|;"
        + "active=true|name=#ctor|paramnum=-1|type=ACE_*Guard|defsInSubClasses=false|;"
        + "active=true|name=#dtor|paramnum=0|type=ACE_*Guard|defsInSubClasses=true|;"
        + "active=true|name=acquire|paramnum=-1|type=ACE_*Guard|defsInSubClasses=true|;"
        + "active=true|name=release|paramnum=-1|type=ACE_*Guard|defsInSubClasses=true|;"
        + "active=true|name=*mutex*|paramnum=-1|type=ACE_OS|defsInSubClasses=true|;";
  }
}
