/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.cpp.util.config.UCpptestProperties;

import java.io.File;

/**
 * Locations inside the tool installation.
 */
public final class CppTestEnvironmentUtil {

	private CppTestEnvironmentUtil() {
	}

	/**
	 * @return directory holding the executables of the tool ("bin" under the installation root)
	 */
	public static File getCppTestExecutablesDir() {
		return new File(UCpptestProperties.getRootLocation(), "bin"); //$NON-NLS-1$
	}
}
