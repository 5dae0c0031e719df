/*
 * Decides entry only through tracking of the target object's region and the under-test-type mock
 * strategy, because the empty kind matcher list means the first step of the inherited
 * matchEnterToMethod never succeeds.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model.IMethodKindMatcher;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock.IMockStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock.UnderTestTypeMockStrategy;

import java.util.Collections;
import java.util.List;

public class EnterToUnderTestTypeMethodCallStrategy extends AbstractMethodCallStrategy {

	/**
	 * Created once per instance and reused for every call checked.
	 */
	private final IMockStrategy _mockStrategy = new UnderTestTypeMockStrategy();
	
	@Override
	protected List<IMethodKindMatcher> getMethodKindMatchers() {
		return Collections.emptyList();
	}
	
	@Override
	protected IMockStrategy getMockStrategy() {
		return _mockStrategy;
	}
}
