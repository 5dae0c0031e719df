/*
 * Per-file property bag shared across a parse: it pins the model file being parsed and keeps a
 * string-keyed map of arbitrary objects, with the constants below as the known keys. The language
 * name and standard version getters read the same map and supply defaults when a key is unset.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;

import java.util.HashMap;
import java.util.Map;

public class ParseContext {

	public final static String IL_DATA_FILE = "IL_DATA_FILE";

	public final static String EDG_FIELDS_TO_MODELS = "EDG_FIELDS_TO_MODELS";

	public final static String EDG_TYPE_TO_GENERAL_TYPE_MAP = "EDG_TYPE_TO_GENERAL_TYPE_MAP";

	public final static String SIMPLE_TYPES = "SIMPLE_TYPES";

	public final static String FIELDS = "FIELDS";

	public final static String EDG_ROUTINE_TO_MODEL_METHOD_MAP = "EDG_ROUTINE_TO_MODEL_METHOD_MAP";

	public final static String UNCACHED_METHODS = "UNCACHED_METHODS";

	public final static String SOURCE_RANGE_FACTORY = "SOURCE_RANGE_FACTORY";

	public final static String CATCH_HANDLERS = "CATCH_HANDLERS";

	public final static String MACROS_DATA = "MACROS_DATA";

	public final static String SKIP_REGISTER_TEMPORARIES = "SKIP_REGISTER_TEMPORARIES";

	public final static String CODE_MODEL_CFG_BUILDER = "CODE_MODEL_CFG_BUILDER";

	public final static String ASM_STMT_COUNT = "ASM_STMT_COUNT";

	// It holds the language name
	public final static String LANGUAGE = "LANGUAGE";

	// It holds C++ Std. Version
	public final static String STD_VERSION = "STD_VERSION";

	/**
	 * Values are untyped, so each reader must cast to whatever type was stored under the key.
	 */
	private final Map<String, Object> _properties = new HashMap<String, Object>();
	private final ICppModelFile _parsedFile;

	public ParseContext(ICppModelFile parsedFile){
		_parsedFile = parsedFile;
	}

	public ICppModelFile getParsedFile(){
		return _parsedFile;
	}
	
	public String getLanguage(){
		// Yields "Unknown" when no LANGUAGE value was set; a non-String value under that key
		// throws ClassCastException.
		String sLanguage = (String)getProperty(LANGUAGE);
		return (sLanguage == null ? "Unknown" : sLanguage);
	}
	
	public int getLanguageVersion(){
		// An unset STD_VERSION gives 0, which looks the same as an explicitly stored version 0.
		Integer version = (Integer)getProperty(STD_VERSION);
		return (version == null ? 0 : version.intValue());
	}

	public Object getProperty(String sName){
		return _properties.get(sName);
	}

	/**
	 * Replaces any earlier value; storing null makes getProperty return null exactly as if unset.
	 */
	public void setProperty(String sName, Object value){
		_properties.put(sName, value);
	}

	public Object removeProperty(String sName){
		return _properties.remove(sName);
	}
}
