/*
 * Holds localized message texts in public static String fields that are filled from external
 * properties when the class loads; the parser passes the FMT entries to UFormat with the data file
 * as argument.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

/**
 * Contains internationalized string messages from external properties.
 */
public final class Messages extends ExternalNLS{

	public static String BD_DATA_FILE_CANNOT_READ;
	public static String BD_DATA_FILE_ERROR_DURING_PARSING_FILE_FMT;
	public static String BD_DATA_FILE_NON_EXISTENT_FMT;
	public static String BD_DATA_FILE_INVALID_FORMAT_VERSION_FMT;
	public static String BD_DATA_FILE_CORRUPTED_FMT;
	public static String BD_DATA_FILE_TOO_LONG_FMT;

	static{
		// Runs once per class load, so the fields are set before any caller can read them.
		initExternalMessages(Messages.class);
	}

	private Messages(){
		// do not instantiate
	}
}
