package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.FakeType;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.XmlModelType;
import com.ellelia.flowanalysis.common.util.collections.UMap;
import com.ellelia.xtest.common.UObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class contains helper methods for creation of particular method matchers.
 */

public class UMethodMatcher {

  private UMethodMatcher() {
  }

  /**
   * Creates matcher which match all methods declared in passed types. If
   * parameter <code>methodsMap</code> is <code>null</code> then it match
   * all methods defined in passed types. If the <code>methodsMap</code> is
   * defined, exactly one of passed methods is matched in each passed type. Thus
   * class with more than one overloaded versions of methods, proper one will be
   * matched here depending from parameter types specified in their
   * <code>getMatchingObject</code> methods.
   * 
   * @param aTypeModels
   *          array of types to be matched
   * @param aExcludedTypeNames
   *          contains array of types names that will be matched by negative
   *          appearance on this list, can be <code>null</code>
   * @param methodsMap
   *          map of method models to object which they can be hooked to. Keys
   *          of this values cannot be <code>null</code>, but this map itself
   *          can be <code>null</code>.
   * @return method matcher that matches methods from exactly one of specified
   *         model types.
   */
  public static<A> AbstractMethodMatcher<A> createMethodMatcher( IModelType[] aTypeModels,
                                                                 String[] aExcludedTypeNames,
                                                                 Map<IModelMethod, A> methodsMap) {
    return SignatureThenTypeMethodMatcher.create( aTypeModels,
                                                  aExcludedTypeNames,
                                                  methodsMap );
  }

  /**
   * Creates matcher which match all methods declared in types who's names match
   * the names specified in keys of <code>methodsMap</code>. If
   * <code>methodsMap</code> is empty then
   * {@link FalseMethodMatcher#INSTANCE} will be returned. Otherwise all
   * declared methods matching one of patterns will be paired with associated
   * objects when they are matched. Patterns with alternatives separated by '|'
   * are split into separate patterns in <code>methodsMap</code>.
   * 
   * @param methodsMap
   *          map of method models to object which they can be hooked to. Keys
   *          of this values cannot be <code>null</code>, and this map itself
   *          cannot be <code>null</code>.
   * @return method matcher that matches methods belong to a types matched by
   *         pattern defined in <code>methodsMap</code> or
   *         {@link FalseMethodMatcher#INSTANCE} when
   *         <code>methodsMap</code> is empty.
   */
  public static<A> AbstractMethodMatcher<A> createMethodMatcher( Map<MatchedMethodPattern, A> methodsMap) {
    ArrayList<MatchedMethodPattern> patternsToAdd = new ArrayList<MatchedMethodPattern>();
    ArrayList<A> associatedObjects = new ArrayList<A>();
    Iterator<Map.Entry<MatchedMethodPattern, A>> iterator = methodsMap.entrySet().iterator();
    String[] subExpressions;
    String expression;
    String expressionToSplit;
    while(iterator.hasNext()){
      Map.Entry<MatchedMethodPattern, A> entry = iterator.next();
      MatchedMethodPattern element = entry.getKey();
      // Keys without a non-simple regex are kept unchanged.
      expression = UModelMatching.getRegexForNonSimpleExpression(element.getName());
      if(expression == null){
        continue;
      }
      expression = UModelMatching.stripPatternSpecifier(expression);
      expressionToSplit = UModelMatching.getEntityToSplit(expression);
      // A pattern with '|' alternatives such as "a|b" is replaced by two patterns, "a" and "b",
      // each with the original value.
      if(expressionToSplit != null){
        subExpressions = expressionToSplit.split("\\|");
        for (String subExpression : subExpressions) {
          patternsToAdd.add(new MatchedMethodPattern(subExpression, element));
          associatedObjects.add(entry.getValue());
        }
        // The original key is removed through the iterator; new keys are added after the loop to
        // avoid a ConcurrentModificationException.
        iterator.remove();
      }
    }

    for (int i = 0; i < patternsToAdd.size(); i++) {
      // This mutates the caller's map, which must therefore be modifiable.
      methodsMap.put(patternsToAdd.get(i), associatedObjects.get(i));
    }

    // If every entry was removed or the map was empty, FalseMethodMatcher matches nothing.
    return UMap.isNonEmpty( methodsMap ) ?
        SignatureThenTypeMethodMatcher
            .create( UModelMethod.toMatchedMethodPatternArray( methodsMap.keySet()),
            		     null,
                     methodsMap )
        :
          FalseMethodMatcher.INSTANCE;
  }

