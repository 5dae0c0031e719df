package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.matchers.HashSetMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

/**
 * Matcher holding list of type names that has form similar to regular regex
 * expression with "," [comma] delimiter.<br>
 * <br>
 * e.g.<br>
 * Criteria "java.lang.Exception,java.lang.RuntimeException" will match with
 * <code>java.lang.Exception</code> and <code>java.lang.RuntimeException</code>
 * only.
 * 
 * This type matcher contains additional attribute which may associated object
 * that may be taken from it.
 */
public final class TypeEnumeration implements ITypeMatcher<String>{

  //------------------------------------------------------------------------
  // Methods
  //------------------------------------------------------------------------

  /**
   * Creates type enumeration from specified list of type names.
   */
  public TypeEnumeration(String[] asTypeNames) {
    // Membership is exact set lookup on whole names, not pattern matching, so a supertype name
    // does not match its subtypes.
    _matcher = (ISimpleMatcher) new HashSetMatcher(asTypeNames);
    _asTypeNames = asTypeNames;
  }

  /**
   * @return <code>true</code> when type fully qualified name equals one of
   *         typenames in regex section, otherwise <code>false</code>
   * @see com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher#match(com.ellelia.flowanalysis.common.language.IModelType)
   */
  @Override
  public boolean match(IModelType type){
    // A null type is never matched, in contrast to getAssociatedObject which dereferences its
    // type.
    return type == null? false : _matcher.matches(type.getFullyQualifiedName());
  }
  
  /**
   * @return <code>true</code> when specified primitive type matchers are equal
   * when encapsulated by this matcher or if this matcher decides that perticular primitive
   * type name represents primitive type, otherwise <code>false</code>.
   */
  @Override
  public boolean matchPrimitive( String sPrimitiveTypeName ) {
    // Primitive names are looked up in the same set as class names, so listing "int" makes int
    // match.
    return _matcher.matches( sPrimitiveTypeName );
  }
  
  /**
   * Returns type names that are held and matched by this matcher.
   */
  public String[] getTypeNames() {
    // Returns the array passed to the constructor, not a copy.
    return this._asTypeNames;
  }
  
  /**
   * Returns associated object if type's fully qualified name equals one of
   * typenames in regex section.
   */
  @Override
  public String getAssociatedObject( IModelType type ) {
    // Unlike match, a null type is not tolerated here.
    return _matcher.getAssociatedObject( type.getFullyQualifiedName() );
  }
  
  //------------------------------------------------------------------------
  // Variables
  //------------------------------------------------------------------------

  private ISimpleMatcher<String> _matcher = null;
  private String[] _asTypeNames = null;

}
