/*
 * Serializes a scope of file inputs to a text file, one line per input, and parses such a file
 * back into lightweight input objects. Each line is a one-letter kind prefix (P project source, S
 * source, H header), then the absolute path, for project sources the name, id, path and relative
 * path, and finally the encoding or a <NULL> marker, joined by ';'. writeScope calls
 * writeTestableInput per input, and readScope passes each line through ScopeReaderProcessor to
 * readTestableInput, reusing objects from a caller-supplied map keyed by the exact line. I/O
 * errors are logged, not thrown.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess;

import static com.ellelia.flowanalysis.cpp.core.multiprocess.ICppFlowAnalysisMultiProcessScopeConstants.HEADER_PREFIX;
import static com.ellelia.flowanalysis.cpp.core.multiprocess.ICppFlowAnalysisMultiProcessScopeConstants.PROJECT_SOURCE_PREFIX;
import static com.ellelia.flowanalysis.cpp.core.multiprocess.ICppFlowAnalysisMultiProcessScopeConstants.SEPARATOR;
import static com.ellelia.flowanalysis.cpp.core.multiprocess.ICppFlowAnalysisMultiProcessScopeConstants.SOURCE_PREFIX;

import com.ellelia.flowanalysis.common.configuration.utils.UFileEncoding;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.string.IStringConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Analysis scope utility class. This class provides static methods for reading / writing scope.
 */
public class UCppFlowAnalysisScope {

	/**
	 * Marker written in place of a null encoding and turned back into null on reading, so every
	 * line keeps a final encoding field.
	 */
	private static final String NULL = "<NULL>";

