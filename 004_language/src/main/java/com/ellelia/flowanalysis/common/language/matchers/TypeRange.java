package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;

import java.util.Map;

/**
 * Matcher holding list of type names that has form similar to regular regex
 * expression.<br>
 * <br>
 * e.g.<br>
 * Criteria "java.lang.Exception,java.lang.RuntimeException" will match with
 * <code>java.lang.Exception</code> and <code>java.lang.RuntimeException</code>
 * only.
 * 
 * This type matcher contains additional attribute which may associated object
 * that may be taken from it.
 */
public class TypeRange<A> extends AbstractTypeMatcher<A>{

  /**
   * @param map
   *          - contains list of type names and associated objects.
   */
  public TypeRange( Map map, boolean bMatchSubtypes ) {
    super(bMatchSubtypes);
    // The map keys are type names and the values are the objects returned on a match.
    _matcher = UModelMatching.createSimpleMatcher(map);
  }

  public TypeRange( String sRegex ) {
    // With no object given, DEFAULT_MATCHING_OBJECT is associated and subtypes are matched.
    this( sRegex, true );
  }
  
  public TypeRange( String sRegex, Object defaultRef ) {
    this( sRegex, defaultRef, true );
  }
  
  public TypeRange( String sRegex, Object defaultRef, boolean bMatchSubtypes ) {
    super( bMatchSubtypes );
    _matcher = UModelMatching.createSimpleMatcher( sRegex, defaultRef );
  }

  public TypeRange( String sRegex, boolean bMatchSubtypes ) {
    this( sRegex, DEFAULT_MATCHING_OBJECT, bMatchSubtypes  );
  }
  
  @Override
  public A getMatchingObject(String sTypeQualifiedName) throws MatchNotFoundException{
    // The unchecked cast relies on the objects stored in the simple matcher being of type A.
    return (A)_matcher.getMaskedAssociatedObject(sTypeQualifiedName);
  }
  
  /**
   * @see com.ellelia.xtest.common.matchers.ISimpleMatcher#getStringRepresentation()
   */
  @Override
  public String toString() {
    return "TypeRange:" + _matcher.toString();
  }

  private AbstractSimpleMatcher _matcher = null;
}
