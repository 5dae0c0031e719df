/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.config;

import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Data storage folders and properties files.
 * <p>Every user of the data storage has its own folder, named by its storage id, under one
 * directory taken from the preferences ({@link #DATA_STORAGE_LOCATION_KEY}). Inside such a folder
 * each element (for example a source file) may have a folder of its own.</p>
 */
public final class ConfigurationUtil {

	/**
	 * Preference holding the directory of the data storage. When it is not set, the directory
	 * "flowanalysis-data" in the temporary directory of the system is used.
	 */
	public static final String DATA_STORAGE_LOCATION_KEY = "flowanalysis.data.storage.location"; //$NON-NLS-1$

	private static final String _DEFAULT_DATA_STORAGE_DIR = "flowanalysis-data"; //$NON-NLS-1$

	/** Longest readable part kept in an element folder name. */
	private static final int _MAX_READABLE_NAME_LENGTH = 40;

	private ConfigurationUtil() {
	}

	/**
	 * @return the folder of the given storage id, created if missing
	 */
	public static File getDataStorage(Properties preferences, String sStorageId) {
		File storage = new File(getDataStorageRoot(preferences), sStorageId);
		storage.mkdirs();
		return storage;
	}

	/**
	 * @return the folder of the given element inside the folder of the given storage id, created
	 *         if missing
	 */
	public static File getDataStorage(Properties preferences, String sStorageId, String sElementId) {
		return getDataStorageForElement(getDataStorage(preferences, sStorageId), sElementId);
	}

	/**
	 * Returns the folder of the given element inside the given folder, created if missing. The
	 * folder name is made from the end of the id (letters, digits, '.', '-' and '_' only) and a
	 * digest of the whole id, so different ids get different folders and the same id always gets
	 * the same one.
	 */
	public static File getDataStorageForElement(File parentDir, String sElementId) {
		File storage = new File(parentDir, getElementFolderName(sElementId));
		storage.mkdirs();
		return storage;
	}

	/**
	 * @return id of the given source file in the data storage: its absolute, normalized path
	 */
	public static String getSourceFileElementId(ISourceFileScope sourceFile) {
		return sourceFile.getFileLocation().getAbsoluteFile().toPath().normalize().toString();
	}

	/**
	 * Writes the properties to the file (in the format of {@link Properties#store}), creating its
	 * parent folders.
	 *
	 * @param sComment comment written at the top of the file; may be null
	 * @return false if the file could not be written
	 */
	public static boolean writePropertiesToFile(Properties properties, File file, String sComment) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
			properties.store(out, sComment);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the properties file (written by {@link #writePropertiesToFile}) into the given
	 * properties; values read replace those already there.
	 *
	 * @return false if the file does not exist or could not be read
	 */
	public static boolean appendPropertiesFromFile(Properties properties, File file) {
		if (!file.isFile()) {
			return false;
		}
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
			properties.load(in);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	private static File getDataStorageRoot(Properties preferences) {
		String sLocation = (preferences != null) ? preferences.getProperty(DATA_STORAGE_LOCATION_KEY) : null;
		if ((sLocation == null) || (sLocation.trim().length() == 0)) {
			return new File(System.getProperty("java.io.tmpdir"), _DEFAULT_DATA_STORAGE_DIR); //$NON-NLS-1$
		}
		return new File(sLocation.trim());
	}

	private static String getElementFolderName(String sElementId) {
		String sReadable = sElementId;
		int iSlash = Math.max(sReadable.lastIndexOf('/'), sReadable.lastIndexOf('\\'));
		if (iSlash >= 0) {
			sReadable = sReadable.substring(iSlash + 1);
		}
		sReadable = sReadable.replaceAll("[^A-Za-z0-9._-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		if (sReadable.length() > _MAX_READABLE_NAME_LENGTH) {
			sReadable = sReadable.substring(sReadable.length() - _MAX_READABLE_NAME_LENGTH);
		}
		return sReadable + '_' + digest(sElementId);
	}

	/**
	 * @return the first 16 hex digits of the SHA-1 digest of the UTF-8 bytes of the string
	 */
	private static String digest(String s) {
		try {
			byte[] aDigest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				sb.append(String.format("%02x", Integer.valueOf(aDigest[i] & 0xff))); //$NON-NLS-1$
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
	}
}
