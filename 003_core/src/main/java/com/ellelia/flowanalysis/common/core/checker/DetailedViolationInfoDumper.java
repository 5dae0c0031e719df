/*
 * Collects violation details in memory and writes them to one XML file on demand. A lazily created
 * singleton reads the target path once from the global properties, and when that path is blank
 * both adding and dumping do nothing. addViolation turns each violation into a
 * DetailedViolationInfo holding the rule id, message, numeric id and the text of each flow path
 * element, appending it under a lock on the shared list. dumpViolations sorts that list, builds a
 * DOM under a violations root and serializes it to the file. Failures are logged, not thrown.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DetailedViolationInfoDumper {

	/**
	 * Created on first use by getInstance and kept for the life of the class.
	 */
	private static DetailedViolationInfoDumper _INSTANCE = null;
	/**
	 * Shared by addViolation, which appends under this list's monitor, and createDocument, which
	 * sorts it in place; it is never cleared, so each dump holds every violation added so far.
	 */
	final private List<DetailedViolationInfo> _violations = new ArrayList<>();
	/**
	 * Null disables collection and dumping; fixed at construction, so a later change to the
	 * property has no effect on this instance.
	 */
	final private File _fileToSave;
	private static final String _DISALLOWED_DOCTYPE_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl"; //$NON-NLS-1$
	private static final String _EMPTY_STRING = ""; //$NON-NLS-1$

	private DetailedViolationInfoDumper() {
		// Whitespace-only values count as unset; otherwise the path is trimmed, so " out.xml "
		// becomes out.xml.
		String fileToSaveString = FAGlobalProperties.INSTANCE.getDetailedViolFile();
		if (!UString.isEmptyTrimmed(fileToSaveString)) {
			_fileToSave = new File(fileToSaveString.trim());
		} else {
			_fileToSave = null;
		}
	}

	/**
	 * Synchronized so two threads making the first call cannot create two instances.
	 */
	public static synchronized DetailedViolationInfoDumper getInstance() {
		if (_INSTANCE == null) {
			_INSTANCE = new DetailedViolationInfoDumper();
		}
		return _INSTANCE;
	}

	/**
	 * When building the record fails, the error is logged and only this violation is lost; later
	 * calls still add normally.
	 */
	public void addViolation(IViolation violation, FAViolation resultViolation) {
		if (_fileToSave != null) {
			synchronized (_violations) {
				try {
					_violations.add(createDetailedViolationInfo(violation, resultViolation));
				} catch (ParserConfigurationException | TransformerException | IOException | SAXException e) {
					Logger.INSTANCE.error(e);
				}
			}
		}
	}

	/**
	 * Each call rewrites the whole file from the full list, so calling it again after more
	 * additions gives a superset of the earlier output.
	 */
	public void dumpViolations() {
		if (_fileToSave != null) {
			try {
				dumpToFile(_fileToSave);
			} catch (ParserConfigurationException | TransformerException | IOException e) {
				Logger.INSTANCE.error(e);
			}
		}
	}
	
	/**
	 * Return the assembled Document. Can be used to save the document to file
	 */
	private Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// These attributes and the doctype feature are set on the factory before
		// newDocumentBuilder, because the builder takes its configuration from the factory when it
		// is created.
		docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, _EMPTY_STRING);
		docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, _EMPTY_STRING);
		docFactory.setFeature(_DISALLOWED_DOCTYPE_FEATURE, true);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root element
		org.w3c.dom.Document doc = docBuilder.newDocument();
		Element rootElementViolations = doc.createElement("violations"); //$NON-NLS-1$
		doc.appendChild(rootElementViolations);
		
		// Sorting in place changes the order of the shared list itself, and output order follows
		// the comparator rather than insertion order.
		Collections.sort(_violations, DetailedViolationInfo.COMPARATOR);

		for (DetailedViolationInfo xmlViol : _violations) {
			Element elementViolation = doc.createElement("violation"); //$NON-NLS-1$
			
			// Each violation becomes one element with ruleId, message and violationId attributes
			// and a nested elements list, one element child per path step in path order.
			Attr attrRuleId = doc.createAttribute("ruleId"); //$NON-NLS-1$
			attrRuleId.setValue(xmlViol.getRuleId());
			elementViolation.setAttributeNode(attrRuleId);
			
			Attr attrMessage = doc.createAttribute("message"); //$NON-NLS-1$
			attrMessage.setValue(xmlViol.getMessage());
			elementViolation.setAttributeNode(attrMessage);
			
			Attr attrViolationId = doc.createAttribute("violationId"); //$NON-NLS-1$
			attrViolationId.setValue(xmlViol.getViolationId());
			elementViolation.setAttributeNode(attrViolationId);
			
			Element elements = doc.createElement("elements"); //$NON-NLS-1$
			for (String pathElement : xmlViol.getElements()) {
				Element element = doc.createElement("element"); //$NON-NLS-1$
				element.appendChild(doc.createTextNode(pathElement));
				elements.appendChild(element);
			}
			elementViolation.appendChild(elements);
			rootElementViolations.appendChild(elementViolation);
		}
		return doc;
	}

	private DetailedViolationInfo createDetailedViolationInfo(IViolation violation, FAViolation resultViolation) 
			throws ParserConfigurationException, 
			TransformerException, IOException, SAXException {
		String ruleId = violation.getRuleEnforcer().getDescriptor().getRuleDescription().getRuleId();
		FlowPath flowPath = violation.getPath().getFlowPath();
		// The numeric id is stored as its decimal text, e.g. 42 becomes "42".
		String violationId = String.valueOf(resultViolation.getId()); 
		IFlowPathElementPointer flowPathElementPointer = flowPath.getFirstElementPointer();
	    List<String> elementsTmp = new ArrayList<>();
	    // Walks the pointer chain from the first element until getNext returns null; the toString
	    // text is captured now, so the record does not follow later changes to the path; a path
	    // with no first pointer gives an empty elements list.
	    while (flowPathElementPointer != null) {
	    	Object flowPathElement = flowPathElementPointer.getPathElement(); 
	    	String elementString = flowPathElement.toString();
	    	elementsTmp.add(elementString);
	    	flowPathElementPointer = flowPathElementPointer.getNext();
	    }
	    return new DetailedViolationInfo(ruleId, resultViolation.getMessage(), violationId, elementsTmp);
	}
	
	private void dumpToFile(File file) throws ParserConfigurationException, TransformerException, IOException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// The transformer is configured before newTransformer, as the transformer is created from
		// these factory settings.
		transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, _EMPTY_STRING);
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, _EMPTY_STRING);
		Transformer transformer = transformerFactory.newTransformer();

		// The document is built before the file is opened, so a failure while building leaves an
		// existing file untouched.
		DOMSource source = new DOMSource(createDocument());

		// FileOutputStream replaces any existing content; try-with-resources closes the stream
		// even when transform throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			StreamResult result = new StreamResult(out);
			transformer.transform(source, result);
		}
	}
}
