/*
 * Holds a header file and its encoding as an IHeaderFileScope, as rebuilt from an 'H' scope line
 * by UCppFlowAnalysisScope.readTestableInput; attributes are not stored, so addAttribute has no
 * effect and lookups give an empty set or null.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess;

import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * Header file input to Flow Analysis engine.
 */
public class CppFAHeaderFileInputMock implements IHeaderFileScope {

	private final File _file;
	private final String _sEncoding;

	public CppFAHeaderFileInputMock(File file, String sEncoding) {
		_file = file;
		_sEncoding = sEncoding;
	}

	public File getFileLocation() {
		return _file;
	}

	public String getEncoding() {
		return _sEncoding;
	}

	public String getName() {
		// Only the last path segment is returned, and a null file fails here with a
		// NullPointerException.
		return _file.getName();
	}

	public void addAttribute(String sName, String sValue) {}

	public Set<String> getAttributeNames() {
		return Collections.EMPTY_SET;
	}

	public String getAttribute(String sName) {
		return null;
	}

}
