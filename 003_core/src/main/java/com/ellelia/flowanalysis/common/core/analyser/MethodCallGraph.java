/*
 * Answers two queries for analysis: which methods a call may reach, and which methods call a given
 * method. Targets for a CallTarget are computed lazily. The code resolves the virtual method,
 * expands the shallow subtype map into transitive subtype lists cached in _subTypesMap, and
 * collects matching methods from non-interface subtypes. Each result is cached in
 * _overridingMethodsMap. The IMethodCall overload only reads that cache and falls back to the
 * call's declared target. The caller map is supplied from outside through
 * initMethodsCallingMethodMap; before that call, every caller lookup yields an empty array.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.utils.UConfiguration;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.MapWithComparator;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Class to get the possible call targets for a call, and the calling methods for a given method.
 */
public abstract class MethodCallGraph implements IMethodCallGraph, Serializable {

  private static final long serialVersionUID = 2252372231306461864L;

  /**
   * Cache of computed targets, keyed through MethodCallTargetComparator. Two CallTargets share an
   * entry when their types are equal under the language comparator, their methods are equal, and
   * their type-parameter entries match.
   */
  private final Map<CallTarget, IModelMethod[]> _overridingMethodsMap;
  /**
   * Transitive subtype lists keyed by type; a type with no known subtypes is never stored here, so
   * its lookup is repeated each time.
   */
  private final Map<IModelType, IModelType[]> _subTypesMap;
  /**
   * Maps each type to its direct subtypes; it is only read here, never changed.
   */
  private final MultiMap<IModelType, IModelType> _shallowSubtypesMap;

  /**
   * Stays null until initMethodsCallingMethodMap is called.
   */
  private Map<IModelMethod, IModelMethod[]> _methodsCallingMethodMap;

  /**
   * @param languageElementComparator - comparator for language elements used in calls.
   * @param shallowSubtypesMap - shallow subtypes map (initially only direct known subtypes).
   */
  protected MethodCallGraph( IObjectComparator languageElementComparator,
                             MultiMap<IModelType, IModelType> shallowSubtypesMap )
  {
    _methodsCallingMethodMap = null;

    _shallowSubtypesMap = shallowSubtypesMap;
    // Keys are compared through languageElementComparator rather than their own equals and
    // hashCode.
    _subTypesMap = MapWithComparator.createHashMap( _INITIAL_MAP_SIZE, languageElementComparator );
    _overridingMethodsMap =
      MapWithComparator.createHashMap( _INITIAL_MAP_SIZE,
                                       new MethodCallTargetComparator( languageElementComparator ) );
  }

  @Override
  public synchronized IModelMethod[] getPossibleCallTargets( IMethodCall targetMethodCall ) {
    // Only reads the cache and never computes. A call whose CallTarget was not resolved earlier
    // gets a fresh one-element array holding its declared target.
    IModelMethod[] aOverridingMethods = _overridingMethodsMap.get( new CallTarget( targetMethodCall ) );
    if( aOverridingMethods == null ) {
      return new IModelMethod[]{ targetMethodCall.getTargetMethod() };
    }
    return aOverridingMethods;
  }

  @Override
  public synchronized IModelMethod[] getPossibleCallTargets( CallTarget target ) {
    IModelMethod[] aOverridingMethods = _overridingMethodsMap.get( target );
    if( aOverridingMethods == null ) {
      // Once computed, the same array instance is returned on every later lookup of an equal
      // target.
      aOverridingMethods = findOverridingMethods( target );
      _overridingMethodsMap.put( target, aOverridingMethods );
    }
    return aOverridingMethods;
  }

  @Override
  public IModelMethod[] getMethodsCallingMethod( IModelMethod method ) {
    // Covers the window before initMethodsCallingMethodMap has been called.
    if( _methodsCallingMethodMap == null ) {
      return IModelMethod.EMPTY;
    }

    IModelMethod[] result = _methodsCallingMethodMap.get( method );
    if( result == null ) {
      return IModelMethod.EMPTY;
    } else {
      return result;
    }
  }

  /**
   * Stores the reference as given, so later changes to the map are visible to
   * getMethodsCallingMethod.
   */
  public void initMethodsCallingMethodMap( Map<IModelMethod, IModelMethod[]> methodsCallingMethodMap ) {
    _methodsCallingMethodMap = methodsCallingMethodMap;
  }

