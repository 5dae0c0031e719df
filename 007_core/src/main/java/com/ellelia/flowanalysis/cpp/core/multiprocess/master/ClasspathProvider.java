/*
 * Builds the Java classpath string for a child process from the bundles installed under the
 * product's plugins directory. Only bundles whose names appear in the bundled required_bundles.txt
 * resource are used. Required jars and the bin folders of required directory bundles are added
 * directly. Required com.ellelia jars are then unpacked into the session's mp_launcher/.plugins
 * directory, and the jars under each unpacked bundle's lib folder are appended. Entries are joined
 * with the platform path separator in the order they are found.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.master;

import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.string.UString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClasspathProvider {

	private final File _sessionDir;
	private final File[] _pluginsDirs;

	public ClasspathProvider(File sessionDir) {
		_sessionDir = sessionDir;
		// The plugin directory tree is walked once at construction and reused by both passes of
		// buildClasspath.
		_pluginsDirs = getPluginDirs();
	}

	/**
	 * Works in two passes. The first adds required jars, and bin folders of required directory
	 * bundles, found directly inside any plugin directory. The second walks the bundle directories
	 * under the extraction root and adds their nested library jars.
	 */
	public String buildClasspath() throws IOException {
		StringBuilder sb = new StringBuilder();

		for (File dir : _pluginsDirs) {
			File[] plugins = dir.listFiles();
			for (File file : plugins) {
				if (isRequiredClasspathBundle(file)) {
					
					if(isJarFile(file)) {
						addClasspathEntry(sb, file);
					} else if (file.isDirectory()) {
						File binFile = new File(file, BIN_DIR);
						if(binFile.isDirectory()) {
							addClasspathEntry(sb, binFile);
						}
					}
				}
			}
		}

		// Required com.ellelia jars are unpacked so that the libraries nested inside them can be
		// put on the classpath as plain files.
		File extractedPluginsDir = extractJarBundles(new String[]{LIB_DIR, OS_DIR, METAINF_DIR, OSGIINF_DIR});
		// When no bundle was extracted, the second pass walks the first plugin directory found
		// instead.
		File root = extractedPluginsDir != null ? extractedPluginsDir : _pluginsDirs[0];

		File[] plugins = root.listFiles();
		for (File dir : plugins) {
			if (dir.isDirectory() && isRequiredClasspathBundle(dir)) {
				addLibsToClasspath(dir, sb);
			}
		}

		return sb.toString();
	}

	/**
	 * Every required com.ellelia jar in every plugin directory is unpacked into its own
	 * subdirectory of destDir. A jar that fails to extract is logged and skipped, and the
	 * remaining jars are still processed. Null is returned only when no extraction succeeded.
	 */
	private File extractJarBundles(final String[] jarEntriesToExtract) {
		boolean bExtracted = false;
		final File destDir = new File(getLocalStorageDir(), ".plugins");
		for (final File pluginsDir : _pluginsDirs) {
			final File[] files = pluginsDir.listFiles();
			if (files != null) {
				for (final File file : files) {
					if (isJarFile(file)) {
						if (isRequiredParasoftBundle(file)) {
							try {
								extractBundle(file, destDir, jarEntriesToExtract);
								bExtracted = true;
							} catch (final IOException e) {
								Logger.INSTANCE.error(UFormat.format("Error while extracting bundle: {0} to directory: {1}. Error: {2} ",
									new Object[]{file.getAbsolutePath(), destDir.getAbsolutePath(), e.toString()}));
							}
						}
					}
				}
			}
		}
		return bExtracted ? destDir : null;
	}

	/**
	 * The target directory is named by getBundleName, without the version suffix, so the later
	 * name check in buildClasspath matches it directly.
	 */
	private static File extractBundle(File bundleJar, File destDir, final String[] jarEntriesToExtract) throws IOException {
		String sBundleName = getBundleName(bundleJar);
		final File bundleDir = new File(destDir, sBundleName);
		if (!bundleDir.isDirectory()) {
			bundleDir.mkdirs();
		}
		Logger.INSTANCE.info(UFormat.format("Extracting bundle {0} into {1}", new Object[]{bundleJar.getAbsoluteFile(), bundleDir}));
		// Entries are selected by plain name prefix; for example, with "lib" in the list,
		// "lib/a.jar" and "lib/b/c.so" are both extracted. A null list extracts every entry.
		ZipUtils.extract(bundleJar, bundleDir, new ITypedFilter<String>() {
			@Override
			public boolean accepts(String name) {
				if (jarEntriesToExtract == null) {
					return true;
				}

				for (String dir : jarEntriesToExtract) {
					if (name.startsWith(dir)) {
						return true;
					}
				}
				return false;
			}
		});

		return bundleDir;
	}

	/**
	 * Collects every directory at any depth below the install's plugins directory, not only its
	 * direct children.
	 */
	private static File[] getPluginDirs() {
		final List<File> result = new ArrayList<File>();
		final File installDir = new File(UCpptestProperties.getRootLocation());
		fillSubDirs(result, new File(installDir, "plugins"));
		return result.toArray(new File[result.size()]);
	}

	/**
	 * Depth-first: each subdirectory is added before its own subdirectories, so a parent always
	 * precedes its children in the result.
	 */
	private static void fillSubDirs(List<File> result, File root) {
		File[] aSubDirs = root.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		for (File subDir : aSubDirs) {
			result.add(subDir); 
			fillSubDirs(result, subDir);
		}
	}

	/**
	 * For com.ellelia bundles only jars under their "lib" folder are added; for other bundles,
	 * the jars directly inside the bundle directory are added.
	 */
	private static void addLibsToClasspath(File bundleDir, final StringBuilder classpath) {
		final File[] listFiles = bundleDir.listFiles();
		if (listFiles == null) {
			return;
		}

		// The directory name is used as-is here; for extracted bundles it is already the
		// unversioned bundle name.
		String sBundleName = bundleDir.getName();
		if (isParasoftBundle(sBundleName)) {
			File libDir = new File(bundleDir, LIB_DIR);
			if (libDir.isDirectory()) {
				// Recursing on "lib", whose name does not start with com.ellelia, takes the else
				// branch and adds its jars.
				addLibsToClasspath(libDir, classpath);
			}
		} else {
			for (File file : listFiles) {
				if (isJarFile(file)) {
					addClasspathEntry(classpath, file);
				}
			}
		}
	}

	/**
	 * Lives under the session directory, so extracted bundles are kept separate for each session.
	 */
	private File getLocalStorageDir() {
		final File dir = new File(_sessionDir, "mp_launcher");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Jars are matched by their unversioned name, but directories by their full name, so a
	 * directory only matches when its name equals a required entry exactly.
	 */
	private static boolean isRequiredClasspathBundle(File file) {
		String sBundleName = getBundleName(file);
		return REQUIRED_BUNDLES.accepts(sBundleName);
	}

	private static boolean isRequiredParasoftBundle(File file) {
		String sBundleName = getBundleName(file);
		return REQUIRED_PARASOFT_BUNDLES.accepts(sBundleName);
	}

	private static boolean isParasoftBundle(String sBundleName) {
		return sBundleName.startsWith("com.ellelia");
	}

	private static void addClasspathEntry(StringBuilder sb, File file) {
		if (sb.length() > 0) {
			sb.append(File.pathSeparator);
		}
		sb.append(file.getAbsolutePath());
	}

	private static boolean isJarFile(File file) {
		return file.isFile() && "jar".equals(FileUtil.getExtension(file));
	}

	/**
	 * The version suffix starts at the first underscore or, if there is none, the first hyphen.
	 * For example, "foo_1.2.jar" gives "foo" and "bar-3.0.jar" gives "bar". A separator at index 0
	 * is not cut, so "_x.jar" stays "_x".
	 */
	private static String getBundleName(File file) {
		String sBundleName;
		if (file.isFile()) {
			sBundleName = FileUtil.getNoExtensionName(file);
			int versionIndex = sBundleName.indexOf('_');
			if (versionIndex < 0) {
				versionIndex = sBundleName.indexOf('-');
			}
			if (versionIndex > 0) {
				sBundleName = sBundleName.substring(0, versionIndex);
			}
		} else {
			sBundleName = file.getName();
		}
		return sBundleName;
	}

	/**
	 * Reads the resource next to this class one trimmed name per line and skips blank lines. A
	 * missing resource yields an empty set, so no bundle is accepted. A read error is logged and
	 * the names read so far are kept.
	 */
	private static Set<String> getRequiredBundles() {
		Set<String> bundles = new HashSet<String>();
		BufferedReader reader = null;
		try {
			InputStream stream = ClasspathProvider.class.getResourceAsStream("required_bundles.txt");
			if (stream != null) {
				reader = new BufferedReader(new InputStreamReader(stream, EncodingUtil.getNativeEncoding()));
				String sLine = reader.readLine();
				while (sLine != null) {
					if (!UString.isEmptyStringTrimmed(sLine)) {
						bundles.add(sLine.trim());
					}
					sLine = reader.readLine();
				}
			}
		} catch (IOException e) {
			Logger.INSTANCE.error(e);
		} finally {
			UIO.close(reader);
		}
		return bundles;
	}

	/**
	 * The required set is loaded once, when this filter instance is created during class
	 * initialization.
	 */
	static ITypedFilter<String> REQUIRED_BUNDLES = new ITypedFilter<String>() {
		final Set<String> _requiredBundles = getRequiredBundles();

		@Override
		public boolean accepts(String name) {
			return _requiredBundles.contains(name);
		}
	};

	/**
	 * Accepts only names that have the com.ellelia prefix and are also in the required set. It
	 * consults REQUIRED_BUNDLES at call time, so the order of these two fields does not matter.
	 */
	static ITypedFilter<String> REQUIRED_PARASOFT_BUNDLES = new ITypedFilter<String>() {
		@Override
		public boolean accepts(String name) {
			return isParasoftBundle(name) && REQUIRED_BUNDLES.accepts(name);
		}
	};

	/**
	 * Compile-time constants, so they are usable in the methods above despite being declared last.
	 */
	private static final String LIB_DIR = "lib"; //$NON-NLS-1$
	private static final String OS_DIR = "os"; //$NON-NLS-1$
	private static final String BIN_DIR = "bin"; //$NON-NLS-1$
	private static final String METAINF_DIR = "META-INF"; //$NON-NLS-1$
	private static final String OSGIINF_DIR = "OSGI-INF"; //$NON-NLS-1$
}
