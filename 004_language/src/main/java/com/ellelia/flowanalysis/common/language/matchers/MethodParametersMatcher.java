/*
 * Resolves the object associated with a method by its parameter types, first splitting the
 * candidate methods into buckets by exact parameter count, with varargs methods in a separate
 * bucket. The factory scans the non-varargs methods for the largest count. The constructor then
 * fills one collector per count from 0 up to that maximum, plus a varargs collector, and collapses
 * each collector into a single or-composite matcher. A lookup goes straight to the bucket for the
 * queried method's count. It falls back to the varargs matcher when that bucket yields null or the
 * count lies beyond the last bucket.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.matchers.IMatchListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * MethodParametersMatcher.
 * Matches methods by parameter types, grouping the matchers by parameter count;
 * varargs methods are matched by a common matcher.
 */
public class MethodParametersMatcher<A> extends AbstractMethodMatcher<A> {
  
  /**
   * Indexed by parameter count: slot i holds the or-composite of the non-varargs methods with
   * exactly i parameters, and the length is the largest such count plus one.
   */
  private final AbstractMethodMatcher<A>[] _parameterTypesMatchers;

  /**
   * Or-composite over the varargs methods; consulted after the count bucket misses, and for counts
   * above the last slot.
   */
  private final AbstractMethodMatcher<A> _commonParameterTypesMatcher;

  private MethodParametersMatcher( IModelMethod[] methods, Map associatedObjectsMap , int maxParametersCount, 
      IMatchListener listener ) {
    // One slot more than the maximum, so a method with maxParametersCount parameters still has a
    // slot; counts that no method has keep an empty collector.
    UniqueMethodMatchersCollector[] parameterTypesMatchers = new UniqueMethodMatchersCollector[maxParametersCount + 1];
    for( int i = 0; i < parameterTypesMatchers.length; ++i ) {
      parameterTypesMatchers[i] = new UniqueMethodMatchersCollector();
    }
    UniqueMethodMatchersCollector varArgParameterTypesMatchers = new UniqueMethodMatchersCollector();

    for( int i = 0; i < methods.length; ++i ) {
      IModelMethod method = methods[i];

      // Varargs methods are not placed by their declared count; they all share one collector.
      if( UFlags.isVarargs( method.getFlags() ) ) {
        varArgParameterTypesMatchers.addMatcher( method, associatedObjectsMap , listener);
      } else {
        int parametersCount = method.getParameterGeneralTypes().length;
        // Always in range, because maxParametersCount was computed from these same non-varargs
        // methods.
        parameterTypesMatchers[parametersCount].addMatcher( method, associatedObjectsMap , listener);
      }
    }
    _parameterTypesMatchers = new AbstractMethodMatcher[parameterTypesMatchers.length];
    for( int i = 0; i < parameterTypesMatchers.length; ++i ) {
      _parameterTypesMatchers[i] = CompositeOrMethodMatcher.create( parameterTypesMatchers[i].getMatchers() );
    }
    _commonParameterTypesMatcher = CompositeOrMethodMatcher.create( varArgParameterTypesMatchers.getMatchers() );
  }

  public static<A> AbstractMethodMatcher<A> createParametersMatcher( IModelMethod[] methods, Map associatedObjectsMap ) {
    return createParametersMatcher( methods, associatedObjectsMap , IMatchListener.TRUE_LISTENER );
  }

  public static<A> AbstractMethodMatcher<A> createParametersMatcher( IModelMethod[] methods, Map associatedObjectsMap,
      IMatchListener<A> listener ) {
    // -1 means no non-varargs method exists, either because the array is empty or because every
    // method is varargs; bucketing is then skipped and a single composite over all methods is
    // returned.
    int maxParametersCount = getMaxParametersCount( methods );
    if( maxParametersCount == -1 ) {
      UniqueMethodMatchersCollector container = new UniqueMethodMatchersCollector();
      for( int i = 0; i < methods.length; ++i ) {
        container.addMatcher( methods[i], associatedObjectsMap , listener);
      }
      return CompositeOrMethodMatcher.create( container.getMatchers() );
    }
    return new MethodParametersMatcher<A>( methods, associatedObjectsMap , maxParametersCount, listener);
  }

