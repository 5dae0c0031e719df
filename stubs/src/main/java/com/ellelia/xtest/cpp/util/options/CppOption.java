/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.options;

/**
 * An option of the compiler front-end driver, given in two forms: as a command-line argument and
 * as a configuration entry. In both forms {0}, {1}, ... stand for the values.
 */
public class CppOption {

	private final String _sCommandLineFormat;
	private final String _sPsrcFormat;

	/**
	 * @param sCommandLineFormat command-line form, e.g. "--output-file={0}"
	 * @param sPsrcFormat configuration-entry form, e.g. "tool.outputFile {0}"
	 */
	public CppOption(String sCommandLineFormat, String sPsrcFormat) {
		_sCommandLineFormat = sCommandLineFormat;
		_sPsrcFormat = sPsrcFormat;
	}

	/**
	 * @return the command-line form with the values filled in
	 */
	public String getCommandLineFormat(Object... aValues) {
		return fill(_sCommandLineFormat, aValues);
	}

	/**
	 * @return the configuration-entry form with the values filled in
	 */
	public String getPsrcFormat(Object... aValues) {
		return fill(_sPsrcFormat, aValues);
	}

	/**
	 * Replaces each {i} by String.valueOf(aValues[i]); placeholders without a value stay as they
	 * are.
	 */
	private static String fill(String sFormat, Object[] aValues) {
		String sResult = sFormat;
		for (int i = 0; i < aValues.length; i++) {
			sResult = sResult.replace("{" + i + "}", String.valueOf(aValues[i])); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sResult;
	}
}
