package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;

import java.util.Arrays;

/**
 * Matcher which match methods which has exactly the same method name and
 * parameter types and the declaring type of this method matches specified
 * declaring type matcher.
 */
public class StrictMethodSignatureMatcher<A> extends AbstractMethodMatcher<A>{
  
  /**
   * Creates matcher which match only particular method.
   * @param clsMatcher declaring type matcher. Cannot be <code>null</code>.
   * @param sMethName name of the method to match.
   * @param asParamsTypes specifies parameters types of method to be matched by this matcher.
   * Parameters types specified in here have to equal those returned
   * by <code>getParameterGeneralTypeNames</code> method of method model. This array, when modified, can
   * affect matching behavior.
   * @param bIsStaticMethod specifies if method to be matched is static or not. Static methods
   * can be called directly by declaring type which doesn't have to be instance of the concrete type.
   * Non-static methods can be called only from instances of concrete type.
   */
  public StrictMethodSignatureMatcher( ITypeMatcher<A> clsMatcher, String sMethName,
                                       String[] asParamsTypes, boolean bIsStaticMethod ) {
    // The name is wrapped in a MethodNameMatcher so both constructors share one field type for the
    // name check.
    this( clsMatcher, new MethodNameMatcher( sMethName ), asParamsTypes, bIsStaticMethod );
  }
  
  /**
   * Creates matcher which match only particular method.
   * @param clsMatcher declaring type matcher. Cannot be <code>null</code>.
   * @param matcher method name matcher. Cannot be <code>null</code>
   * @param asParamsTypes specifies parameters types of method to be matched by this matcher.
   * Parameters types specified in here have to equal those returned
   * by <code>getParameterGeneralTypeNames</code> method of method model. This array, when modified, can
   * affect matching behavior.
   * @param bIsStatic specifies if method to be matched is static or not. Static methods
   * can be called directly by declaring type which doesn't have to be instance of the concrete type.
   * Non-static methods can be called only from instances of concrete type.
   */
  public StrictMethodSignatureMatcher( ITypeMatcher<A> clsMatcher, AbstractMethodMatcher<A> matcher,
                                       String[] asParamsTypes, boolean bIsStatic ) {
    _declaringTypeMatcher  = clsMatcher;
    _methodNameMatcher     = matcher;
    // The array is stored by reference, so later changes by the caller change which parameter
    // lists match.
    _asParameterGeneralTypeNames = asParamsTypes;
    _bIsStatic             = bIsStatic;
  }
  
  /**
   * @see com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher#match(com.ellelia.flowanalysis.common.language.IModelMethod,
   *      com.ellelia.flowanalysis.common.language.IModelType)
   */
  @Override
  public A getMaskedAssociatedObject( IModelMethod model, IModelType type ) {
    // Checks run cheapest first: name, then static flag, then the full parameter list; any
    // mismatch returns null before the declaring type is consulted.
    if ( !_methodNameMatcher.match( model, type ) ) {
      return null;
    }
    // A static method never matches a non-static pattern and vice versa, even with identical name
    // and parameters.
    if ( UFlags.isStatic( model.getFlags() ) != _bIsStatic ) {
      return null;
    }
    
    // Arrays.equals needs the same length and element order, so "(int,String)" does not match
    // "(String,int)"; two null arrays count as equal.
    if (!Arrays.equals(model.getParameterGeneralTypeNames(), _asParameterGeneralTypeNames)) {
      return null;
    }
    
    // The result comes from the declaring type matcher, so a matched signature on an unmatched
    // type can still yield null.
    return _declaringTypeMatcher.getAssociatedObject( type );
  }
  
  /**
   * @see com.ellelia.xtest.common.matchers.ISimpleMatcher#getStringRepresentation()
   */
  @Override
  public String getStringRepresentation() {
    StringBuilder result = new StringBuilder();
    result.append( _declaringTypeMatcher ).append( ',' );
    result.append( _methodNameMatcher ).append( ',' );
    // Arrays.asList gives a readable "[a, b]" form instead of the array identity hash.
    result.append( Arrays.asList( _asParameterGeneralTypeNames ) ).append( ',' );
    result.append( _bIsStatic ? "static" : "non-static" );
    return result.toString();
  }

  private final ITypeMatcher<A>  _declaringTypeMatcher;
  private final AbstractMethodMatcher<A> _methodNameMatcher;
  private final String[] _asParameterGeneralTypeNames;
  private final boolean _bIsStatic;

  
}
