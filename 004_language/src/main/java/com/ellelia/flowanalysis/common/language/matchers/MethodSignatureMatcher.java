/*
 * Resolves the object associated with a method in two stages. A name-level simple matcher first
 * finds the candidate group for the queried method's name, and the MethodParametersMatcher built
 * for that group then matches on parameters. Constructors and other methods get separate name
 * matchers, chosen by isConstructor at lookup time. The name matcher receives only the name
 * string, so the queried method and type are parked in a per-thread holder, and the post-name
 * listener reads them back to run the parameters matcher. When several name patterns match, a
 * conflict resolver builds and caches a parameters matcher over the union of their method groups.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMap11;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.common.matchers.FalseMatcher;
import com.ellelia.xtest.common.matchers.IMatchListener;
import com.ellelia.xtest.common.math.UMath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Matches methods by name first and then by parameter signature.
 */
class MethodSignatureMatcher<A, M extends IModelMethod> extends AbstractMethodMatcher<A> {
    
  /**
   * Assigned in the constructor; it dispatches to the constructor or non-constructor name matcher.
   */
  private AbstractMethodMatcher<A> _nameMatcher = null;

  private final PostNameMatchingListener<A> _listener;

  /**
   * Per-thread, so concurrent lookups on one shared matcher do not overwrite each other's queried
   * method and type.
   */
  private final ThreadLocal<DataForMatching> _dataForMatching = new ThreadLocal<DataForMatching>() {
    @Override
    protected DataForMatching initialValue() {
      return new DataForMatching();
    }
  };

  private MethodSignatureMatcher( final M[] methods, Map<M, A> associatedObjectsMap,
      IMatchListener<A> listener, Comparator<M> modelMethodComparator ) {

    // Given to both name matchers as their match listener, turning a name hit into a
    // parameters-level result.
    _listener = new PostNameMatchingListener<A>();

    final AbstractSimpleMatcher<A> nonConstuctorNameMatcher =
      constructParametersMatchers( methods, associatedObjectsMap, false, _listener, listener, modelMethodComparator );
    final AbstractSimpleMatcher<A> constuctorNameMatcher =
      constructParametersMatchers( methods, associatedObjectsMap, true, _listener, listener, modelMethodComparator );

    _nameMatcher = new AbstractMethodMatcher<A>() {

      @SuppressWarnings( "unchecked" )
      @Override
      public A getMaskedAssociatedObject( IModelMethod method,
          IModelType methodType ) {
        if( method.isConstructor() ) {
          return( A )constuctorNameMatcher.getMaskedAssociatedObject( method.getName() );
        } else {
          return( A )nonConstuctorNameMatcher.getMaskedAssociatedObject( method.getName() );
        }
      }

      @Override
      public String getStringRepresentation() {
        StringBuilder buf = new StringBuilder();
        buf.append( "Constructors matcher: " ).append( constuctorNameMatcher ); //$NON-NLS-1$
        buf.append( "\n" ); //$NON-NLS-1$
        buf.append( "Methods matcher: " ).append( nonConstuctorNameMatcher ); //$NON-NLS-1$
        return buf.toString();
      }

    };
  }

  @Override
  public String getStringRepresentation() {
    if( _nameMatcher == null ) {
      return ""; //$NON-NLS-1$
    }
    return _nameMatcher.getStringRepresentation();
  }

  @Override
  public A getMaskedAssociatedObject( IModelMethod method,
      IModelType type ) {
    if( isEmpty() ) {
      return null;
    }

    // Must be set before the name lookup below, because the post-name listener reads these values
    // to run the parameters matcher.
    _dataForMatching.get()._currentlyMatchedMethod = method;
    _dataForMatching.get()._currentlyMatchedType = type;

    return _nameMatcher.getMaskedAssociatedObject( method, type );
  }

  public boolean isEmpty() {
    return _nameMatcher == null;
  }

