package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Exception which should be thrown when error occurred during executing parsers.
 */
public class ParseException extends ParasoftException{

	private static final long serialVersionUID = -3682912919620264152L;

	public ParseException(String sMessage, String sParseError){
		// Message and parse error are joined with a newline into one text.
		super(sMessage + '\n' + sParseError);
	}

	public ParseException(Throwable cause){
		super(cause);
	}
}
