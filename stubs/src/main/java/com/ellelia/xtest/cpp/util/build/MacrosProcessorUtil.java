/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.options.CppOption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Macros (ppro) data of source files. The macros processor run by the compiler front-end writes,
 * for each source file, the data file returned by {@link #getDataFile}. After a successful run
 * {@link #updateCache} records the state of that file and of the source; the data must be made
 * again when either has changed since.
 */
public final class MacrosProcessorUtil {

	/**
	 * The option that runs the macros processor of the compiler front-end, naming ({0}) the data
	 * file to write.
	 */
	public static final CppOption OPT_OUTPUT_FILE = new CppOption("--ppro-output-file=={0}", "ppro.outputFile {0}"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final String _STORAGE_ID = MacrosProcessorUtil.class.getPackage().getName();
	private static final String _DATA_FILE_NAME = "ppro.data"; //$NON-NLS-1$
	private static final String _CACHE_FILE_NAME = "ppro.data.info"; //$NON-NLS-1$

	private MacrosProcessorUtil() {
	}

	/**
	 * @return the macros data file of the source file (it may not exist yet)
	 */
	public static File getDataFile(ISourceFileScope sourceFile, Properties preferences) {
		return new File(getStorage(sourceFile, preferences), _DATA_FILE_NAME);
	}

	/**
	 * Records the current state of the macros data file and of the source file.
	 */
	public static void updateCache(ISourceFileScope sourceFile, Properties preferences) {
		File cacheFile = new File(getStorage(sourceFile, preferences), _CACHE_FILE_NAME);
		String sState = getState(sourceFile, preferences);
		try {
			if (sState == null) {
				Files.deleteIfExists(cacheFile.toPath());
			} else {
				Files.write(cacheFile.toPath(), sState.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// nothing recorded: the data counts as out of date next time
		}
	}

	/**
	 * @return true if the macros data file is missing, or it or the source file changed since the
	 *         last {@link #updateCache}
	 */
	public static boolean isPproDataUpdateNeeded(ISourceFileScope sourceFile, Properties preferences) {
		String sState = getState(sourceFile, preferences);
		if (sState == null) {
			return true;
		}
		File cacheFile = new File(getStorage(sourceFile, preferences), _CACHE_FILE_NAME);
		if (!cacheFile.isFile()) {
			return true;
		}
		try {
			String sRecorded = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8);
			return !sState.equals(sRecorded);
		} catch (IOException e) {
			return true;
		}
	}

	private static File getStorage(ISourceFileScope sourceFile, Properties preferences) {
		return ConfigurationUtil.getDataStorage(preferences, _STORAGE_ID,
			ConfigurationUtil.getSourceFileElementId(sourceFile));
	}

	/**
	 * @return time and size of the data file and time of the source file, or null if the data file
	 *         does not exist
	 */
	private static String getState(ISourceFileScope sourceFile, Properties preferences) {
		File dataFile = getDataFile(sourceFile, preferences);
		if (!dataFile.isFile()) {
			return null;
		}
		File source = sourceFile.getFileLocation();
		long sourceTime = (source != null) ? source.lastModified() : 0L;
		return dataFile.lastModified() + "|" + dataFile.length() + "|" + sourceTime; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
