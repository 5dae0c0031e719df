/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.xml;

import javax.xml.parsers.SAXParserFactory;

/**
 * XML utilities.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * @return a new SAX parser factory of the platform (not namespace aware, not validating); a
	 *         new one on each call, as factories are not safe for use by several threads
	 */
	public static SAXParserFactory getSaxParserFactory() {
		return SAXParserFactory.newInstance();
	}
}
