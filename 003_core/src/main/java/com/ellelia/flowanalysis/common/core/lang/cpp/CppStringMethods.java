/*
 * Simulates C/C++ integer/string conversions for symbolic string analysis: integers become
 * terminator-ended decimal strings, and strings are cut at their terminator and parsed.
 */
package com.ellelia.flowanalysis.common.core.lang.cpp;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.IStringOperations;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Methods simulation for C/C++ strings functions
 * 
 * 
 */
public final class CppStringMethods implements IStringOperations {

  public StringConstant convertToString( IntegerConstant integer ) {
    IModelGeneralType stringType = integer.getType().getLanguageDialect().getStringType();
    // A dialect without a string type yields null rather than a constant.
    return stringType == null ? null : StringConstant.get( stringType, integer.getValue().toString()
                                                                       + StringConstant.TERMINATOR );
  }

  public IntegerConstant convertToInteger( StringConstant string ) {
    String value = (String)string.getValueObject();
    int indexOfEOL = UStringsSimulation.getTerminatorIndex( value ).intValue();
    // Text after the terminator is dropped, so "42", the terminator and trailing text parse to 42;
    // non-digits make parseInt throw NumberFormatException.
    value = value.substring( 0, indexOfEOL );
    return UConstant.get( Integer.parseInt( value ), string.getType().getLanguageDialect() );
  }

}
