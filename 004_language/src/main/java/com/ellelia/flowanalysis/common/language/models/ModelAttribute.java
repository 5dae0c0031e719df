/*
 * A named attribute carrying string properties, read by interpreters through the property getters.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.util.HashMap;
import java.util.Map;

public class ModelAttribute {

private final String _sAttributeName;
private final Map<String,String> _properties;

public ModelAttribute(String sAttributeName) {
	_properties = new HashMap<String, String>();
	_sAttributeName = sAttributeName;
}

public final String getAttributeName() {
	return _sAttributeName;
}


@Override
public String toString() {
	return _sAttributeName;
}

public String getProperty(String sName) {
	return _properties.get(sName);
}

/**
 * Only the exact lowercase text "true" counts; "TRUE", "yes" or a missing property all give false.
 */
public boolean getBooleanProperty(String name) {
	final String value = this.getProperty(name);
	return (value != null && "true".equals(value));
}

public void setProperty(String sName,String sValue) {
	_properties.put(sName, sValue);
}

public boolean isEmpty() {
	return _properties.isEmpty();
}
/**
 * Shared zero-length array, usable wherever an empty attribute list is needed.
 */
public static final ModelAttribute EMPTY[]=new ModelAttribute[0];

}
