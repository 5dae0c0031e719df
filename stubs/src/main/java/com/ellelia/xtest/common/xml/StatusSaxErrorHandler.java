/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler that lets parsing go on after warnings and errors and stops it at fatal
 * errors, which are thrown on. Subclasses decide how the problems are reported.
 */
public class StatusSaxErrorHandler implements ErrorHandler {

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        // parsing goes on
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        // parsing goes on
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }
}
