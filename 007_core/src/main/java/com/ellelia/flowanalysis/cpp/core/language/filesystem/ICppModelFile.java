package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgParser;
import com.ellelia.flowanalysis.cpp.core.parser.ParseException;

import java.io.File;

/**
 * A source file model whose parsed content can then be looked up.
 */
public interface ICppModelFile extends IModelUnit {

	/**
	 * Parses the file and all include files such as types, constants,
	 * variables, methods, etc. will be available using find method
	 * 
	 * @param parser
	 * @param srcFile
	 * @throws ParseException
	 */
	public void initialize(EdgParser parser, File srcFile) throws ParseException;

	/**
	 * Registers extra types with this file.
	 */
	public void addTypes(AbstractCppModelType[] types);

}
