package com.ellelia.flowanalysis.common.precondition.io.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * A json print-able object. Implementations of this interface should
 * print specific object in the JSON format.
 * 
 *
 */
public interface IJSONWritable {

	/**
	 * Should write the content of this object in the JSON format.
	 * This is a shortcut for {@code write(sIndent, writer, 0)}.
	 * 
	 * @param sIndent an indent before
	 * new line
	 * @param writer a destination for json output
	 * @throws IOException in case of I/O error
	 */
	default void write(String sIndent, Writer writer) throws IOException{
		// Passing 0 as the element ID means callers of the two-argument form cannot tell a
		// standalone object from the first element of a list.
		write(sIndent, writer, 0);
	}

/**		
	 * The same as for {@link write(String,Writer)} but this
	 * method should be used if this object is inside list of object.
	 * It accepts ID of the object in the list.
	 * @param sIndent an indent
	 * @param writer a destination for json output
	 * @param nArrayElementId an ID of the element in case the object is in the list
	 * @throws IOException in case of I/O error
	 */
	void write(String sIndent, Writer writer, int nArrayElementId) throws IOException;


	/**
	 * Prints start of json object.
	 * 
	 * @param sIndent an indent
	 * @param writer a destination for json output
	 * @throws IOException in case of I/O error
	 */
	default void writeStartObj(String sIndent, Writer writer) throws IOException{
		// The opening brace takes the indent and is followed by a newline, so the first field must
		// supply its own indent.
		writer.write(sIndent + "{" + "\n");
	}
	
	/**
	 * Prints end of json object.
	 * 
	 * @param sIndent an indent
	 * @param writer a destination for json output
	 * @throws IOException in case of I/O error
	 */
	default void writeEndObj(String sIndent, Writer writer) throws IOException{
		// No trailing newline is written after the brace, which leaves the caller free to add a
		// comma before the next array element.
		writer.write("\n" + sIndent + "}");
	}
}