	/**
	 * Write scope.
	 * @param file File used to write scope
	 * @param scope Scope to be written
	 */
	public static void writeScope(File file, Iterable<? extends IFileTestableInput> scope) {
		// Writes in EncodingUtil's native encoding; Files.newOutputStream with no options
		// truncates an existing file.
		try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), EncodingUtil.getNativeEncoding())) {
			for (IFileTestableInput input : scope) {
				String line = writeTestableInput(input);
				// Inputs that are neither source nor header scopes yield null and leave no line.
				if (line != null) {
					writer.write(line);
					writer.write(IStringConstants.LINE_SEPARATOR);
				}
			}
		} catch (IOException e) {
			Logger.INSTANCE.error(e);
		}
	}

	public static String writeTestableInput(IFileTestableInput input) {
		IProjectFileTestableInput projectSource = null;
		StringBuilder sbEntry = new StringBuilder();
		// The source check comes first, so an input implementing both source and header scopes is
		// written as a source, and a source that is also a project input gets 'P' plus its project
		// fields.
		if (input instanceof ISourceFileScope) {
			if (input instanceof IProjectFileTestableInput) {
				sbEntry.append(PROJECT_SOURCE_PREFIX);
				projectSource = (IProjectFileTestableInput) input;
			} else {
				sbEntry.append(SOURCE_PREFIX);
			}
		} else if (input instanceof IHeaderFileScope) {
			sbEntry.append(HEADER_PREFIX);
		} else {
			return null;
		}
		// For a header /inc/a.h in UTF-8 the result is "H/inc/a.h;UTF-8"; a project source puts
		// name, id, path and relative path between path and encoding, e.g.
		// "P/src/a.cpp;app;42;/app;src/a.cpp;UTF-8".
		sbEntry.append(input.getFileLocation().getAbsolutePath());
		if (projectSource != null) {
			sbEntry.append(SEPARATOR);
			sbEntry.append(projectSource.getProjectName());
			sbEntry.append(SEPARATOR);
			sbEntry.append(projectSource.getProjectId());
			sbEntry.append(SEPARATOR);
			sbEntry.append(projectSource.getProjectPath());
			sbEntry.append(SEPARATOR);
			sbEntry.append(projectSource.getProjectRelativePath());
		}
		sbEntry.append(SEPARATOR);
		// The encoding is taken through UFileEncoding rather than straight from the input, and a
		// null result becomes the NULL marker.
		String sEncoding = UFileEncoding.getEncoding(input);
		sbEntry.append(sEncoding == null ? NULL : sEncoding);
		return sbEntry.toString();
	}

	/**
	 * Read scope.
	 * @param file File with serialized data
	 * @param testablesMap Map of the testable inputs so far.
	 * @return Collection object of the read scope.
	 */
	public static Collection<IFileTestableInput> readScope(File file, Map<String, IFileTestableInput> testablesMap) {
		List<IFileTestableInput> result = new ArrayList<>();
		try {
			// The processor both reads and extends the map, so reusing one map across calls makes
			// identical lines resolve to the same input object.
			IOUtil.scanFile(file, null, new ScopeReaderProcessor(result, testablesMap), false);
		} catch (IOException e) {
			Logger.INSTANCE.error(e);
		}
		// The list holds whatever lines were processed before any I/O failure.
		return result;
	}

	public static IFileTestableInput readTestableInput(String line) {
		IFileTestableInput result = null;
		if (line.startsWith(PROJECT_SOURCE_PREFIX)) {
			String sFileData = line.substring(PROJECT_SOURCE_PREFIX.length());
			// A limit of 6 keeps further separators inside the last field;
			// "P/src/a.cpp;app;42;/app;src/a.cpp;<NULL>" gives five values and a null encoding,
			// while fewer than six fields leaves the result null.
			String[] asFileData = sFileData.split(SEPARATOR, 6);
			if (asFileData.length == 6) {
				String sEncoding = NULL.equals(asFileData[5]) ? null : asFileData[5];
				result = new CppFAProjectSourceFileInputMock(
						new File(asFileData[0]), asFileData[1], asFileData[2],
						asFileData[3], asFileData[4], sEncoding
				);
			}
		} else if (line.startsWith(SOURCE_PREFIX)) {
			String sFileData = line.substring(SOURCE_PREFIX.length());
			// A limit of 2 splits at the first ';' only, so "S/src/b.c;UTF-8" gives path /src/b.c
			// and encoding UTF-8; a line without a separator is dropped.
			String[] asFileData = sFileData.split(SEPARATOR, 2);
			if (asFileData.length == 2) {
				String sEncoding = NULL.equals(asFileData[1]) ? null : asFileData[1];
				result = new CppFASourceFileInputMock(new File(asFileData[0]),
						sEncoding);
			}
		} else if (line.startsWith(HEADER_PREFIX)) {
			String sFileData = line.substring(HEADER_PREFIX.length());
			String[] asFileData = sFileData.split(SEPARATOR, 2);
			if (asFileData.length == 2) {
				String sEncoding = NULL.equals(asFileData[1]) ? null : asFileData[1];
				result = new CppFAHeaderFileInputMock(new File(asFileData[0]),
						sEncoding);
			}
		}
		// Null for an empty line, an unknown prefix or too few fields.
		return result;
	}

	/**
	 * Line processor, which is called for each read line.
	 */
	private static class ScopeReaderProcessor implements IOUtil.ILineProcessor {

		private final List<IFileTestableInput> _result;
		private final Map<String, IFileTestableInput> _testablesMap;

		public ScopeReaderProcessor(List<IFileTestableInput> result, Map<String, IFileTestableInput> testablesMap) {
			_result = result;
			_testablesMap = testablesMap;
		}

		/**
		 * Looks up the raw line in the shared map first and parses only on a miss; only successful
		 * parses are cached or added, so malformed lines are reparsed each time and skipped.
		 * Returns true for every line.
		 */
		public boolean processLine(String line) {
			if (line != null) {
				IFileTestableInput input = _testablesMap.get(line);
				if (input == null) {
					input = readTestableInput(line);
					if (input != null) {
						_testablesMap.put(line, input);
					}
				}
				if (input != null) {
					_result.add(input);
				}
			}
			return true;
		}
	}


	/**
	 * No instances are made; all members are static.
	 */
	private UCppFlowAnalysisScope() {
		// empty private constructor
	}

}
