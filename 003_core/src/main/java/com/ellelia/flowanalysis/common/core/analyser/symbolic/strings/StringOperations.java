/*
 * Default string operations that support no conversion: both directions throw
 * UnsupportedOperationException.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;

/**
 * 
 * Default string operations; conversions between strings and integers are not supported.
 * 
 */
public final class StringOperations implements IStringOperations {

	@Override
	public IntegerConstant convertToInteger(StringConstant string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public StringConstant convertToString(IntegerConstant integer) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The class holds no state, so one shared instance is enough.
	 */
	public static final StringOperations INSTANCE = new StringOperations();
}
