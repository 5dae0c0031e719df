/*
 * Carries a project source file rebuilt from a 'P' scope line: the file, project name, id, path,
 * project-relative path and encoding, all fixed at construction and returned by the getters.
 * Because it is both an ISourceFileScope and an IProjectFileTestableInput,
 * UCppFlowAnalysisScope.writeTestableInput writes it back with the project prefix and its four
 * project fields. Build data, header files and attributes are not kept: the setter and
 * addAttribute do nothing, and the getters give BuildData.EMPTY, empty collections or null.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.build.BuildData;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Source file, which belongs to registered project in Parasoft C/C++test. Project input to Flow Analysis engine.
 */
public class CppFAProjectSourceFileInputMock implements ISourceFileScope, IProjectFileTestableInput {

	private final File _file;
	private final String _sProjectName;
	private final String _sProjectId;
	private final String _sProjectPath;
	private final String _sProjectRelativePath;
	private final String _sEncoding;

	/**
	 * Argument order matches the six fields that readTestableInput splits from a project line
	 * after its prefix.
	 */
	public CppFAProjectSourceFileInputMock(File file, String sProjectName, String sProjectId, String sProjectPath, String sProjectRelativePath, String sEncoding) {
		_file = file;
		_sProjectName = sProjectName;
		_sProjectId = sProjectId;
		_sProjectPath = sProjectPath;
		_sProjectRelativePath = sProjectRelativePath;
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

	public String getProjectId() {
		return _sProjectId;
	}

	public String getProjectName() {
		return _sProjectName;
	}

	/**
	 * A scope line carries no project location, so this is always null; the project path string is
	 * the only project location kept.
	 */
	public File getProjectLocation() {
		return null;
	}

	public String getProjectPath() {
		return _sProjectPath;
	}

	public String getProjectRelativePath() {
		return _sProjectRelativePath;
	}
}
