/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.xml;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A {@link StatusSaxErrorHandler} that also logs the problems it is told of.
 */
public class LoggingSaxErrorHandler extends StatusSaxErrorHandler {

    private static final Logger _LOGGER = Logger.getLogger(LoggingSaxErrorHandler.class.getName());

    private final boolean _bLogWarnings;

    /**
     * @param bLogWarnings whether warnings are logged as well as errors
     */
    public LoggingSaxErrorHandler(boolean bLogWarnings) {
        _bLogWarnings = bLogWarnings;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        if (_bLogWarnings) {
            _LOGGER.log(Level.WARNING, describe(exception));
        }
        super.warning(exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        _LOGGER.log(Level.SEVERE, describe(exception));
        super.error(exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        _LOGGER.log(Level.SEVERE, describe(exception));
        super.fatalError(exception);
    }

    private static String describe(SAXParseException exception) {
        return exception.getSystemId() + ':' + exception.getLineNumber() + ':' + exception.getColumnNumber() + ": "
            + exception.getMessage();
    }
}
