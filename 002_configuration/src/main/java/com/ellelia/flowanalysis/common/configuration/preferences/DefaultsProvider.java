/*
 * Supplies hard-coded fallback values for tool settings; every getter returns a fixed constant
 * except getFAVersion, which returns the string passed to the constructor. Methods are non-final,
 * so a subclass can override single defaults, and the fixed string defaults use the empty string
 * rather than null.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

public class DefaultsProvider {
	private final String _sFAVersion;

	public DefaultsProvider(String sFAVersion) {
		_sFAVersion = sFAVersion;
	}

	public String getBdCacheDirectoryDefault() {
		return "fa_cache";
	}

	public String getToolName() {
		return "fa";
	}

	public String getToolVersion() {
		return "10.0";
	}

	/**
	 * The only per-instance value; null if the constructor received null.
	 */
	public String getFAVersion() {
		return _sFAVersion;
	}

	public boolean isGraphSwappingEnabled() {
		return false;
	}

	public boolean isIncrementalAnalysisEnabled() {
		return false;
	}

	public boolean isIncrementalCachePerFileEnabled() {
		return false;
	}

	public String getGenerateCfgsForMethodsDefault() {
		return "";
	}

	public String getAsmAdditionalPackageToExcludeDefault() {
		return "";
	}

	public boolean shouldUtaHideNotFinishedPaths() {
		return false;
	}

	/**
	 * Equals IFA4UTAProperties.UTA_EXTERNAL_USE_REQUIRES_NONNULL_NONE, one of the three mode
	 * strings declared there.
	 */
	public String getUtaExternalUseRequiresNonnullMode() {
		return "none";
	}

	public String getUtaExcludedEntryPointMethodKinds() {
		return "";
	}

	/**
	 * Equals IFA4UTAProperties.UTA_ENTER_METHOD_CALLS_STRATEGY_ENTER_NONE, as does the bin variant
	 * below.
	 */
	public String getUtaMethodCallsStrategyDefault() {
		return "enter_none";
	}

	public String getUtaBinMethodCallsStrategyDefault() {
		return "enter_none";
	}

	public boolean shouldHideEntriesWithEmptyPaths() {
		return false;
	}

	public boolean shouldUtaOutputConditionLocations() {
		return false;
	}

	public boolean shouldUtaPrettyPrintConditions() {
		return false;
	}

	public boolean shouldUtaReduceNullComparison() {
		return true;
	}

	public boolean shouldUtaUseMethodCallDescOutputFormat() {
		return true;
	}

	public boolean shouldUtaShowRecipeID() {
		return false;
	}

	public String getAdditionalBinaryInputsDefault() {
		return "";
	}
}
