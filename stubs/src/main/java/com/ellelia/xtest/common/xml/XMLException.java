/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.xml;

/**
 * An XML document cannot be read, built or written, or does not have the expected content.
 */
public class XMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLException(String sMessage) {
        super(sMessage);
    }

    public XMLException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
