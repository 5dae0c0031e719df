/*
 * Defines the C/C++ freed-memory-use rule: its messages, two boolean switches, and the enforcer
 * that does the path analysis. getRuleParametersMap adds the switches from the test configuration.
 * getEnforcer reads the same keys back, packs them with the memory resource descriptor into
 * FreedResourceParameters, and passes these to a local FreedResourceUseRuleEnforcer subclass. That
 * subclass counts copying a non-primitive region as a use and recognizes deallocations with
 * UnmanagedDeallocationMatcher.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.FreedResourceUseRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.leaks.ClosingResourceParameters;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Collections;

public final class FreedMemoryUsageRule extends AbstractResourceClosingRule {
	/**
	 * Keys shared by getRuleParametersMap, which adds them, and getEnforcer, which reads them;
	 * both sides must use the same string.
	 */
	public static final String COMPARING_WITH_ZERO_KEY_NAME = "comparingWithZero";
	public static final String COMPARING_WITH_POINTER_KEY_NAME = "comparingWithPointer";

	public FreedMemoryUsageRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Both flags are read on each call, so every enforcer captures the values in the map it
		// receives.
		FreedResourceParameters parameters = new FreedResourceParameters(params.getBooleanValue(COMPARING_WITH_ZERO_KEY_NAME), 
				params.getBooleanValue(COMPARING_WITH_POINTER_KEY_NAME));

		return new CppFreedResourceUseRuleEnforcer(params, this, parameters);
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.FREED_MEMORY_USAGE_RULE_USAGE;
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.FREED_MEMORY_USAGE_RULE_SOURCE;
	}

	@Override
	public String getTrackedVariablesMessage() {
		return Messages.FREED_MEMORY_USAGE_RULE_VALUE;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[]{Messages.FREED_MEMORY_USAGE_RULE_MESSAGE};
	}
	
    @Override
    protected ParameterizableMap getRuleParametersMap() {
        ParameterizableMap map = super.getRuleParametersMap();
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, COMPARING_WITH_ZERO_KEY_NAME);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, COMPARING_WITH_POINTER_KEY_NAME);
        return map;
    }

	/**
	 * Holds the two switches next to the memory resource description; as a non-static inner class
	 * it needs a rule instance, which getEnforcer supplies.
	 */
	public class FreedResourceParameters extends ClosingResourceParameters implements FreedResourceUseRuleEnforcer.IParameters {
		private final boolean _bReportComparingWithZeroEnabled;
		private final boolean _bReportComparingWithPointerEnabled;

		public FreedResourceParameters(boolean bReportComparingWithZeroEnabled, boolean bReportComparingWithPointerEnabled) {
			// The descriptor is built from an empty map, independent of the two switches.
			super(CppCSFARuleStrategy.getMemoryDescriptor(Collections.emptyMap()));
			_bReportComparingWithZeroEnabled = bReportComparingWithZeroEnabled;
			_bReportComparingWithPointerEnabled = bReportComparingWithPointerEnabled;
		}
		
		public boolean isReportComparingWithZeroEnabled() {
			return _bReportComparingWithZeroEnabled;
		}

		public boolean isReportComparingWithPointerEnabled() {
			return _bReportComparingWithPointerEnabled;
		}
	}

	private class CppFreedResourceUseRuleEnforcer extends FreedResourceUseRuleEnforcer {
		public CppFreedResourceUseRuleEnforcer(ParameterizableMap params, IRuleDescriptor descriptor,
				ResourceParameters resParams) {
			// The modelers builder is obtained from the resource parameters for the XML models of
			// the open-resource aspect.
			super(params, descriptor, resParams, resParams.getModelersBuilder(UModels.getXmlModels(ModelAspectId.OPEN_RESOURCE_MODEL)));
		}
		
		@Override
		protected boolean considerCopyIsUsage(Region region) {
			return !URegion.isPrimitive(region);
		}

		@Override
		protected IResourceDeallocationMatcher getResourceDeallocationMatcher(ResourceParameters resParams,
				IModelersBuilder modelBuilder) {
			return new UnmanagedDeallocationMatcher(resParams, modelBuilder);
		}		
	}
}