  static<A, M extends IModelMethod> MethodSignatureMatcher<A, M> createModelMethodMatcher(
      M[] methods, Map associatedObjectsMap, IMatchListener<A> listener ) {
    // Varargs methods count as having an undefined parameter count when signatures are ordered.
    return new MethodSignatureMatcher<A, M>( methods, associatedObjectsMap, listener,
        new ParameterSetsComparator<M>( new IComparatorDescriptor<M>() {
          @Override
          public boolean isParametersCountUndefined( M method ) {
            return UFlags.isVarargs( method.getFlags() );
          }
        } ) );
  }

  static<A, M extends MatchedMethodPattern> MethodSignatureMatcher<A, M> createMatchedMethodPatternMatcher(
      M[] methods, Map<M,A> associatedObjectsMap, IMatchListener<A> listener ) {
    // Patterns report an undefined parameter count themselves.
    return new MethodSignatureMatcher<A, M>( methods, associatedObjectsMap, listener,
        new ParameterSetsComparator<M>( new IComparatorDescriptor<M>() {
          @Override
          public boolean isParametersCountUndefined( M method ) {
            return method.isParametersCountUndefined();
          }
        } ) );
  }

  private static<A> AbstractSimpleMatcher<A> constructParametersMatchers( IModelMethod[] methods,
      Map<? extends IModelMethod, A> associatedObjectsMap ,
      boolean processConstructors, IMatchListener nameMatchListener, IMatchListener<A> parametersListener,
      Comparator comparator ) {
    if( methods.length == 0 ) {
      return FalseMatcher.INSTANCE;
    }
    Map<String, Map<IModelMethod, IModelMethod>> nameMap = new HashMap<String, Map<IModelMethod, IModelMethod>>();
    for( int i = 0; i < methods.length; i++ ) {
      IModelMethod processedMethod = methods[i];
      if( processedMethod.isConstructor() == processConstructors ) {
        // Every constructor is grouped under the single key "wild:*" whatever its name, so only
        // parameters distinguish constructors; other methods are grouped by their exact name.
        String methodName = processConstructors ? "wild:*" : processedMethod.getName(); //$NON-NLS-1$
        Map<IModelMethod, IModelMethod> signatureMap = nameMap.get( methodName );

        if( signatureMap == null ) {
          // The TreeMap uses the signature comparator, so methods it judges equal collapse into
          // one entry, and values() yields them in comparator order when handed to
          // createParametersMatcher.
          signatureMap = new TreeMap<IModelMethod, IModelMethod>( comparator );
          nameMap.put( methodName, signatureMap );
        }

        IModelMethod storedMethod = signatureMap.get( processedMethod );
        if( storedMethod == null ) {
          signatureMap.put( processedMethod, processedMethod );
        } else {
          // A duplicate signature is accepted only when both methods map to the very same
          // associated object, compared by reference; otherwise construction fails with a runtime
          // exception.
          if( associatedObjectsMap.get( storedMethod ) != associatedObjectsMap.get( processedMethod ) ) {
            throw new ParasoftRuntimeException( "Two different objects are associated with the same method signature." ); //$NON-NLS-1$
          }
        }
      }
    }

    final HashMap<AbstractMethodMatcher<A>, Map<IModelMethod, IModelMethod>> matcherToSignatureMap =
      new HashMap<AbstractMethodMatcher<A>, Map<IModelMethod, IModelMethod>>();
    // Caches the matchers built during conflict resolution, keyed both ways by the set of
    // signature groups they cover, so a repeated union reuses one matcher and its groups can be
    // recovered later.
    final BidirectionalMap11<AbstractMethodMatcher<A>, Set<Map<IModelMethod, IModelMethod>>> nextGenerationsBidirectional = new BidirectionalMap11<AbstractMethodMatcher<A>, Set<Map<IModelMethod, IModelMethod>>>();

    // Each name entry's signature map is replaced by the parameters matcher built from it
    Iterator<Map.Entry<String, Map<IModelMethod, IModelMethod>>> iterator = nameMap.entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry entry = iterator.next();
      @SuppressWarnings( "unchecked" )
      Map<IModelMethod, IModelMethod> signatureMap = (Map<IModelMethod, IModelMethod>)entry.getValue();
      AbstractMethodMatcher<A> parametersMatcher =
        MethodParametersMatcher.createParametersMatcher( UModelMethod.toArray( signatureMap.values() ),
            associatedObjectsMap , parametersListener );
      // setValue is allowed while iterating an entry set; the map keeps its name keys but now maps
      // each name to its parameters matcher, which is what the simple matcher is built from.
      entry.setValue( parametersMatcher );
      // Records the signature group behind each first-generation matcher, so conflicts can be
      // resolved by merging groups.
      matcherToSignatureMap.put( parametersMatcher, signatureMap );
    }

