/*
 * Holds the per-rule settings a bounds check needs and resolves its extension on demand through a
 * pluggable IExtensionStrategy. getExtension asks the strategy for an extension keyed by the
 * complete rule id and parameters, then records the extension's tracked region, if any, under
 * "Tracked variables". That is the message key ImportantValuesRule first fills with
 * sTrackedRegionId.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.backward.array.EmptyBoundsCheckingExtension;
import com.ellelia.flowanalysis.common.core.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

/**
 * Common base for bounds checking rules. Provides the rule extension, the message dumping context
 * and the initial interval of allowed indexes.
 */
public abstract class AbstractBoundsCheckingRule extends ImportantValuesRule {

	private final IExtensionStrategy _extensionStrategy;
	private final MessageDumpingContext _dumpingContext;
	private final IntegerInterval _initialAllowedIndexesInterval;

	protected AbstractBoundsCheckingRule(String sAnalyzerId, IRuleDescription ruleDescription, String sTrackedRegionId, String sImportantValuesId
			, IExtensionStrategy extensionStrategy
			, MessageDumpingContext dumpingContext
			, IntegerInterval initialAllowedIndexesInterval
			) {
		super(sAnalyzerId, ruleDescription, sTrackedRegionId, sImportantValuesId);
		_dumpingContext = dumpingContext;
		_initialAllowedIndexesInterval = initialAllowedIndexesInterval;
		_extensionStrategy = extensionStrategy;
	}

	/**
	 * Each call writes into the map from getTrackedVariablesMessages: a null region leaves the
	 * existing "Tracked variables" entry as it was, while a non-null one replaces its value and
	 * keeps its position, as LinkedHashMap.put does for an existing key.
	 */
	protected final IBoundsCheckingRuleExtension getExtension(ParameterizableMap params) {
		// The rule id from the rule description is passed as the complete id, so rules sharing one
		// strategy can get different extensions.
		IBoundsCheckingRuleExtension extension = _extensionStrategy.getExtension(getRuleDescription().getRuleId(), params);
		{
			LinkedHashMap<String, String> trackedVariablesMessages = getTrackedVariablesMessages();
			String sTrackedRegion = extension.getTrackedRegionId();
			if (sTrackedRegion != null) {
				trackedVariablesMessages.put("Tracked variables", sTrackedRegion); //$NON-NLS-1$
			}
		}
		return extension;
	}

	public final MessageDumpingContext getDumpingContext() {
		return _dumpingContext;
	}
	public final IntegerInterval getInitialAllowedIndexesInterval() {
		return _initialAllowedIndexesInterval;
	}

	/**
	 * Maps a complete rule id and its parameters to an extension; getExtension dereferences the
	 * result, so an implementation returning null makes it fail.
	 */
	public static interface IExtensionStrategy {
		public IBoundsCheckingRuleExtension getExtension(String sCompleteId, ParameterizableMap params) ;
	}
	/**
	 * Strategy that does not extend the rule.
	 */
	public static final IExtensionStrategy EMPTY_STRATEGY = new IExtensionStrategy() {

		@Override
		public IBoundsCheckingRuleExtension getExtension(String sCompleteId, ParameterizableMap params) {
			return EmptyBoundsCheckingExtension.INSTANCE;
		}
	};

}
