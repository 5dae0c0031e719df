package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UObject;

import java.io.Serializable;

/**
 * Represents type of GoLeS properties.
 * <p>
 * Property ID can not be modified.
 * </p>
 * An instance of this class represents e.g.:
 * <ul>
 * <li><i>paramnum</i> in the example <code>name=exact:"value",<b>paramnum=0</b>.</code></li>
 * <li><i>External</i> in the example <code>name=exact:"value",paramnum=0,rv=uses,<b>constraint=[External]</b></code></li>
 * </ul>
 * 
 *
 * @see HeapInfo
 */
public final class PropertyInfo implements IDeepCloneable, Serializable {
  private static final long serialVersionUID = 1L;

  public PropertyInfo(String sId, String sValue) {
    _sId = sId;
    setValue(sValue);
  }

  public void setValue(String sValue) {
    // An empty or null value for the "type" property is normalized to null, so "" and null compare
    // equal for it.
    if ("type".equals(_sId) && (sValue == null || sValue.length() == 0)) {
      _sValue = null;
    } else {
      _sValue = sValue;
    }
  }

  public String getRawValue() {
    return _sValue;
  }

  /**
   * Returns the value of this property. If the property contains a wild expression, 
   * the value starts with the "wild:" prefix.
   * 
   * @return The property value.
   */
  public String getValue() {
    // For example, the id "name" with value "get*" yields "wild:get*", while getRawValue still
    // returns "get*".
    if (canContainWildCard(_sId) && UModelMatching.containsWildExp(_sValue)) {
      return "wild:" + _sValue;
    }
    return _sValue;
  }
 
  public boolean booleanValue() {
    // True only for "true" in any case; null or other text gives false.
    return Boolean.valueOf(_sValue);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    }
    PropertyInfo property = (PropertyInfo)obj;
    return UObject.equals(_sId, property._sId)
        && UObject.equals(_sValue, property._sValue);
  }

  @Override
  public int hashCode() {
    if (_sId == null) {
      return 17;
    }
    // The hash uses only the id, which is consistent with equals since equal objects have equal
    // ids.
    return _sId.hashCode();
  }

  //
  // IDeepCloneable interface
  //
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // Calls Object.clone, but this class does not implement Cloneable, so it throws
    // CloneNotSupportedException.
    return (IDeepCloneable)clone();
  }

  private static boolean canContainWildCard(String s) {
    return "type".equals(s) || "name".equals(s) || "first".equals(s)
        || "second".equals(s);
  }

  //
  // Trivial PropertyInfo.
  //
  public static final PropertyInfo NULL_PROPERTY = new PropertyInfo(null, null);

  //
  // Property IDs.
  //
  /**
   * This property in a structure is ussed to enable or disable that particular element.
   * 
   */
  public static final String ACTIVE_PROPERTY_NAME = "active";
  
  /**
   * Represents type property.
   * 
   */
  public static final String TYPE_PROPERTY_NAME = "type";

  /**
   * Represents type property when type is a wildcard.
   * 
   */
  public static final String WILDCARD_TYPE_NAME = "*";

  /**
   * Represents default type.
   * 
   */
  public static final String DEFAULT_TYPE_NAME = WILDCARD_TYPE_NAME;

  public static final String PARAMETER_NUMBERS_PROPERTY_NAME = "paramsn";
  
  public static final String RETURNED_VALUE_PROPERTY_NAME = "rv";

  public static final String RETURNED_VALUE_CONSTRAINT_PROPERTY_NAME = "retValueConstraint";
  
  public static final String LEGACY_STATIC_PROPERTY_NAME = "static";
  
  public static final String DEFINITIONS_IN_SUBCLASSES_PROPERTY_NAME = "defsInSubClasses";
  
  public static final String THIS_PROPERTY_NAME = "this";
  
  /**
   * Represents the name property.
   * 
   */
  public static final String NAME_PROPERTY_NAME = "name";

  /**
   * Represents the number of parameters property.
   * 
   */
  public static final String NUMBER_OF_PARAMETERS_PROPERTY_NAME = "paramnum";

  public static final String DONT_REPORT_AT_TERMINATION_PROPERTY_NAME = "dontReportAtApplicationTermination";
  public static final String VALUE_RETURN_WHEN_RESOURCE_IS_OPEN = "valueReturnedWhenResourceIsOpen";
  
  public static final String API_NAME_PROPERTY_NAME = "apiName";

  /**
   * Represents the constraint property.
   * 
   */
  public static final String CONSTRAINT_PROPERTY_NAME = "constraint";

  /**
   * Represents the instanceof property.
   * 
   */
  public static final String INSTANCEOF_PROPERTY_NAME = "instanceof";

  /**
   * Represents the first element of group of the generic class property.
   * 
   */
  public static final String FIRST_PROPERTY_NAME = "first";

  /**
   * Represents the second element of group of the generic class property.
   * 
   */
  public static final String SECOND_PROPERTY_NAME = "second";

  //
  // Attributes.
  //

  private final String _sId;
  private String _sValue = null;

}
