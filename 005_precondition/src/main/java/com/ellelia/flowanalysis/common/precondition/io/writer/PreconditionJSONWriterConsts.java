/*
 * Holds a four-space indent string for the precondition JSON writer.
 */
package com.ellelia.flowanalysis.common.precondition.io.writer;

public class PreconditionJSONWriterConsts {

	public static final String _INDENT = "    ";

}
