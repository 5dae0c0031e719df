package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.xtest.common.matchers.IMatchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches methods by declaring type then by method name and parameter types by using type oriented
 * match processes. First, declaring type matcher is created using information about declaring types
 * and match-in-subclasses flag values. Then, two instances of MethodSignatureMatcher class are
 * created, one of which checks only type without subclasses, and the second one - with subclasses.
 */

public class TypeThenSignatureMethodMatcher<A> extends AbstractMethodMatcher<A>{

  //------------------------------------------------------------------------
  // Methods
  //------------------------------------------------------------------------

  private TypeThenSignatureMethodMatcher( IModelType[] aClassModels, String[] asClassNames,
                                          Map<MatchedMethodPattern, A> methodsMap, A typeMatchingValue ) {
    // Returned when a declaring type matched in subclass mode but none of its methods did.
    _typeMatchingObject        = typeMatchingValue;
    /* methods that can be matched also when declaring types are subclassed */
    Map<String, MatchedMethodPattern[]> methodsMapInSubclasses = new HashMap<String, MatchedMethodPattern[]>();
    /* methods that are matched for exact types only */
    Map<String, MatchedMethodPattern[]> methodsMapNotInSubclasses = new HashMap<String, MatchedMethodPattern[]>();
    
    /* filters out methods that defined declaring types */
    IModelMethod[] methodsArray;
    // Patterns are grouped by declaring type name, then split by whether they also apply in
    // subclasses.
    for( int i = 0; i < aClassModels.length; i++ ) {
      IModelType classModel     = aClassModels[i];
      
      // Only patterns from methodsMap whose declaring type equals this class model are kept.
      methodsArray = UMethodMatcher.generateMethodsArray( classModel, methodsMap );
      List<MatchedMethodPattern> methodsInSubclasses    = new ArrayList<MatchedMethodPattern>();
      List<MatchedMethodPattern> methodsNotInSubclasses = new ArrayList<MatchedMethodPattern>();
      
      for (int j = 0; j < methodsArray.length; j++) {
        MatchedMethodPattern methodModel = (MatchedMethodPattern)methodsArray[j];
        if( methodModel.matchInSubclasses() ) {
          methodsInSubclasses.add( methodModel );
        } else {
          methodsNotInSubclasses.add( methodModel );
        }
      }
      
      // A null class model is filed under the empty name, so patterns without a declaring type
      // share one entry.
      String sClassName = classModel == null ? "" : classModel.getFullyQualifiedName();
      // Types with no patterns in a group get no entry at all, so that matcher never matches them.
      addEntry( methodsMapInSubclasses, sClassName, methodsInSubclasses );
      addEntry( methodsMapNotInSubclasses, sClassName, methodsNotInSubclasses );
    }
    
    _inSubclassesMethodsMatcher =
      createInternalMatcher( methodsMapInSubclasses, asClassNames, methodsMap, true );
    _notInSubclassesMethodsMatcher =
      createInternalMatcher( methodsMapNotInSubclasses, asClassNames, methodsMap, false );

  }
  
  /** @see AbstractMethodMatcher#match( IModelMethod, IModelType ) */
  @Override
  public A getMaskedAssociatedObject( IModelMethod model, IModelType type ) {
    // A null type is replaced by a package-named fake type with no supertypes, so a null type is
    // never dereferenced.
    IModelType modelType = UMethodMatcher.getTypeForMatching( model, type );
    TypeMatchListener<A> matchListener = new TypeMatchListener<A>( model, modelType );
    // Exact-type patterns take precedence; subclass patterns are tried only if they produce
    // nothing.
    A result = _notInSubclassesMethodsMatcher.getAssociatedObject( modelType, matchListener );
    if( result == null ) {
      // The flag is cleared so that a type match in the first pass does not trigger the fallback
      // object.
      matchListener.reset();
      result = _inSubclassesMethodsMatcher.getAssociatedObject( modelType, matchListener );
      // The fallback object is given only when the subclass-mode pass matched the type but no
      // method.
      if( result == null && matchListener._typeWasMatched ) {
        result = _typeMatchingObject;
      }
    }
    return result;
  }

