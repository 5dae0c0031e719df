package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class MethodCallsStrategyFactory {
	
	private MethodCallsStrategyFactory() {
		
	}
	
	/**
	 * Get method call strategy instance which will be used for methods declared in source code. 
	 * @return {@link IMethodCallStrategy} instance corresponding to the value set in the preferences.
	 */
	public IMethodCallStrategy getIMethodCallStrategyForSourceMethods() {
		// The source and binary strategies are read from separate properties, so they can differ.
		String strategyProp = FAGlobalProperties.INSTANCE.getUtaMethodCallsStrategy();
		return getIMethodCallStrategy(strategyProp);
	}
	
	/**
	 * Get method call strategy instance which will be used for methods declared in class files' binary code. 
	 * @return {@link IMethodCallStrategy} instance corresponding to the value set in the preferences.
	 */
	public IMethodCallStrategy getIMethodCallStrategyForBinaryMethods() {
		String strategyProp = FAGlobalProperties.INSTANCE.getUtaBinMethodCallsStrategy();
		return getIMethodCallStrategy(strategyProp);
	}
	
	private IMethodCallStrategy getIMethodCallStrategy(String strategyProp) {
		// The property value must not be null: switching on a null String throws
		// NullPointerException. Matching is exact and case-sensitive.
		switch (strategyProp) {
			case "enter_none":
				return IMethodCallStrategy.ENTER_NONE;
			case "enter_all":
				return IMethodCallStrategy.ENTER_ALL;
			case "smart_mock":
				return new SmartMockMethodCallStrategy();
			case "enter_target_object_under_test":
				return new EnterToUnderTestTypeMethodCallStrategy();
			default:
				// An unknown value falls back to ENTER_NONE with a warning instead of failing.
				Logger.INSTANCE.warn("Unrecognized method calls strategy: " + strategyProp+". "+"The 'enter_none' strategy is being used instead.");
				return IMethodCallStrategy.ENTER_NONE;
		}
	}
	
	public static final MethodCallsStrategyFactory INSTANCE = new MethodCallsStrategyFactory();
}
