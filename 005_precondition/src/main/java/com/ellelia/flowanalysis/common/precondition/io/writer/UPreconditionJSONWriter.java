package com.ellelia.flowanalysis.common.precondition.io.writer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers that build the JSON text of the precondition output. Fields are returned as
 * {@code "name": value} without indent or trailing comma, so the caller puts the indent before
 * and the separator after. Strings are quoted and escaped by org.json, the same library that
 * reads the JSON back.
 */
public class UPreconditionJSONWriter {

	private UPreconditionJSONWriter() {
	}

	/**
	 * @param sIndent the indent of the current level
	 * @return the indent of the next (nested) level
	 */
	public static String getNextIndent(String sIndent) {
		// Each level appends one _INDENT, so the indent at nesting depth n ends in n copies of it.
		return sIndent + PreconditionJSONWriterConsts._INDENT;
	}

	/**
	 * @return the JSON string literal of the text, or {@code null} for a null text
	 */
	public static String quote(String sText) {
		// A null text becomes the JSON literal null without quotes, so createStringField writes
		// "name": null.
		if (sText == null) {
			return "null";
		}
		// Quotes, backslashes and control characters are escaped by org.json.
		return org.json.JSONObject.quote(sText);
	}

	public static String createStringField(String sName, String sValue) {
		return quote(sName) + ": " + quote(sValue);
	}

	public static String createIntField(String sName, int nValue) {
		return quote(sName) + ": " + nValue;
	}

	public static String createBooleanField(String sName, boolean bValue) {
		return quote(sName) + ": " + bValue;
	}

	public static String createEmptyList(String sName) {
		return quote(sName) + ": []";
	}

	/**
	 * @return the field with all strings on one line, e.g. {@code "name": ["a", "b"]}
	 */
	public static String createStringArrayInLineField(String sName, Collection<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String sValue : values) {
			// Every quoted value is at least two characters long, so a non-empty builder means an
			// element was already written.
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(quote(sValue));
		}
		return quote(sName) + ": [" + sb + "]";
	}

	/**
	 * @return the field with all numbers on one line, e.g. {@code "name": [1, 2]}
	 */
	public static String createIntArrayInLineField(String sName, Collection<Integer> values) {
		StringBuilder sb = new StringBuilder();
		for (Integer value : values) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(value);
		}
		return quote(sName) + ": [" + sb + "]";
	}

	/**
	 * Each string goes on its own line at the next indent; the closing bracket goes on a line of
	 * its own at the given indent. An empty collection gives {@code "name": []}.
	 *
	 * @param sIndent the indent of the line the field starts on
	 */
	public static String createStringArrayInNewLineField(String sName, Collection<String> values, String sIndent) {
		// An empty collection keeps the one-line form instead of an empty bracket block.
		if (values.isEmpty()) {
			return createEmptyList(sName);
		}
		String sNextIndent = getNextIndent(sIndent);
		StringBuilder sb = new StringBuilder();
		sb.append(quote(sName)).append(": [\n");
		boolean bFirst = true;
		for (String sValue : values) {
			if (!bFirst) {
				sb.append(",\n");
			}
			bFirst = false;
			sb.append(sNextIndent).append(quote(sValue));
		}
		// With indent "  ", one more indent level per item and values a and b: "name": [ then "a",
		// and "b" each on a line at the next indent, then ] on its own line at "  ".
		sb.append("\n").append(sIndent).append("]");
		return sb.toString();
	}

	/**
	 * Writes the field, indent included, with each element written by itself at the next indent
	 * and given its position in the array. Nothing follows the closing bracket, so the caller
	 * writes the separator. An empty list gives {@code "name": []}.
	 *
	 * @param sIndent the indent of the field
	 * @param bSkipRepeated when true, an element whose JSON text equals that of an element already
	 * written is left out
	 */
	public static void writeArrayInNewLineField(String sName, List<? extends IJSONWritable> elements, String sIndent,
			Writer writer, boolean bSkipRepeated) throws IOException {
		if (elements.isEmpty()) {
			writer.write(sIndent + createEmptyList(sName));
			return;
		}
		String sNextIndent = getNextIndent(sIndent);
		writer.write(sIndent + quote(sName) + ": [\n");
		Set<String> written = new HashSet<String>();
		// Counts only elements actually written, so a skipped repeat leaves no gap in the
		// positions and the comma test stays correct.
		int nElementId = 0;
		for (IJSONWritable element : elements) {
			if (bSkipRepeated) {
				// The element is rendered first so that its text can be compared with the ones
				// already written.
				StringWriter elementWriter = new StringWriter();
				element.write(sNextIndent, elementWriter, nElementId);
				String sElement = elementWriter.toString();
				// HashSet.add returns false when the text was already present.
				if (!written.add(sElement)) {
					continue;
				}
				if (nElementId > 0) {
					writer.write(",\n");
				}
				writer.write(sElement);
			} else {
				if (nElementId > 0) {
					writer.write(",\n");
				}
				element.write(sNextIndent, writer, nElementId);
			}
			nElementId++;
		}
		// The closing bracket goes at the field's indent; the caller adds any separator.
		writer.write("\n" + sIndent + "]");
	}
}
