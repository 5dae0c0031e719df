/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are declared.
 */
package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.api.build.IBuildData;

import java.util.Collection;

/**
 * A C/C++ source file in the scope of a test run: the file itself, how it is built and the
 * header files it includes.
 */
public interface ISourceFileScope extends IFileTestableInput {

	/**
	 * @return build data (compiler settings) of this source file
	 */
	IBuildData getBuildData();

	/**
	 * @return header files included by this source file; may be empty
	 */
	Collection<IHeaderFileScope> getHeaderFiles();

	/**
	 * Sets the header files included by this source file.
	 */
	void setHeaderFiles(Collection<IHeaderFileScope> headers);
}