  /**
   * Builds the list recursively, with direct subtypes first and indirect ones after. Example: if A
   * has direct subtypes B and C, and both have D, the result is [B, C, D]; D appears once because
   * of the LinkedHashSet.
   */
  private IModelType[] getSubtypes( IModelType type ) {
    IModelType[] subtypes = _subTypesMap.get( type );
    if( subtypes == null ) {
      Collection<IModelType> directSubTypes = _shallowSubtypesMap.get( type );
      // No entry means no known subtypes: EMPTY is returned uncached.
      if( directSubTypes == null ) {
        // note, empty result is not stored in _subTypesMap
        return IModelType.EMPTY;
      }

      Collection<IModelType> allSubtypes = new LinkedHashSet<IModelType>();
      Collection<IModelType> indrectSubTypes = null;
      for( IModelType subType : directSubTypes ) {
        allSubtypes.add( subType );

        // Reuses the subtypes variable for each child's list; it is overwritten below before being
        // returned.
        subtypes = getSubtypes( subType );
        int subtypesCount = subtypes.length;
        if( subtypesCount > 0 ) {
          if( indrectSubTypes == null ) {
            indrectSubTypes = UCollection.createLinkedHashSet( subtypesCount );
          }
          indrectSubTypes.addAll( Arrays.asList( subtypes ) );
        }
      }

      // indirect subtypes follow all direct ones
      if( indrectSubTypes != null ) {
        allSubtypes.addAll( indrectSubTypes );
      }

      subtypes = new IModelType[allSubtypes.size()];
      // toArray fills the sized array, so subtypes now holds exactly the cached array.
      _subTypesMap.put( type, allSubtypes.toArray( subtypes ) );
    }

    // Logs only when BD_DUMP_TYPE_HEIRARCHY is set and occurs within the type's name.
    if( _LOG_TYPE_HIERARCHY != null && type.getName().indexOf( _LOG_TYPE_HIERARCHY ) != -1 ) {
      // The lambda needs an effectively final copy of subtypes.
      final IModelType[] finalSubtypes = subtypes;
      Logger.INSTANCE.debug( () -> "Subtypes for " + type + ": " + UArrays.toString( finalSubtypes ) );
    }

    return subtypes;
  }

  /**
   * A candidate is added only when all of the following hold: it has a CFG, language tools match
   * it to the resolved virtual method, and each parameter index present in the target's
   * type-parameter map is assignable from the recorded type. Indices absent from the map are not
   * checked. Example: map {1: String} and candidate parameters (Object, Integer) give k=0 skipped,
   * then k=1 failing, so the candidate is rejected.
   */
  private void checkMethod( IModelMethod method,
                            IModelMethod candidateMethod,
                            Collection<IModelMethod> result,
                            CallTarget target )
  {
    if( !isCfgAvailable( candidateMethod ) ) {
      return;
    }

    if( FAExtensions.getCfgLanguageTools().isMatchingVirtualMethod( method, candidateMethod ) ) {
      Map<Integer, IModelGeneralType> targetParameters = target.getTypeParameterTypes();
      boolean checkParameters = true;

      IModelGeneralType[] virtualParameters = candidateMethod.getParameterGeneralTypes();
      for( int k = 0; k < virtualParameters.length; k++ ) {
        IModelGeneralType targetParam = targetParameters.get( Integer.valueOf( k ) );
        if( targetParam != null && !UModelGeneralType.isAssignableFrom( virtualParameters[k], targetParam ) ) {
          checkParameters = false;
          break;
        }
      }

      if( checkParameters ) {
        result.add( candidateMethod );
      }
    }
  }

  private IModelMethod[] findOverridingMethods( CallTarget target ) {
    // stop runs in finally, so every return path, including the early ones, is measured.
    _OVERRIDEN_METHODS_PROFILER.start();

    try {
      IModelType targetType = target.getType();
      IModelMethod targetMethod = target.getMethod();
      // A final target method cannot be overridden, so no search is needed.
      if( UFlags.isFinal( targetMethod.getFlags() ) ) {
        return new IModelMethod[]{ targetMethod };
      }

      IModelMethod method;
      try {
        // The resolved method may differ from the target's own method. If resolution fails, the
        // target method alone is returned.
        method = FAExtensions.getCfgLanguageTools().findMatchingVirtualMethod( target );
      } catch( LanguageModelException lme ) {
        Logger.INSTANCE.debug( lme.getMessage() );
        return new IModelMethod[]{ targetMethod };
      }

      if( UFlags.isFinal( method.getFlags() ) || shouldSuppressOverridingMethodsSearch( targetType ) ) {
        // note, final method doesn't have overriding methods
        // note, for some types the search for overriding methods is suppressed by configuration
        return new IModelMethod[]{ method };
      } else {
        // Subtypes are taken from the call's static type, not from the resolved method's declaring
        // type.
        IModelType[] aSubTypes = getSubtypes( targetType );
        Collection<IModelMethod> result = new LinkedHashSet<IModelMethod>( aSubTypes.length + 1 );
        IModelMethod[] aMethods;
        for( int i = 0; i < aSubTypes.length; i++ ) {
          IModelType subType = aSubTypes[i];

          // Interfaces are skipped because only concrete class members are collected.
          if( UFlags.isInterface( subType.getFlags() ) ) {
            continue;
          }

          aMethods = subType.getMethods();
          for( int j = 0; j < aMethods.length; j++ ) {
            checkMethod( method, aMethods[j], result, target );
          }
        }

        // The resolved method always ends the list, unless a subtype search already placed it
        // earlier. It is added even without a CFG check.
        result.add( method );

        return UModelMethod.toArray( result );
      }
    } finally {
      _OVERRIDEN_METHODS_PROFILER.stop();
    }
  }