  /**
   * Creates new matcher that handles the map of method expressions. In the process of matching
   * the model method, this matcher is created, when declaring type of model method is matched,
   * this type is used to create a list of matched methods.
   *
   * @param aClassModels an array of type models.
   * @param asClassNames a string array of excluded class names. Can be <code>null</code>.
   * @param methodsMap a map of method expressions bound to objects.
   * @param typeMatchingValue an additional object returned when the declaring type is matched
   * (in subclasses mode) but no method is matched.
   * @return the created method matcher. Is never <code>null</code>.
   */
  public static<A> AbstractMethodMatcher<A> create( IModelType[] aClassModels,
                                                    String[] asClassNames,
                                                    Map<MatchedMethodPattern, A> methodsMap,
                                                    A typeMatchingValue ) {
    return new TypeThenSignatureMethodMatcher<A>( aClassModels, asClassNames, methodsMap,
                                                  typeMatchingValue );
  }
  
  private static<A> AbstractTypeMatcher<A> createInternalMatcher( Map<String, MatchedMethodPattern[]> typeMethodsMap,
                                                                  String[] asClassNames,
                                                                  Map<MatchedMethodPattern, A> methodsMap,
                                                                  boolean bMatchSuperclasses ) {
    Map<String, MethodSignatureMatcher<A, MatchedMethodPattern>> map = new HashMap<String, MethodSignatureMatcher<A, MatchedMethodPattern>>();
    for( Map.Entry<String, MatchedMethodPattern[]> entry : typeMethodsMap.entrySet() ) {
      
      MethodSignatureMatcher<A, MatchedMethodPattern> signatureMatcher = 
        MethodSignatureMatcher.createMatchedMethodPatternMatcher( entry.getValue(), methodsMap, IMatchListener.TRUE_LISTENER );
      map.put( entry.getKey(), signatureMatcher );
    }
    // An empty exclusion list is treated like null, giving a plain TypeRange.
    return (asClassNames == null) || ( asClassNames.length <= 0) ?
        new TypeRange<A> ( map, bMatchSuperclasses ) :
          new ExclusionTypeRange<A>( asClassNames, bMatchSuperclasses, map );
  }
  
  /**
   * Add entry to the specified map. The entry has the key equal to <code>sClassName</code>
   * and the value which is array of <code>MatchedMethodPattern</code>s which is created for the specified
   * methodsCollection parameter. The array is not put in the map when it has 0 length.
   */
  private static void addEntry( Map<String, MatchedMethodPattern[]> methodsMap,
                                String sClassName,
                                List<MatchedMethodPattern> methodsCollection ) {
    int nCounter = methodsCollection.size();
    // Empty lists are skipped so that a type with no patterns in this group is not matched by name
    // alone.
    if( nCounter > 0 ) {
      methodsMap.put( sClassName, methodsCollection.toArray( new MatchedMethodPattern[nCounter] ) );
    }
  }

  private static class TypeMatchListener<A> implements ITypeMatchListener<A> {
    
    public TypeMatchListener( IModelMethod method, IModelType type ) {
      _type = type;
      _method = method;
    }
    
    public void reset() {
      _typeWasMatched = false;
    }
    
    @SuppressWarnings("unchecked")
    public A getTypeMatchingObject( Object typeMatchingObject, boolean bTypeMatched ) {
      // Being called at all means the declaring type matched, regardless of whether a method then
      // matches.
      _typeWasMatched = true;
      // The object stored per type is the MethodSignatureMatcher built in createInternalMatcher.
      return ((MethodSignatureMatcher<A, MatchedMethodPattern>)typeMatchingObject).
                 getMaskedAssociatedObject( _method, _type);
    }
    
    private boolean _typeWasMatched = false;
    
    private final IModelType _type;
    private final IModelMethod _method;
    
  }
  
  //------------------------------------------------------------------------
  // Attributes
  //------------------------------------------------------------------------
  
  private final AbstractTypeMatcher<A> _inSubclassesMethodsMatcher;
  private final AbstractTypeMatcher<A> _notInSubclassesMethodsMatcher;
  private final A _typeMatchingObject;
}
