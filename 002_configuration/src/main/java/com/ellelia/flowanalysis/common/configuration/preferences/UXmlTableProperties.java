/*
 * Turns an XML table held in a property value into a list of strings. decodeXmlTableOfStrings
 * feeds the XML to a SAX parser with an XmlTableReader, which appends to the caller's list as it
 * goes. The reader counts column elements inside each row element, keeps the value attribute of
 * the active column and of the value column, and decides at the row's end tag. The list is
 * returned whether or not parsing succeeds.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Contains utilities for managing XML-encoded values of property that defines a configuration
 * as a table encoded in XML file.
 */
public class UXmlTableProperties {

    /**
     * Collects the values of the value column from all rows whose active column is true.
     * Column indexes are 1-based.
     */
    static final public List<String> decodeXmlTableOfStrings(
            String sXml, 
            int activeColumn, 
            int valueColumn) {

        // The handler fills this list directly, so rows that were read before a parse error stay
        // in the returned list.
        List<String> result = new ArrayList<String>();
        // Input that UString.isNonEmptyTrimmed rejects skips parsing and yields an empty list.
        if (UString.isNonEmptyTrimmed(sXml)) {
            StringReader input = new StringReader(sXml);
            XmlTableReader reader = new XmlTableReader(result, activeColumn, valueColumn);

            try {
                SAXParser newSAXParser = XMLUtil.getSaxParserFactory().newSAXParser();
                newSAXParser.parse(new InputSource(input), reader);
            } catch (Exception e) {
                // Parse and configuration errors are logged rather than thrown, so a malformed
                // property never stops the caller.
                Logger.INSTANCE.warn("Cannot read table of strings from the xml property: " + sXml, e);
            } 
        }

        return result;
    }


    //--------------------------------------------------------------------------------------------
    private static class XmlTableReader extends DefaultHandler {

        private final int _activeColumn;
        private final int _valueColumn;
        private final List<String> _result;

        /**
         * Per-row state that is reset at each row start tag. The counter is 1-based because it is
         * incremented before it is compared.
         */
        private int _currentColumnCounter = 0;
        private String _sCurrentRowValue = null;
        private boolean _bCurrentRowActive = false;


        private static final String _TAG_ROW = "row"; //$NON-NLS-1$
        private static final String _TAG_COLUMN = "column"; //$NON-NLS-1$
        private static final String _ATTR_VALUE = "value"; //$NON-NLS-1$


        public XmlTableReader(List<String> result, int activeColumn, int valueColumn) {
            _result = result;
            _activeColumn = activeColumn;
            _valueColumn = valueColumn;
        }


        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // BEGIN SUPPRESS CATCH EXCEPTION
            if (_TAG_ROW.equals(qName)) {
                _currentColumnCounter = 0;
                _bCurrentRowActive = false;
                _sCurrentRowValue = null;
            }
            else if (_TAG_COLUMN.equals(qName)) {
                _currentColumnCounter++;
                if (_currentColumnCounter == _activeColumn) {
                    // Boolean.valueOf is true only for "true" in any letter case, so a missing
                    // attribute or any other text marks the row as inactive.
                    _bCurrentRowActive = Boolean.valueOf(attributes.getValue(_ATTR_VALUE));
                }
                else if (_currentColumnCounter == _valueColumn) {
                    _sCurrentRowValue = attributes.getValue(_ATTR_VALUE);
                }
            }
            // END SUPPRESS CATCH EXCEPTION
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (_TAG_ROW.equals(qName)) {
                // For example, with activeColumn 1 and valueColumn 2, the row <row><column
                // value="true"/><column value="a"/></row> adds "a". A row whose value column lacks
                // the attribute adds nothing.
                if (_bCurrentRowActive && _sCurrentRowValue != null) {
                    _result.add(_sCurrentRowValue);
                }
            }
        }

    } // end of class XmlTableReader

}
