/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;

import java.io.File;

/**
 * Scope utilities.
 */
public final class ScopeUtil {

	private ScopeUtil() {
	}

	/**
	 * @return name of the file input as shown to the user: the absolute path of its file, or its
	 *         name when it has no file; null for a null input
	 */
	public static String getSourceFileDisplayName(IFileTestableInput input) {
		if (input == null) {
			return null;
		}
		File file = input.getFileLocation();
		return (file != null) ? file.getAbsolutePath() : input.getName();
	}
}
