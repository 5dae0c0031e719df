/*
 * Rule base whose constructor passes the parent Rule a message map built by a static helper, since
 * no instance method can run before the super call.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

/**
 * Abstract rule that prepare rule messages for problems were important values are tracked.
 *
 */
public abstract class ImportantValuesRule extends Rule {

	protected ImportantValuesRule(String sAnalyzerId, IRuleDescription ruleDescription, String sTrackedRegionId, String sImportantValuesId) {
		super(sAnalyzerId, ruleDescription, createTrackedVariablesMessages(sTrackedRegionId, sImportantValuesId));
	}

	/**
	 * Fixes the insertion order, "Tracked variables" first and then "Important values"; null ids
	 * are stored as null values, which LinkedHashMap permits.
	 */
	private static LinkedHashMap<String, String> createTrackedVariablesMessages(String sTrackedRegionId, String sImportantValuesId) {
		LinkedHashMap<String, String> trackedVariablesMessages = new LinkedHashMap<String, String>();
		trackedVariablesMessages.put("Tracked variables", sTrackedRegionId); //$NON-NLS-1$
		trackedVariablesMessages.put("Important values", sImportantValuesId); //$NON-NLS-1$
		return trackedVariablesMessages;
	}

}