    return (AbstractSimpleMatcher<A>)UModelMatching.createSimpleMatcher( (Map)nameMap, nameMatchListener,
        new UModelMatching.IRegexSplittingConflictsResolver() {

      // Called when two name patterns overlap; first and second may be first-generation matchers
      // or matchers this resolver made earlier. Merging a matcher built from group G1 with one
      // made earlier from {G2, G3} gives the set {G1, G2, G3}, and a matcher for that set is built
      // once and reused.
      @Override
      public Object resolveConflict( Object first, Object second ) {
        Set<Map<IModelMethod, IModelMethod>> sourceGroups = new HashSet<Map<IModelMethod, IModelMethod>>();

        appendToSet( sourceGroups, first );
        appendToSet( sourceGroups, second );

        // The key is a HashSet of maps, so the cache lookup relies on set and map equality; an
        // identical union hits the cache.
        AbstractMethodMatcher<A> matcher = nextGenerationsBidirectional.getKey( sourceGroups );
        if( matcher == null ) {
          ArrayList<IModelMethod> allModeledMethods = new ArrayList<IModelMethod>();
          for( Map<IModelMethod, IModelMethod> element : sourceGroups ) {
            allModeledMethods.addAll( element.values() );
          }
          matcher = MethodParametersMatcher.createParametersMatcher(
              allModeledMethods.toArray( new IModelMethod[allModeledMethods.size()] ), associatedObjectsMap , parametersListener);
          nextGenerationsBidirectional.put( matcher, sourceGroups );
        }

        return matcher;
      }

      @SuppressWarnings( "unchecked" )
      private void appendToSet( Set<Map<IModelMethod, IModelMethod>> target, Object toProcess ) {

        // A matcher that is neither first-generation nor produced by this resolver has no known
        // groups and raises IllegalStateException.
        Map firstSrc = matcherToSignatureMap.get( toProcess );
        if( firstSrc != null ) {
          target.add( firstSrc );
        } else {
          Set<Map<IModelMethod, IModelMethod>> elementsFromWhichThisMatcherWasCreated =
            nextGenerationsBidirectional.get( toProcess );
          if( elementsFromWhichThisMatcherWasCreated == null ) {
            throw new IllegalStateException();
          } else {
            target.addAll( elementsFromWhichThisMatcherWasCreated );
          }
        }
      }

    } );
  }
  
  /**
   * Inner class, so it can read the enclosing matcher's thread-local query; the object it receives
   * is the parameters matcher found for the name, and null yields null.
   */
  private class PostNameMatchingListener<A> implements IMatchListener<A> {

    @SuppressWarnings( "unchecked" )
    @Override
    public A getMatchingObject( Object object ) {
      AbstractMethodMatcher<A> parametersMatcher = (AbstractMethodMatcher<A>)object;
      if( parametersMatcher != null ) {
        return parametersMatcher.getMaskedAssociatedObject( _dataForMatching.get()._currentlyMatchedMethod, 
            _dataForMatching.get()._currentlyMatchedType );
      }
      return null;
    }
  }

  /**
   * Holds the method and type of the lookup in progress on the current thread.
   */
  private static class DataForMatching {
    private IModelMethod _currentlyMatchedMethod;
    private IModelType _currentlyMatchedType;
  }

  private static interface IComparatorDescriptor<T extends IModelMethod> {
    boolean isParametersCountUndefined( T method );
  }

  /**
   * Orders the signatures inside a name group: methods with a defined parameter count come first,
   * then the order follows the normalized parameter names, with a null entry placed after a
   * concrete name.
   */
  private static class ParameterSetsComparator<T extends IModelMethod> implements Comparator {

    private final IComparatorDescriptor<T> _comparatorDescriptor;

    public ParameterSetsComparator( IComparatorDescriptor<T> comparatorDescriptor ) {
      _comparatorDescriptor = comparatorDescriptor;
    }

    @Override
    public int compare( Object o1, Object o2 ) {
      T method1 = (T)o1;
      T method2 = (T)o2;

      boolean isVararg1 = _comparatorDescriptor.isParametersCountUndefined( method1 );
      if( isVararg1 != _comparatorDescriptor.isParametersCountUndefined( method2 ) ) {
        // Returns 1 when only method1 has an undefined count, placing it after method2.
        return isVararg1 ? 1 : -1;
      }

      String[][] parameterSets =
        SignatureThenTypeMethodMatcher.TypeAndParametersAmbiguityFinder.getNormalizedParamterSets( method1, method2 );
      // Without normalized sets, falls back to comparing parameter counts, fewer first.
      if( parameterSets == null ) {
        return UMath.compareTo( method1.getParameterGeneralTypeNames().length,
            method2.getParameterGeneralTypeNames().length );
      }
      int length = parameterSets[ 0 ].length;

      int result = 0;
      boolean moreGenericSet1 = false;
      boolean moreGenericSet2 = false;
      boolean onlyAmbiguousDifferences = true;
      
      for( int i = 0; i < length; ++i ) {
        String parameter1 = parameterSets[ 0 ][ i ];
        String parameter2 = parameterSets[ 1 ][ i ];
        // A reference check; it also skips positions where both entries are null.
        if( parameter1 == parameter2 ) {
          continue;
        }

        boolean isParameter1Null = parameter1 == null;
        int newResult;
        // Exactly one side is null: that method counts as more generic and is ordered later, e.g.
        // null against "int" gives 1.
        if( isParameter1Null ^ ( parameter2 == null ) ) {
          if( isParameter1Null ) {
            newResult = 1;
            moreGenericSet1 = true;
          } else {
            newResult = -1;
            moreGenericSet2 = true;
          }
         
        } else {
          newResult = parameter1.compareTo( parameter2 );
          // Any pair of differing non-null names makes this an ordinary ordering difference and
          // disables the ambiguity check.
          onlyAmbiguousDifferences = onlyAmbiguousDifferences && ( newResult == 0 );
        }

        // The first differing position decides the result; later positions only update the flags.
        if( result == 0 ) {
          result = newResult;
        }
      }

      // Ambiguity means each side has a null where the other has a name and no two names differ
      // otherwise. For (null, "int") vs ("String", null), position 0 gives 1 and sets
      // moreGenericSet1, and position 1 sets moreGenericSet2, so this throws; (null, "int") vs
      // ("String", "int") simply returns 1.
      if( ( result != 0 ) && onlyAmbiguousDifferences && moreGenericSet1 && moreGenericSet2 ) {
        // Sets of parameter for two methods are ambiguous. Unable to determine the order of matching.
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append( "Sets of parameter for two methods are ambiguous. Unable to determine the order of matching:" ) //$NON-NLS-1$
          .append( IStringConstants.LINE_SEPARATOR ).append( SignatureThenTypeMethodMatcher.getSignature( method1, "" ) ) //$NON-NLS-1$
          .append( IStringConstants.LINE_SEPARATOR ).append( SignatureThenTypeMethodMatcher.getSignature( method2, "" ) ); //$NON-NLS-1$
        throw new IllegalArgumentException( errorMessage.toString() );
      }
      return result;
    }
  }
}
