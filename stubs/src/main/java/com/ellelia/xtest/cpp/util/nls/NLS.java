/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.nls;

import java.text.MessageFormat;

/**
 * Filling values into message texts.
 */
public final class NLS {

	private NLS() {
	}

	/**
	 * Replaces each {i} in the message by String.valueOf of the i-th value. Nothing else in the
	 * message is interpreted; placeholders without a value stay as they are.
	 *
	 * @return the message with the values filled in; "" for a null message
	 */
	public static String bind(String sMessage, Object... aValues) {
		if (sMessage == null) {
			return ""; //$NON-NLS-1$
		}
		if (aValues == null) {
			return sMessage;
		}
		String sResult = sMessage;
		for (int i = 0; i < aValues.length; i++) {
			sResult = sResult.replace("{" + i + "}", String.valueOf(aValues[i])); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sResult;
	}

	/**
	 * Formats the message pattern with {@link MessageFormat} (numbers are formatted for the
	 * default locale).
	 *
	 * @return the formatted message; the pattern itself if it is not a valid pattern, "" for a null
	 *         pattern
	 */
	public static String getFormatted(String sPattern, Object... aValues) {
		if (sPattern == null) {
			return ""; //$NON-NLS-1$
		}
		try {
			return MessageFormat.format(sPattern, aValues);
		} catch (IllegalArgumentException e) {
			return sPattern;
		}
	}
}
