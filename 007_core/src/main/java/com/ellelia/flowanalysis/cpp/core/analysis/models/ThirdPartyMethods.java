/*
 * Builds and caches two lists of method descriptors: one decoded from a global preference value
 * and one parsed from an XML resource kept beside this class. Each Item renders itself on demand
 * into a space-separated key=value string, and items sort by that string, so
 * getItemsStringRepresentation gives the same text for the same set of items in any input order.
 * The XML handler keeps the last opened full scope, namespace and class and stamps them onto every
 * Method element it meets, clearing each one when its element closes. Both getters are
 * synchronized and fill their cache only on the first call, so later preference changes are not
 * picked up.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.models;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.cpp.util.xml.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThirdPartyMethods {

	/**
	 * Every field except the cached representation is final; any of them may be null and is then
	 * left out of the rendered string.
	 */
	public static class Item implements Comparable<Item> {
		private final String _sFullScope;
		private final String _sNamespace;
		private final String _sClass;
		private final String _sMethod;
		private final String _sParams;
		private final String _sInSubClasses;
		/**
		 * Computed on the first request from the final fields and reused afterwards, so it never
		 * goes stale.
		 */
		private String _sEngineRepresentation = null;
		
		private Item(String sFullScope, String sNamespace, String sClass, String sMethod, String sParams, String sInSubClasses) {
			_sFullScope = sFullScope;
			_sNamespace = sNamespace;
			_sClass = sClass;
			_sMethod = sMethod;
			_sParams = sParams;
			_sInSubClasses = sInSubClasses;
		}
		
		public String getEngineRepresentation() {
			if (_sEngineRepresentation == null) {
				_sEngineRepresentation = createEngineRepresentation();
			}
			return _sEngineRepresentation;
		}

		@Override
		public int compareTo(Item o) {
			// Any item ranks above null.
			if (o == null) {
				return 1;
			}
			// Ordering depends only on the rendered text, so two items with the same fields
			// compare as 0.
			return getEngineRepresentation().compareTo(o.getEngineRepresentation());
		}

		/**
		 * Keys appear in a fixed order: full scope, namespace, class, method, inSubclasses,
		 * params; for example full scope "std::vector", method "push_back", params "1" and
		 * inSubClasses "false" give "full.scope.name=std::vector method.name=push_back
		 * method.inSubclasses=false method.params.count=1 " with a trailing space.
		 */
		private String createEngineRepresentation() {
			StringBuilder sbResult = new StringBuilder();
			if (_sFullScope != null) {
				sbResult.append("full.scope.name=").append(_sFullScope).append(" ");  //$NON-NLS-1$//$NON-NLS-2$
			}
			if (_sNamespace != null) {
				sbResult.append("namespace.name=").append(_sNamespace).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (_sClass != null) {
				sbResult.append("class.name=").append(_sClass).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (_sMethod != null) {
				sbResult.append("method.name=").append(_sMethod).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (_sInSubClasses != null) {
				sbResult.append("method.inSubclasses=").append(_sInSubClasses).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (_sParams != null) {
				sbResult.append("method.params.count=").append(_sParams).append(" ");	//$NON-NLS-1$ //$NON-NLS-2$
			}
			
			return sbResult.toString();
		}
	}
		
	public static synchronized List<Item> getItemsToAnalyze() {
		if (_ITEMS_TO_ANALYZE == null) {
			_ITEMS_TO_ANALYZE = readItemsFromTC("com.ellelia.xtest.checker.flowanalysis.generateCfgsForMethods"); //$NON-NLS-1$
		}
		return _ITEMS_TO_ANALYZE;
	}

	/**
	 * Each item is followed by ";", including the last one, so two items give "A;B;" and an empty
	 * list gives an empty string.
	 */
	public static String getItemsStringRepresentation(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		items.stream().sorted().forEach(i -> sb.append(i.getEngineRepresentation()).append(";")); //$NON-NLS-1$
		return sb.toString();
	}
	
	public static synchronized List<Item> getItemsToInclude() {
		if (_ITEMS_TO_INCLUDE == null) {
			// A relative resource name is resolved against the package of ThirdPartyMethods.
			_ITEMS_TO_INCLUDE = readItems("3rd_party_to_include.xml"); //$NON-NLS-1$
		}
		return _ITEMS_TO_INCLUDE;
	}
	
	private static List<Item> readItems(String sFile) {
		List<Item> items = new ArrayList<>();
		// If the resource is missing, the stream is null and parse throws; the catch logs a
		// warning and returns whatever was parsed, possibly nothing, and that result is cached.
		try (InputStream stream = ThirdPartyMethods.class.getResourceAsStream(sFile)) {
			SAXParser parser = XMLUtil.getSaxParserFactory().newSAXParser();
			parser.parse(stream, new ThirdPartyHandler(items));

		} catch (Exception e) {
			Logger.INSTANCE.warn("Could not read items from file " + sFile);
		}
		return items;
	}
	
	private static List<Item> readItemsFromTC(String sParamName) {
		String sValue = FAGlobalProperties.INSTANCE.getGenerateCfgsForMethods();
		List<IElementInfo> infos = UTableViewer.decodePrefStoreDescriptor(sParamName, sValue, true);
		List<Item> items = new ArrayList<>();
		for (IElementInfo info : infos) {
			if (!(info instanceof ElementInfo)) {
				Logger.INSTANCE.error("Unknown instance of element info"); //$NON-NLS-1$
			}
			ElementInfo einfo = (ElementInfo) info;
			String sFullScope = einfo.getTypeName().getRawValue();
			String sMethodName = einfo.getMethodName().getRawValue();
			int numberOfParams = einfo.getParametersCount();
			boolean bInSubClasses = einfo.shouldCheckDefinitionsInSubclasses();
			// Items from preferences carry only full scope, method, parameter count and subclass
			// flag; namespace and class stay null and are left out of the representation, and a
			// count of 2 is stored as the text "2".
			items.add(new Item(sFullScope, null, null, sMethodName, String.valueOf(numberOfParams), String.valueOf(bInSubClasses)));
		}

		return items;
	}
	
	/**
	 * Both caches are read and written only inside the synchronized getters, so they share the
	 * class lock.
	 */
	private static List<Item> _ITEMS_TO_ANALYZE = null;
	private static List<Item> _ITEMS_TO_INCLUDE = null;
	
	private static class ThirdPartyHandler extends DefaultHandler {
		private final List<Item> _items;
		
		private String _sFullScope = null;
		private String _sNamespace = null;
		private String _sClass = null;
		private static final String _TAG_FULL_SCOPE = "FullScope"; //$NON-NLS-1$
		private static final String _TAG_NAMESPACE = "Namespace"; //$NON-NLS-1$
		private static final String _TAG_CLASS = "Class"; //$NON-NLS-1$
		private static final String _TAG_METHOD = "Method"; //$NON-NLS-1$
		
		private static final String _ATTR_NAME = "name"; //$NON-NLS-1$
		/**
		 * The XML must use this exact attribute spelling for the value to reach the inSubclasses
		 * field.
		 */
		private static final String _ATTR_IN_SUBCLASSES = "isSubclasses"; //$NON-NLS-1$
		private static final String _ATTR_PARAM_COUNT = "paramCount"; //$NON-NLS-1$
		
		public ThirdPartyHandler(List<Item> items) {
			_items = items;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			
			// Elements are matched by qualified name, so a prefixed name such as "x:Class" matches
			// none of the tags.
			if (_TAG_CLASS.equals(qName)) {
				_sClass = attributes.getValue(_ATTR_NAME);				
			} else if (_TAG_NAMESPACE.equals(qName)) {
				_sNamespace = attributes.getValue(_ATTR_NAME);				
			} else if (_TAG_FULL_SCOPE.equals(qName)) {
				_sFullScope = attributes.getValue(_ATTR_NAME);				
			} else if (_TAG_METHOD.equals(qName)) {
				// An attribute that is absent yields null from getValue, so that key is simply
				// dropped from the item's representation.
				_items.add(new Item(_sFullScope, _sNamespace, _sClass, attributes.getValue(_ATTR_NAME), attributes.getValue(_ATTR_PARAM_COUNT), attributes.getValue(_ATTR_IN_SUBCLASSES)));
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing a scope element resets its value, so Method elements after it do not inherit
			// a scope that has ended.
			if (_TAG_CLASS.equals(qName)) {
				_sClass = null;
			} else if (_TAG_NAMESPACE.equals(qName)) {
				_sNamespace = null;
			} else if (_TAG_FULL_SCOPE.equals(qName)) {
				_sFullScope = null;
			}
		}
	}
	
}
