/*
 * Filters the collected double-lock violations using the gathered mutex facts, then passes the
 * kept ones to the shared duplicate handling. A violation whose point maps to no global names, or
 * to an empty set, is always kept.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.leaks.ForbiddenCallInSectionRuleEnforcer;
import com.ellelia.flowanalysis.common.core.util.UViolationComparer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CppDoubleLockRulePostProcessor implements IRulePostProcessor {
	
	private static final long serialVersionUID = 5320005277429418454L;

	@Override
	public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
		CppDoubleLockRuleEnforcerData cppDoubleLockRuleEnforcerData = (CppDoubleLockRuleEnforcerData)ruleData;
		
		List<FAViolation> violationsList = new ArrayList<FAViolation>();
		final ForbiddenCallInSectionRuleEnforcer.DoubleLockData data = cppDoubleLockRuleEnforcerData.getDoubleLockData();
		for (FAViolation violation : cppDoubleLockRuleEnforcerData.getViolations()) {
			boolean shouldAddViolation = true;
			final Set<String> globals = data.getViolationPointToGlobals().get(violation.getPointElement());
			// skip the violation only when every involved mutex is initialized recursively
			if (globals != null && globals.size() > 0) {
				shouldAddViolation = false;
				for (String global: globals) {
					// A global passes this test only when it was seen initialized recursively and
					// never non-recursively. For example, with globals {m1, m2}, where m1 is only
					// recursive and m2 was seen both ways, m2 fails the test and the violation is
					// kept.
					if (data.getMutexGlobalsInitializedRecursively().contains(global) && !data.getMutexGlobalsInitializedNonRecursively().contains(global)) {
						continue;
					}
					shouldAddViolation = true;
					break;
				}
			}
			if (shouldAddViolation) {
				violationsList.add(violation);
			}
		}

		// Duplicate handling runs only on the violations that survived the filter above.
		return UViolationComparer.handleDuplicates(violationsList, true, true, false);
	}
}