  @Override
  public A getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
    // An incomplete method's parameter count is not used to pick a bucket; every bucket is tried
    // instead.
    if( UFlags.isIncomplete( method.getFlags() ) ) {
      return getMaskedAssociatedObjectForIncompleteMethod( method, type );
    }
    int parametersCount = method.getParameterGeneralTypes().length;
    A result = null;
    // Counts past the last slot have no exact-count candidates: with buckets for 0..2 parameters,
    // a 3-parameter method goes straight to the varargs matcher.
    if( parametersCount < _parameterTypesMatchers.length ) {
      result = _parameterTypesMatchers[parametersCount].getMaskedAssociatedObject( method, type );
    }
    if( result == null ) {
      result = _commonParameterTypesMatcher.getMaskedAssociatedObject( method, type );
    }
    return result;
  }

  /**
   * Tries the buckets in ascending parameter count and returns the first non-null hit, so a
   * lower-count bucket wins over higher ones; the varargs matcher is the last resort.
   */
  private A getMaskedAssociatedObjectForIncompleteMethod( IModelMethod method, IModelType type ) {
    for( int i = 0; i < _parameterTypesMatchers.length ; ++i ) {
      A candidate = _parameterTypesMatchers[ i ].getMaskedAssociatedObject( method, type );
      if( candidate != null ) {
        return candidate;
      }
    }
    return _commonParameterTypesMatcher.getMaskedAssociatedObject( method, type );
  }
  
  @Override
  public String getStringRepresentation() {
    // One tab-indented line per count bucket, prefixed with its count, then a "vararg:" line, each
    // relying on the nested matchers' toString.
    StringBuilder output = new StringBuilder();
    for( int i = 0; i < _parameterTypesMatchers.length; ++i ) {
      output.append( IStringConstants.LINE_SEPARATOR ).append( "\t" );
      output.append( i ).append( ":" ).append( _parameterTypesMatchers[i] );
    }
    output.append( IStringConstants.LINE_SEPARATOR ).append( "\t" ).append( "vararg:" );
    output.append( _commonParameterTypesMatcher ).append( IStringConstants.LINE_SEPARATOR );
    return output.toString();
  }

  private static void warn( IModelMethod method, Throwable e ) {
    Logger.INSTANCE.warn( UFormat.format( "Cannot get parameters for method: {0}", new Object[] { method } ), e );
  }

  /**
   * Skips varargs methods; returns -1 when none remain, which createParametersMatcher treats as
   * the no-bucketing case.
   */
  private static int getMaxParametersCount( IModelMethod[] methods ) {
    int maxParametersCount = -1;
    for( int i = 0; i < methods.length; ++i ) {
      IModelMethod method = methods[i];
      if( !UFlags.isVarargs( method.getFlags() ) ) {
        int parametersCount = method.getParameterGeneralTypes().length;
        if( maxParametersCount < parametersCount ) {
          maxParametersCount = parametersCount;
        }
      }
    }
    return maxParametersCount;
  }

  /**
   * Gathers the per-method matchers for one bucket, rejecting a method whose parameter type names
   * equal an earlier one, and keeping at most one TrueMethodMatcher apart from the rest.
   */
  private static class UniqueMethodMatchersCollector {

    private TrueMethodMatcher _trueMatcher = null;
    private final ArrayList<AbstractMethodMatcher> _notTrueMatchers = new ArrayList<AbstractMethodMatcher>();
    private final Set<CheckKey> _checkMap = new HashSet<CheckKey>();

    AbstractMethodMatcher addMatcher( IModelMethod method, Map associatedObjectsMap , IMatchListener listener ) {
      CheckKey key = new CheckKey( method );
      // Set.add returns false for a repeated key, so two methods with identical parameter type
      // name arrays in the same bucket abort construction with a runtime exception.
      if( !_checkMap.add( key ) ) {
        throw new ParasoftRuntimeException(
            "Error: several matchers with the same properties for the same signature." );
      }

      AbstractMethodMatcher matcher =
        MethodParameterTypeNamesMatcher.create( method, associatedObjectsMap, listener );
      addMatcher( matcher );
      return matcher;
    }

    public void addMatcher( AbstractMethodMatcher matcher ) {
      // Only one TrueMethodMatcher is allowed; it is held back so that getMatchers can place it
      // last.
      if( matcher instanceof TrueMethodMatcher ) {
        if( _trueMatcher != null ) {
          throw new ParasoftRuntimeException(
              "Error: several TrueMethodMatchers for one method signature." );
        }
        _trueMatcher = (TrueMethodMatcher) matcher;
      } else {
        _notTrueMatchers.add( matcher );
      }
    }

    public AbstractMethodMatcher[] getMatchers() {
      // Reserves one extra slot for the TrueMethodMatcher when one is present.
      int arraySize = ( _trueMatcher != null ) ? _notTrueMatchers.size() + 1 : _notTrueMatchers.size();
      if( arraySize == 0 ) {
        return EMPTY_MATCHERS;
      }
      // The array passed in is at least as large as the list, so toArray fills it in list order
      // and the extra slot, if any, is overwritten with the TrueMethodMatcher below.
      AbstractMethodMatcher[] returnArray = _notTrueMatchers.toArray( new AbstractMethodMatcher[ arraySize ] );
      if( _trueMatcher != null ) {
        returnArray[ _notTrueMatchers.size() ] = _trueMatcher;
      }
      return returnArray;
    }

    /**
     * Set key that compares methods by their parameter general type names, position by position; a
     * null name equals only another null.
     */
    private static class CheckKey {
      private final String[] _parameterTypeNames;

      CheckKey( IModelMethod method ) {
        _parameterTypeNames = method.getParameterGeneralTypeNames();
      }

      @Override
      public int hashCode() {
        // Starts from the array length and adds 31 times each name's hash, counting null as 0, so
        // arrays that equals accepts get equal hashes.
        int result = _parameterTypeNames.length;
        for( int i = 0; i < _parameterTypeNames.length; ++i ) {
          result += 31*( ( _parameterTypeNames[ i ] != null ) ? _parameterTypeNames[ i ].hashCode() : 0 );
        }
        return result;
      }

      @Override
      public boolean equals( Object obj ) {
        if( obj == null ) {
          return false;
        }
        String[] otherParameterTypeNames = ((CheckKey)obj)._parameterTypeNames;
        if( otherParameterTypeNames.length != _parameterTypeNames.length ) {
          return false;
        }
        for( int i = 0; i < _parameterTypeNames.length; ++i ) {
          if( !UObject.equals( otherParameterTypeNames[ i ], _parameterTypeNames[ i ] ) ) {
            return false;
          }
        }
        return true;
      }
    }

    private static final AbstractMethodMatcher[] EMPTY_MATCHERS = new AbstractMethodMatcher[0];
  }
}
