/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM and SAX helpers on the JDK's XML support.
 * <p>
 * The lookups by name come in two forms: {@link #findNodeByName(Node, String)} searches the whole
 * subtree and requires the element, the "2" forms look at the direct children only and give null
 * or an empty list when there is no such child. Attribute getters without a default require the
 * attribute and throw {@link XMLException} when it is missing.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * @return a new empty document
     */
    public static Document getCleanXmlDocument() throws XMLException {
        return newDocumentBuilder().newDocument();
    }

    /**
     * Parses the stream (which is not closed).
     */
    public static Document getXmlDocument(InputStream inputStream) throws XMLException {
        try {
            return newDocumentBuilder().parse(inputStream);
        } catch (SAXException | IOException e) {
            throw new XMLException("Cannot read XML document: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the document as indented UTF-8 XML text (the stream is not closed).
     */
    public static void writeXmlDocument(Document document, OutputStream outputStream) throws XMLException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(outputStream));
        } catch (TransformerException e) {
            throw new XMLException("Cannot write XML document: " + e.getMessage(), e);
        }
    }

    /**
     * @return a new SAX parser factory (factories are not thread-safe, so each call gets its own)
     */
    public static SAXParserFactory getSaxParserFactory() {
        return SAXParserFactory.newInstance();
    }

    /**
     * @return the text with every character that XML 1.0 does not allow replaced by '?', or null
     *         for null
     */
    public static String replaceIllegalCharsWithQuestionMarks(String sText) {
        if (sText == null) {
            return null;
        }
        StringBuilder sb = null;
        for (int i = 0, len = sText.length(); i < len; i++) {
            char c = sText.charAt(i);
            boolean bLegal;
            int iWidth = 1;
            if (Character.isHighSurrogate(c) && i + 1 < len && Character.isLowSurrogate(sText.charAt(i + 1))) {
                bLegal = true; // supplementary characters are all allowed
                iWidth = 2;
            } else {
                bLegal = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
            }
            if (!bLegal && sb == null) {
                sb = new StringBuilder(sText.length());
                sb.append(sText, 0, i);
            }
            if (sb != null) {
                if (bLegal) {
                    sb.append(sText, i, i + iWidth);
                } else {
                    sb.append('?');
                }
            }
            i += iWidth - 1;
        }
        return sb == null ? sText : sb.toString();
    }

    /**
     * @return the first element of the name found in the subtree below the node, in document order
     * @throws XMLException when there is none
     */
    public static Element findNodeByName(Node node, String sName) throws XMLException {
        Element result = findDescendant(node, sName);
        if (result == null) {
            throw new XMLException("Element <" + sName + "> not found in " + describe(node));
        }
        return result;
    }

    /**
     * @return the first child element of the name, or null when there is none
     * @throws XMLException when there is no node to search
     */
    public static Element findNodeByName2(Node node, String sName) throws XMLException {
        if (node == null) {
            throw new XMLException("No node to look for element <" + sName + "> in");
        }
        for (Element child = getFirstElementChild(node); child != null; child = getNextElementSibling(child)) {
            if (sName.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the child elements of the name, in document order
     * @throws XMLException when there is no node to search
     */
    public static List<Node> findListNodesByName2(Node node, String sName) throws XMLException {
        if (node == null) {
            throw new XMLException("No node to look for elements <" + sName + "> in");
        }
        List<Node> result = new ArrayList<Node>();
        for (Element child = getFirstElementChild(node); child != null; child = getNextElementSibling(child)) {
            if (sName.equals(child.getNodeName())) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * @return the first child of the node that is an element, or null
     */
    public static Element getFirstElementChild(Node node) {
        return nextElement(node.getFirstChild());
    }

    /**
     * @return the next sibling of the node that is an element, or null
     */
    public static Element getNextElementSibling(Node node) {
        return nextElement(node.getNextSibling());
    }

    /**
     * @throws XMLException when the node does not have the name
     */
    public static void checkNodeType(Node node, String sName) throws XMLException {
        if (!sName.equals(node.getNodeName())) {
            throw new XMLException("Expected element <" + sName + "> but found " + describe(node));
        }
    }

    public static boolean hasAttribute(Node node, String sName) {
        return node instanceof Element && ((Element) node).hasAttribute(sName);
    }

    /**
     * @throws XMLException when the node has no such attribute
     */
    public static String getAttribute(Node node, String sName) throws XMLException {
        if (!hasAttribute(node, sName)) {
            throw new XMLException("Attribute \"" + sName + "\" missing in " + describe(node));
        }
        return ((Element) node).getAttribute(sName);
    }

    /**
     * @return the attribute's value, or sDefault when the node has no such attribute
     */
    public static String getStringAttribute(Node node, String sName, String sDefault) {
        return hasAttribute(node, sName) ? ((Element) node).getAttribute(sName) : sDefault;
    }

    /**
     * @throws XMLException when the attribute is missing or is not a decimal integer
     */
    public static int getIntAttribute(Node node, String sName) throws XMLException {
        String sValue = getAttribute(node, sName);
        try {
            return Integer.parseInt(sValue.trim());
        } catch (NumberFormatException e) {
            throw new XMLException("Attribute \"" + sName + "\" of " + describe(node) + " is not an integer: " + sValue, e);
        }
    }

    /**
     * @return true when the attribute's value is "true" in any case
     * @throws XMLException when the attribute is missing
     */
    public static boolean getBoolAttribute(Node node, String sName) throws XMLException {
        return Boolean.parseBoolean(getAttribute(node, sName).trim());
    }

    /**
     * @return true when the attribute's value is "true" in any case, bDefault when it is missing
     */
    public static boolean getBoolAttribute(Node node, String sName, boolean bDefault) {
        return hasAttribute(node, sName) ? Boolean.parseBoolean(((Element) node).getAttribute(sName).trim()) : bDefault;
    }

    private static DocumentBuilder newDocumentBuilder() throws XMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new XMLException("Cannot create XML document builder: " + e.getMessage(), e);
        }
    }

    private static Element findDescendant(Node node, String sName) {
        for (Element child = getFirstElementChild(node); child != null; child = getNextElementSibling(child)) {
            if (sName.equals(child.getNodeName())) {
                return child;
            }
            Element result = findDescendant(child, sName);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static Element nextElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String describe(Node node) {
        return node.getNodeType() == Node.ELEMENT_NODE ? "<" + node.getNodeName() + '>' : node.getNodeName();
    }
}
