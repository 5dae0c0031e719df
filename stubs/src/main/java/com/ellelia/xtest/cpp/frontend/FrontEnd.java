/*
 * Stand-in for the native compiler front-end of the host framework (outside code, not part of this
 * project), which the host runs with the options that 007_core's CppFlowAnalyzer
 * (getGlobalConfiguration, getConfigurationForSource) returns and which writes the IL data file
 * read by 007_core's cpp.core.parser (EdgParser, ILDataReader, FileEdgWrappers). Written from that
 * reader code; it compiles one C source file of a small subset (see CParser).
 */
package com.ellelia.xtest.cpp.frontend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point of the front-end: reads a C source file and writes its IL data file.
 * <p>
 * Options are given in the configuration-entry form or in the command-line form of the options
 * (com.ellelia.xtest.cpp.util.options.CppOption) 007_core defines in IFlowAnalyzerConsts:
 * <ul>
 * <li>{@code flowanalysis.cfgOutputFile PATH} / {@code --cfg-output-file=PATH}: the IL data file to
 * write (required);</li>
 * <li>{@code flowanalysis.ignoreILDataFromFile RULE} / {@code --ignore-il-data-from-file=RULE}: RULE
 * is "+PATTERN" (ignore the IL data of matching files) or "-PATTERN" (do not ignore them); PATTERN
 * is a path, '*' matching any characters; the last matching rule decides, files no rule matches
 * are not ignored. The routines of an ignored file are not listed in the IL data;</li>
 * <li>{@code flowanalysis.ilDataExtraInfo type=N value="TEXT"} /
 * {@code --il-data-extra-info=type=N value="TEXT"}: an entry of the extra-info table;</li>
 * <li>{@code cpptestcc.runIpro true} / {@code -run-ipro==true} with {@code ipro.outputFile PATH} /
 * {@code --output-file==PATH}: run the include processor, which writes to PATH the files the source
 * includes, one per line (as com.ellelia.xtest.cpp.util.scope.IncludesProcessor reads them). The
 * subset skips preprocessor lines, so these are the files that its {@code #include "NAME"} lines
 * name and that exist, NAME taken from the source's folder unless it is absolute; no include path
 * is given, so {@code #include <NAME>} names none;</li>
 * <li>{@code ppro.outputFile PATH} / {@code --ppro-output-file==PATH}
 * (com.ellelia.xtest.cpp.util.build.MacrosProcessorUtil#OPT_OUTPUT_FILE): run the macros processor,
 * which writes to PATH the macros data that 007_core's MacrosProcessor reads: the header and one
 * record per macro use. The subset expands no macros, so the file holds the header alone.</li>
 * </ul>
 * Other options are accepted and not used.
 */
public final class FrontEnd {

	private static final String[] OUTPUT_FILE = {"flowanalysis.cfgOutputFile ", "--cfg-output-file="};
	private static final String[] IGNORE = {"flowanalysis.ignoreILDataFromFile ", "--ignore-il-data-from-file="};
	private static final String[] EXTRA_INFO = {"flowanalysis.ilDataExtraInfo ", "--il-data-extra-info="};
	private static final Pattern EXTRA_INFO_VALUE = Pattern.compile("type=(\\d+)\\s+value=\"(.*)\"");
	private static final String[] RUN_IPRO = {"cpptestcc.runIpro ", "-run-ipro=="};
	private static final String[] IPRO_OUTPUT_FILE = {"ipro.outputFile ", "--output-file=="};
	private static final String[] PPRO_OUTPUT_FILE = {"ppro.outputFile ", "--ppro-output-file=="};
	private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s*\"([^\"]+)\"", Pattern.MULTILINE);
	/** The first line of a macros data file (007_core MacrosProcessor.IPProDataFileConsts.HEADER). */
	private static final String PPRO_HEADER = "PProDataFile version 3.3";

	private FrontEnd() {
	}

	/**
	 * Compiles the source file and writes its IL data file.
	 *
	 * @return 0 on success; 1 on a compile error; 2 on wrong options or an input/output error.
	 *         Messages go to the standard error.
	 */
	public static int run(File source, List<String> options) {
		File output = null;
		File iproOutput = null;
		File pproOutput = null;
		boolean runIpro = false;
		List<String> ignoreRules = new ArrayList<>();
		List<Object[]> extraInfo = new ArrayList<>();
		for (String option : options) {
			String value;
			if ((value = value(option, OUTPUT_FILE)) != null) {
				output = new File(value);
			} else if ((value = value(option, IGNORE)) != null) {
				ignoreRules.add(value);
			} else if ((value = value(option, RUN_IPRO)) != null) {
				runIpro = Boolean.parseBoolean(value);
			} else if ((value = value(option, IPRO_OUTPUT_FILE)) != null) {
				iproOutput = new File(value);
			} else if ((value = value(option, PPRO_OUTPUT_FILE)) != null) {
				pproOutput = new File(value);
			} else if ((value = value(option, EXTRA_INFO)) != null) {
				Matcher matcher = EXTRA_INFO_VALUE.matcher(value);
				if (!matcher.matches()) {
					System.err.println("Invalid IL data extra info: " + value); //$NON-NLS-1$
					return 2;
				}
				extraInfo.add(new Object[] {Integer.valueOf(matcher.group(1)), matcher.group(2)});
			}
		}
		if (output == null) {
			System.err.println("No IL data output file given"); //$NON-NLS-1$
			return 2;
		}
		String sourcePath = source.getAbsolutePath();
		try {
			String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1);
			ILWriter writer = new ILWriter();
			int fileId = writer.addFile(sourcePath);
			for (Object[] entry : extraInfo) {
				writer.addExtraInfo((Integer)entry[0], (String)entry[1]);
			}
			ILWriter.Rec header = new CParser(writer, text, source.getPath(), fileId)
				.parse(!isIgnored(sourcePath, ignoreRules));
			byte[] bytes = writer.toBytes(header, ILWriter.FLAG_ROUTINE_DISPLAY_NAMES | ILWriter.FLAG_CHAR_IS_SIGNED);
			write(output, bytes);
			if (runIpro && iproOutput != null) {
				StringBuilder includes = new StringBuilder();
				Matcher matcher = INCLUDE.matcher(text);
				while (matcher.find()) {
					File include = new File(matcher.group(1));
					if (!include.isAbsolute()) {
						include = new File(source.getAbsoluteFile().getParentFile(), matcher.group(1));
					}
					if (include.isFile()) {
						includes.append(include.getAbsolutePath()).append(System.lineSeparator());
					}
				}
				write(iproOutput, includes.toString().getBytes(Charset.defaultCharset()));
			}
			if (pproOutput != null) {
				write(pproOutput, (PPRO_HEADER + System.lineSeparator()).getBytes(Charset.defaultCharset()));
			}
			return 0;
		} catch (CParser.CompileError e) {
			System.err.println(e.getMessage());
			return 1;
		} catch (IOException e) {
			System.err.println(e);
			return 2;
		}
	}

	/**
	 * Arguments: the options, then the path of the source file as the last argument.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: FrontEnd OPTION... SOURCE_FILE"); //$NON-NLS-1$
			System.exit(2);
		}
		System.exit(run(new File(args[args.length - 1]), Arrays.asList(args).subList(0, args.length - 1)));
	}

	private static void write(File file, byte[] bytes) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		Files.write(file.toPath(), bytes);
	}

	private static String value(String option, String[] forms) {
		for (String form : forms) {
			if (option.startsWith(form)) {
				return option.substring(form.length()).trim();
			}
		}
		return null;
	}

	private static boolean isIgnored(String path, List<String> rules) {
		boolean ignored = false;
		for (String rule : rules) {
			if (rule.length() < 2 || (rule.charAt(0) != '+' && rule.charAt(0) != '-')) {
				continue;
			}
			String pattern = rule.substring(1);
			if (!pattern.contains("*")) { //$NON-NLS-1$
				pattern = new File(pattern).getAbsolutePath();
			}
			StringBuilder regex = new StringBuilder();
			for (String part : pattern.split("\\*", -1)) { //$NON-NLS-1$
				regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (path.matches(regex.toString())) {
				ignored = rule.charAt(0) == '+';
			}
		}
		return ignored;
	}
}