  /**
   * Creates matcher which match all methods declared in passed types. If the
   * <code>methodsMap</code> is defined, all declared methods matching one of
   * patterns will be paired with associated objects when their declaring types
   * are matched.
   * 
   * @param methodsMap
   *          map of method models to object which they can be hooked to. Keys
   *          of this values cannot be <code>null</code>.
   * @param typeMatchingValue
   *          object which can be taken when method cannot be matched but its
   *          declaring type can be. This object can be equal to one of values
   *          in <code>methodsMap</code>.
   * @return method matcher that match methods from perticular types or
   *         {@link FalseMethodMatcher#INSTANCE} when
   *         <code>methodsMap</code> is empty.
   */
  public static<A> AbstractMethodMatcher<A> createMethodMatcher( Map<MatchedMethodPattern, A> methodsMap,
                                                                 A typeMatchingValue ) {
    return UMap.isNonEmpty( methodsMap ) ?
        TypeThenSignatureMethodMatcher
             .create( UModelMethod.getDeclaringTypes( UModelMethod.toMatchedMethodPatternArray( methodsMap.keySet() ) ),
                      null,
                      methodsMap,
                      typeMatchingValue )
                      :
                        FalseMethodMatcher.INSTANCE;
  }

  /**
   * Creates the method matcher dependent on pointed in first argument types
   * array that take the same associated object for each method matched.
   *
   * @param aTypeModels types of which methods are matched by new matcher.
   * @param aExcludedTypeNames specify array of types names that will be matched by negative
   * appearance on this list or if this array is <code>null</code> then those names will not be taken.
   * @param singleAssociatedObject associated object which will be taken only when
   * new matcher match defined method.
   */
  public static AbstractMethodMatcher createMethodMatcher( IModelType[] aTypeModels,
                                                           String[] aExcludedTypeNames,
                                                           Object singleAssociatedObject ) {
    Map<IModelMethod, Object> map = new HashMap<IModelMethod, Object>();
    UMap.mapKeysToValue( map,
                         collectAllMethods( aTypeModels ),
                         singleAssociatedObject );
    // Every method from every given type maps to the same object.
    return new MethodMatcher<Object>(map, aExcludedTypeNames);
  }

  /**
   * Collect all methods from specified classes and puts them in the collection.
   */
  private static Collection<IModelMethod> collectAllMethods( IModelType[] aClassModels ) {
    Collection<IModelMethod> methodsCollection = new ArrayList<IModelMethod>();
    for( int i = 0, len = aClassModels.length; i < len; i++ ) {
      // Throws NullPointerException if any type in the array is null.
      methodsCollection.addAll( Arrays.asList( aClassModels[i].getMethods() ) );
    }
    return methodsCollection;
  }

  /**
   * Creates array of <code>IModelMethod</code>'s based on specified
   * <code>associatedObjectsMap</code> dependent on declaring type that can be
   * null.
   */
  public static <A> IModelMethod[] generateMethodsArray( IModelType type,
                                                         Map<? extends IModelMethod, A> associatedObjectsMap ) {
    // With a map, only methods whose declaring type equals type are returned, and a null type
    // selects methods with no declaring type.
    if( associatedObjectsMap != null ) {
      Collection<IModelMethod> modelCollection = new ArrayList<IModelMethod>();
      for( IModelMethod modelMethod : associatedObjectsMap.keySet() ) {
        if( UObject.equals(modelMethod.getDeclaringType(), type) ) {
          modelCollection.add(modelMethod);
        }
      }
      return modelCollection.toArray( new IModelMethod[modelCollection.size()] );
    }
    // Without a map, all methods of the type are returned, or an empty array for a null type.
    return type == null? IModelMethod.EMPTY : type.getMethods();
  }

  /**
   * Creates array of <code>MatchedMethodPattern</code>'s based on specified
   * <code>associatedObjectsMap</code> dependent on declaring type that can be
   * null.
   *
   * @param type containing method patterns.
   * @param associatedObjectsMap containing fully qualified method's name regex-based patterns.
   */
  public static <A> MatchedMethodPattern[] generateMethodsArray( XmlModelType type,
                                                                Map<? extends MatchedMethodPattern, A> associatedObjectsMap ) {
    if( associatedObjectsMap != null ) {
      Collection<MatchedMethodPattern> modelCollection = new ArrayList<MatchedMethodPattern>();
      for( MatchedMethodPattern modelMethod : associatedObjectsMap.keySet() ) {
        if( UObject.equals(modelMethod.getDeclaringType(), type) ) {
          modelCollection.add(modelMethod);
        }
      }
      return modelCollection.toArray( new MatchedMethodPattern[modelCollection.size()] );
    }
    // Same rule as the IModelMethod overload, applied to XML pattern types.
    return type == null? MatchedMethodPattern.EMPTY : type.getMethods();
  }

  public static IModelType getTypeForMatching(IModelMethod model, IModelType type) {
    IModelType assumedType = type;
    // A null type is replaced so that type matchers can still compare package names.
    if( type == null ) {
      IModelPackage pakage = model.getPackage();
      if( pakage != null ) {
        assumedType = new FakeType(pakage.getName());
      }
      else {
        // A method with no package gets a fake type with an empty name.
        assumedType = new FakeType("");
      }
      ((FakeType)assumedType).setSupertypes(IModelType.EMPTY);
    }
    return assumedType;
  }
}
