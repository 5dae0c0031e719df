/*
 * Enters a call at once when its target is a lambda, a non-lambda method of an anonymous or
 * nameless type, or a static non-lambda method with a declaring type. Any other call falls back to
 * the base class's region tracking, where exclusion from mocking is decided by a composite of the
 * under-test-type and new-instance mock strategies.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model.IMethodKindMatcher;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model.NotLambdaModelMethodMatcher;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock.CompositeMockStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock.IMockStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock.NewInstanceMockStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock.UnderTestTypeMockStrategy;

import java.util.ArrayList;
import java.util.List;

public class SmartMockMethodCallStrategy extends AbstractMethodCallStrategy {
	
	private final List<IMethodKindMatcher> _methodKindEntryMatchers = new ArrayList<>(); 
	
	private final IMockStrategy _mockStrategy;
	
	public SmartMockMethodCallStrategy() {
		// anyMatch tries these in this order and stops at the first hit; the order changes only
		// which matchers run, not the result.
		_methodKindEntryMatchers.add(IMethodKindMatcher.LAMBDA_MATCHER);
		_methodKindEntryMatchers.add(NotLambdaModelMethodMatcher.ANONYMOUS_METHOD_MATCHER);
		_methodKindEntryMatchers.add(NotLambdaModelMethodMatcher.STATIC_METHOD_MATCHER);
		
		// Each instance builds its own strategies and composite, so nothing is shared between
		// instances.
		List<IMockStrategy> strategies = new ArrayList<>();
		strategies.add(new UnderTestTypeMockStrategy());
		strategies.add(new NewInstanceMockStrategy());
		_mockStrategy = new CompositeMockStrategy(strategies);
	}
	
	@Override
	protected List<IMethodKindMatcher> getMethodKindMatchers() {
		return _methodKindEntryMatchers;
	}
	
	@Override
	protected IMockStrategy getMockStrategy() {
		return _mockStrategy;
	}
}