  private static boolean shouldSuppressOverridingMethodsSearch( IModelType targetType ) {
    return UConfiguration.getTypeInfoProvider().shouldSuppressOverridingMethodsSearch( targetType );
  }

  private boolean isCfgAvailable( IModelMethod targetMethod ) {
    if( UModelMethod.isBodyless( targetMethod ) ) {
      return false;
    }
    return Configuration.getScopedMethodInfoProvider().getMethodInfo( targetMethod ).getCfgIdentifiers().length > 0;
  }

  private static final PerformanceMeter _OVERRIDEN_METHODS_PROFILER =
    UProfiler.getMeter( "MethodCallsMap.getMethodsThatOverwrites" );

  /**
   * Read once at class initialization; a null value turns the hierarchy logging off.
   */
  private static final String _LOG_TYPE_HIERARCHY = USystem.getPropOrEnv( "BD_DUMP_TYPE_HEIRARCHY" );

  /**
   * Initial size of internal maps
   */
  public static final int _INITIAL_MAP_SIZE = 500;

  /**
   * Comparator for call targets used as keys of the overriding methods map.
   */
  public static class MethodCallTargetComparator implements IObjectComparator<CallTarget>, Serializable {

    private static final long serialVersionUID = 4737097069472979979L;

    private final IObjectComparator<Object> _languageElementComparator;

    /**
     * @param languageElementComparator - comparator for language elements used in calls.
     */
    public MethodCallTargetComparator( IObjectComparator<Object> languageElementComparator ) {
      _languageElementComparator = languageElementComparator;
    }

    @Override
    public boolean equals( CallTarget first, CallTarget second ) {
      CallTarget firstTarget = first;
      CallTarget secondTarget = second;
      if( (_languageElementComparator.equals( firstTarget.getType(), secondTarget.getType() ))
          && firstTarget.getMethod().equals( secondTarget.getMethod() ) )
      {
        // The equal-size check guarantees secondIt.next() never runs past the end in the loop
        // below.
        if( first.getTypeParameterTypes().size() != second.getTypeParameterTypes().size() ) {
          return false;
        }
        Iterator<Map.Entry<Integer, IModelGeneralType>> firstIt = first.getTypeParameterTypes().entrySet().iterator();
        Iterator<Map.Entry<Integer, IModelGeneralType>> secondIt =
          second.getTypeParameterTypes().entrySet().iterator();
        while( firstIt.hasNext() ) {
          Map.Entry<Integer, IModelGeneralType> firstEntry = firstIt.next();
          Map.Entry<Integer, IModelGeneralType> secondEntry = secondIt.next();

          if( !firstEntry.getKey().equals( secondEntry.getKey() )
              || !firstEntry.getValue().equals( secondEntry.getValue() ) )
          {
            return false;
          }
        }

        return true;
      }
      return false;
    }

    @Override
    public int hashCode( CallTarget element ) {
      CallTarget target = element;
      IModelType targetType = target.getType();
      // A null type contributes 31 in place of the comparator hash.
      int res =
        ((targetType == null) ? 31 : _languageElementComparator.hashCode( targetType ))
          ^ target.getMethod().hashCode();

      Iterator<Map.Entry<Integer, IModelGeneralType>> it =
        element.getTypeParameterTypes().entrySet().iterator();
      while( it.hasNext() ) {
        Map.Entry<Integer, IModelGeneralType> entry = it.next();
        // Entries are folded in iteration order. Example: for hash h and a single entry (0, T),
        // res = (h*31 + 0)*31 + T.hashCode() = h*961 + T.hashCode().
        res = ((res * 31 + entry.getKey().hashCode()) * 31) + entry.getValue().hashCode();
      }

      return res;
    }
  }
}
