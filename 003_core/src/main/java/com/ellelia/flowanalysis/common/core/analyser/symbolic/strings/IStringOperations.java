/*
 * Converts integer constants to string constants and back; callers expect convertToInteger to
 * throw NumberFormatException for text that is not a number.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;

public interface IStringOperations {

	public StringConstant convertToString(IntegerConstant integer);
	
	public IntegerConstant convertToInteger(StringConstant string);
	
}
