/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * Include data of source files. The include processor run by the compiler front-end writes, for
 * each source file, the data file returned by {@link #getDataFile}: the paths of the files the
 * source includes, one per line, in the platform encoding.
 */
public class IncludesProcessor {

	private static final String _STORAGE_ID = IncludesProcessor.class.getPackage().getName();
	private static final String _DATA_FILE_NAME = "ipro.data"; //$NON-NLS-1$

	private final ITestConfigurationServiceContext _context;

	/**
	 * @param context context whose preferences locate the data storage
	 */
	public IncludesProcessor(ITestConfigurationServiceContext context) {
		_context = context;
	}

	/**
	 * @return the files included by the source file, as recorded in its include data; empty when
	 *         there is no include data
	 */
	public Collection<File> getCollectedIncludes(ISourceFileScope sourceFile) {
		List<File> includes = readIncludes(getDataFile(sourceFile, _context.getPreferences()));
		return (includes != null) ? includes : Collections.<File>emptyList();
	}

	/**
	 * @return the include data file of the source file (it may not exist yet)
	 */
	public static File getDataFile(ISourceFileScope sourceFile, Properties preferences) {
		File storage = ConfigurationUtil.getDataStorage(preferences, _STORAGE_ID,
			ConfigurationUtil.getSourceFileElementId(sourceFile));
		return new File(storage, _DATA_FILE_NAME);
	}

	/**
	 * @return true if the include data of the source file exists and neither the source file nor
	 *         any file it includes was changed after the include data was written
	 */
	public static boolean isIncludesDataUpToDate(ISourceFileScope sourceFile, Properties preferences) {
		File dataFile = getDataFile(sourceFile, preferences);
		return dataFile.isFile() && isUpToDate(sourceFile, dataFile, dataFile.lastModified());
	}

	/**
	 * @param timestamp time (as of {@link File#lastModified()}) that the files are checked against
	 * @return true if the include data of the source file exists and neither the source file nor
	 *         any file it includes was changed after the given time
	 */
	public static boolean isIncludesDataUpToDate(ISourceFileScope sourceFile, Properties preferences, long timestamp) {
		File dataFile = getDataFile(sourceFile, preferences);
		return dataFile.isFile() && isUpToDate(sourceFile, dataFile, timestamp);
	}

	/**
	 * @return an identifier of the current include data of the source file, which changes when the
	 *         recorded includes change; null when there is no include data
	 */
	public static String getUpToDateIdentifier(ISourceFileScope sourceFile, Properties preferences) {
		File dataFile = getDataFile(sourceFile, preferences);
		if (!dataFile.isFile()) {
			return null;
		}
		try {
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(dataFile.toPath()));
			return Long.toHexString(crc.getValue());
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean isUpToDate(ISourceFileScope sourceFile, File dataFile, long timestamp) {
		if (!isUnchangedSince(sourceFile.getFileLocation(), timestamp)) {
			return false;
		}
		List<File> includes = readIncludes(dataFile);
		if (includes == null) {
			return false;
		}
		for (File include: includes) {
			if (!isUnchangedSince(include, timestamp)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isUnchangedSince(File file, long timestamp) {
		return (file != null) && file.exists() && (file.lastModified() <= timestamp);
	}

	/**
	 * @return the files listed in the data file, or null if it cannot be read
	 */
	private static List<File> readIncludes(File dataFile) {
		if (!dataFile.isFile()) {
			return null;
		}
		try {
			List<File> result = new ArrayList<File>();
			for (String sLine: Files.readAllLines(dataFile.toPath(), Charset.defaultCharset())) {
				String sPath = sLine.trim();
				if (sPath.length() > 0) {
					result.add(new File(sPath));
				}
			}
			return result;
		} catch (IOException e) {
			return null;
		}
	}
}
