/*
 * Writes analysis results to an XML file as sorted text entries. The constructor opens the file
 * and writes the document start and the PREANALYSIS root element. Callers then open a section per
 * analyser with startDumpingAnalyser, write maps or collections inside it, close it with
 * endDumpingAnalyser, and call finishDumping once at the end. Each entry is rendered to a string
 * by the dump overloads and sorted, so the output order does not depend on how the source
 * container iterates. Every write failure is logged at debug level and swallowed, so callers never
 * see an exception.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.repository.CfeIdentifier;
import com.ellelia.flowanalysis.common.core.repository.ExceptionBlockIdentifier;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.containers.Pair;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

@SuppressWarnings("restriction")
public class PreanalysisDumper {

	/**
	 * stream writer
	 */
	private XMLStreamWriter _writer = null;

	/**
	 *  buffered writer
	 */
	BufferedWriter _bufferedWriter = null;

	// xml tag names
	private static final String SIZE_ATTRIBUTE = "size";
	private static final String NULL_REFERENCE = "NullReference";
	private static final String PREANALYSIS = "PREANALYSIS";
	private static final String ENTRY = "entry";

	/**
	 * Number of entries written between intermediate flushes. The counter must pass this value
	 * before a flush, so a flush happens after every 1001 entries: the counter reaches 1001, is
	 * greater than 1000, and is reset to 0.
	 */
	private static final int MAX_ENTRIES = 1000;

	/**
	 * The file at sFileLoc is created or truncated and written as UTF-8. If anything in this block
	 * throws, the exception is only logged, and _writer may remain unset for later calls.
	 */
	public PreanalysisDumper(String sFileLoc) {
		try {
            // Sets a JVM-wide system property so that the newInstance call below, and any later
            // lookup in the same JVM, uses the JDK's built-in StAX implementation.
            System.setProperty("javax.xml.stream.XMLOutputFactory", "com.sun.xml.internal.stream.XMLOutputFactoryImpl");
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			_bufferedWriter =
				new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(sFileLoc)), StandardCharsets.UTF_8));
			_writer = factory.createXMLStreamWriter(_bufferedWriter);
			_writer.writeStartDocument("utf-8", "1.0");
			_writer.writeStartElement(PREANALYSIS);
		} catch (Exception e) {
			Logger.INSTANCE.debug(e);
		}
	}

	/**
	 * Must be the last call. It closes the root element, ends the document and flushes. StAX close
	 * does not close the underlying stream, so the buffered writer is closed separately to release
	 * the file.
	 */
	public void finishDumping() {
		try {
			_writer.writeEndElement();
			_writer.writeEndDocument();
			_writer.flush();
			_writer.close();
			_bufferedWriter.close();
		} catch (Exception e) {
			Logger.INSTANCE.debug(e);
		}
	}

	/**
	 * Renders each entry as "key: value" and reuses one builder, clearing it with setLength(0)
	 * after each entry. The result is in natural String order, so keys "10" and "9" come out as
	 * "10: …" before "9: …".
	 */
	private static <T, U> List<String> getSortedList(Map<T, U> map) {
		List<String> sortedList = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		Iterator<Map.Entry<T, U>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<T, U> entry = iter.next();
			PreanalysisDumper.dump(builder, entry.getKey());
			builder.append(": ");
			PreanalysisDumper.dump(builder, entry.getValue());
			sortedList.add(builder.toString());
			builder.setLength(0);
		}
		Collections.sort(sortedList);
		return sortedList;
	}

	private static <T> List<String> getSortedList(Collection<T> collection) {
		List<String> sortedList = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		for (T entry : collection) {
			PreanalysisDumper.dump(builder, entry);
			sortedList.add(builder.toString());
			builder.setLength(0);
		}
		Collections.sort(sortedList);
		return sortedList;
	}

	private static <T> List<String> getSortedList(T[] array) {
		List<String> sortedList = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		for (T entry : array) {
			PreanalysisDumper.dump(builder, entry);
			sortedList.add(builder.toString());
			builder.setLength(0);
		}
		Collections.sort(sortedList);
		return sortedList;
	}

	/**
	 * The description is used directly as an XML element name. Each call must be matched by a
	 * later endDumpingAnalyser, or the element nesting written by finishDumping will close the
	 * wrong element.
	 */
	public void startDumpingAnalyser(String sAnalyzerDescription) {
		try {
			_writer.writeStartElement(sAnalyzerDescription);
		} catch (Exception e) {
			Logger.INSTANCE.debug(e);
		}
	}

	public void endDumpingAnalyser() {
		try {
			_writer.writeEndElement();
		} catch (Exception e) {
			Logger.INSTANCE.debug(e);
		}
	}

	/**
	 * The size attribute must be written immediately after the start element and before any child,
	 * because StAX only accepts attributes in that position. The size is taken from the map, not
	 * from the rendered list.
	 */
	public <T, U> void sortAndDumpMap(Map<T, U> map, String sMapName) {
		try {
			_writer.writeStartElement(sMapName);
			_writer.writeAttribute(SIZE_ATTRIBUTE, Integer.toString(map.size()));
			int counter = 0;
			List<String> sortedEntries = PreanalysisDumper.getSortedList(map);
			for (String s : sortedEntries) {
				_writer.writeStartElement(ENTRY);
				_writer.writeCharacters(s);
				_writer.writeEndElement();
				if (++counter > MAX_ENTRIES) {
					_writer.flush();
					counter = 0;
				}
			}
			_writer.writeEndElement();
			_writer.flush();
		} catch (Exception e) {
			Logger.INSTANCE.debug(e);
		}
	}

	/**
	 * Same layout as sortAndDumpMap: a named element with a size attribute and one sorted entry
	 * child per element. Duplicate rendered strings are all kept.
	 */
	public <T> void sortAndDumpCollection(Collection<T> collection, String sListName) {
		try {
			_writer.writeStartElement(sListName);
			_writer.writeAttribute(SIZE_ATTRIBUTE, Integer.toString(collection.size()));
			int counter = 0;
			List<String> sortedList = PreanalysisDumper.getSortedList(collection);
			for (String s : sortedList) {
				_writer.writeStartElement(ENTRY);
				_writer.writeCharacters(s);
				_writer.writeEndElement();
				if (++counter > MAX_ENTRIES) {
					_writer.flush();
					counter = 0;
				}
			}
			_writer.writeEndElement();
			_writer.flush();
		} catch (Exception e) {
			Logger.INSTANCE.debug(e);
		}
	}

	/**
	 * The order of the checks matters. Null is tested first and written as "null". Arrays are
	 * tested next and sorted element-wise. Identifier types are resolved through the incremental
	 * analysis manager's graphs repository and the resolved object is dumped recursively. Anything
	 * else falls back to toString.
	 */
	@SuppressWarnings("unchecked")
	private static <T> void dump(StringBuilder builder, T object) {
		if (object == null) {
			builder.append("null");
		} else if (object.getClass().isArray()) {
			PreanalysisDumper.dump(builder, (Object[])object);
		} else if (object instanceof NullReference) {
			builder.append(NULL_REFERENCE);
		} else if (object instanceof IExceptionBlock) {
			IExceptionBlock block = (IExceptionBlock)object;
			builder.append("Exception block - leader: ").append(block.getLeader());
		} else if (object instanceof ExceptionBlockIdentifier) {
			ExceptionBlockIdentifier identifier = (ExceptionBlockIdentifier)object;
			PreanalysisDumper.dump(builder, identifier.getExceptionBlock(IncrementalAnalysisManager.getInstance().getGraphsRepository()));
		} else if (object instanceof Pair<?, ?>) {
			PreanalysisDumper.dump(builder, (Pair<?, ?>)object);
		} else if (object instanceof CfeIdentifier<?>) {
			CfeIdentifier<?> identifier = (CfeIdentifier<?>)object;
			PreanalysisDumper.dump(builder, identifier.getCfe(IncrementalAnalysisManager.getInstance().getGraphsRepository()));
		} else
			builder.append(object.toString());
	}

	/**
	 * Sorts the rendered elements and joins them with ", " inside brackets. The counter suppresses
	 * the separator after the last element, so an array {"b", "a"} becomes "[a, b]".
	 */
	private static <T> void dump(StringBuilder builder, T[] aObjects) {
		builder.append("[");
		int counter = 0;
		List<String> values = PreanalysisDumper.getSortedList(aObjects);
		for (String s : values) {
			builder.append(s);
			if (counter < aObjects.length - 1)
				builder.append(", ");
			counter++;
		}
		builder.append("]");
	}

	/**
	 * Writes a pair as "(first, second)" and dumps each side recursively, so nested pairs, arrays
	 * and identifiers are expanded as well.
	 */
	private static <T, U> void dump(StringBuilder builder, Pair<T, U> object) {
		builder.append("(");
		PreanalysisDumper.dump(builder, object.getFirst());
		builder.append(", ");
		PreanalysisDumper.dump(builder, object.getSecond());
		builder.append(")");
	}

}
