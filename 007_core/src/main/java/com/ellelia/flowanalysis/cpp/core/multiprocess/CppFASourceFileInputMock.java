/*
 * Represents a plain source file rebuilt from an 'S' scope line, keeping only its file and
 * encoding. It is an ISourceFileScope but not an IProjectFileTestableInput, so it is written back
 * with the source prefix rather than the project prefix. Build data is BuildData.EMPTY and header
 * files an empty list, while setHeaderFiles and addAttribute discard their arguments.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess;

import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.build.BuildData;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Source file input to Flow Analysis engine.
 */
public class CppFASourceFileInputMock implements ISourceFileScope {

	private final File _file;
	private final String _sEncoding;

	public CppFASourceFileInputMock(File file, String sEncoding) {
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
		return _file.getName();
	}

	public void addAttribute(String sName, String sValue) {}

	public Set<String> getAttributeNames() {
		return Collections.emptySet();
	}

	public String getAttribute(String sName) {
		return null;
	}

	public IBuildData getBuildData() {
		return BuildData.EMPTY;
	}

	public Collection<IHeaderFileScope> getHeaderFiles() {
		return Collections.emptyList();
	}

	public void setHeaderFiles(Collection<IHeaderFileScope> headers) {}

}
