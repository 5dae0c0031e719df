/*
 * Reads and writes a repository version string kept in a single file, using UIO for the file
 * content. Reading a missing file logs at debug level and yields an empty string. Storing never
 * overwrites an existing file; it only logs a warning and returns.
 */
package com.ellelia.flowanalysis.common.core.repository.utils;

import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UIO;

import java.io.File;

public class RepositoryVersionUtil {
	
	private RepositoryVersionUtil() {
	}
	
	public static String readRepositoryVersion(File versionFile) {
		if (!versionFile.exists()) {
			Logger.INSTANCE.debug("File with repository version does not exist: " + versionFile.getAbsolutePath());
			return ""; //$NON-NLS-1$
		}
		return UIO.readFileIntoString(versionFile);
	}
	
	public static void storeVersion(File versionFile, String callerVersion) {
		if (versionFile.exists()) {
			Logger.INSTANCE.warn("File with repository version already exist: " + versionFile.getAbsolutePath());
			return;
		}
		UIO.writeStringToFile(versionFile, callerVersion);
	}
}
