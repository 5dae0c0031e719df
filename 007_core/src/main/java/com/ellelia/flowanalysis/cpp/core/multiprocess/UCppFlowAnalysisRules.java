package com.ellelia.flowanalysis.cpp.core.multiprocess;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.cpp.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Analysis rules utility class.
 */
public class UCppFlowAnalysisRules {

	/**
	 * Write rules IDs.
	 * @param file File used to write rules
	 * @param aEnabledRules Rules to be written
	 */
	public static void writeEnabledRules(File file, Rule[] aEnabledRules) {
		// One rule ID per line in the native encoding, which readEnabledRules reads back line by
		// line.
		try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), EncodingUtil.getNativeEncoding())) {
			for (Rule rule : aEnabledRules) {
				writer.write(rule.getRuleDescription().getRuleId());
				writer.write(IStringConstants.LINE_SEPARATOR);
			}
		} catch (IOException e) {
			Logger.INSTANCE.error(e);
		}
	}

	/**
	 * Read rules IDs.
	 * @param file File with serialized data
	 * @return List object of the enabled rules so far.
	 */
	public static List<String> readEnabledRules(File file) {
		List<String> result = new ArrayList<>();
		try {
			IOUtil.scanFile(file, null, new RulesProcessor(result), false);
		} catch (IOException e) {
			Logger.INSTANCE.error(e);
		}
		return result;
	}

	/**
	 * Line processor, which is called for each read line.
	 */
	private static class RulesProcessor implements IOUtil.ILineProcessor {

		private final List<String> _result;

		public RulesProcessor(List<String> result) {
			_result = result;
		}

		/**
		 * Returning true keeps the scan going to the end of the file.
		 */
		public boolean processLine(String line) {
			if (line != null) {
				_result.add(line);
			}
			return true;
		}
	}

}
