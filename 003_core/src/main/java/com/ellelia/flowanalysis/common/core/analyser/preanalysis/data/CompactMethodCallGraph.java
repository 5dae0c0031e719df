package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.MethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.LinkedValuesMultiMap;
import com.ellelia.flowanalysis.common.util.collections.MapWithComparator;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see IMethodCallGraph
 */
public abstract class CompactMethodCallGraph implements IMethodCallGraph {

  /**
   * A map of type to all types that implements / descends directly (shallowly) from a given type.
   */
  private MultiMap<String, String> _shallowSubtypesMap = null;

  /**
   * A map of type to all types that implements / descends directly or indirectly from a given type.
   */
  private MultiMap<String, String> _subTypesMap = null;

  /**
   * A map from method identifier to method's id.
   * <p>
   * Map elements are those methods which are called in project scope properly translated and for
   * which CFGs are available.
   */
  private final Map<String, String> _methodIdentifierToIdMap;

  /** Repository for CFGs representing analyzed methods in a form of a compact CFG. */
  protected final IAggregatedGraphsRepository _graphsRepository;

  /** Provider for virtual calls in the project. */
  private final CompactVirtualMethodCallsProvider _virtualCallsProvider;

  /** A map from a method call to the set of methods it may target. */
  private final Map<CallTarget, IModelMethod[]> _overridingMethodsMap;

  /** A map from a (target_method, target_type) to set of overriding methods ids */
  private final MultiMap<Pair<String, String>, String> _targetsMap =
    new MultiMap<Pair<String, String>, String>();

  /**
   * Creates the obj.
   * @param languageElementComparator - comparator of language elements.
   * @param graphsRepository - repository for CFGs.
   * @param shallowSubtypesMap - map of types to their direct subtypes.
   * @param methodIdToIdentifierMap - map from method identifier to method id.
   */
  public CompactMethodCallGraph(IObjectComparator<Object> languageElementComparator,
                                IAggregatedGraphsRepository graphsRepository,
                                MultiMap<String, String> shallowSubtypesMap,
                                Map<String, String> methodIdToIdentifierMap) {

    // The map is taken as passed, so types added to it later by the builder are seen here too,
    // until their subtypes have been cached.
    _shallowSubtypesMap = shallowSubtypesMap;
    _subTypesMap = new LinkedValuesMultiMap<String, String>();
    _graphsRepository = graphsRepository;
    _methodIdentifierToIdMap = methodIdToIdentifierMap;
    _virtualCallsProvider = new CompactVirtualMethodCallsProvider();
    // Targets are keyed by CallTarget through the language element comparator, so equal calls from
    // different CFG copies share one entry.
    _overridingMethodsMap = MapWithComparator.<CallTarget, IModelMethod[]> createHashMap(500,
                                                                                        new MethodCallGraph.MethodCallTargetComparator(languageElementComparator));

  }

  /**
   * Each compact call is resolved to its full CFG by method identifier, version and element count,
   * and the element at the call's index is read back.
   */
  @Override
  public synchronized List<IMethodCall> getMethodCallsToMethod(IModelMethod method) {
    List<IMethodCall> result = new ArrayList<IMethodCall>();
    for (ICompactMethodCall compactMethodCall : getMethodCallsToMethodFromUniqueId(method.getUniqueKey())) {

      ICompactCfg compactCfg = compactMethodCall.getCompactCfg();

      // get full CFG
      ICfgIdentifier cfgIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(),
                                                                                 compactCfg.getVersion(),
                                                                                 compactCfg.getNoOfElements());
      IControlFlowElement cfe = _graphsRepository.retrieve(cfgIdentifier).getCfe(compactMethodCall.getIndex());
      // A non-call element at the stored index means the compact data and the retrieved CFG
      // disagree; it is logged and left out of the result.
      if (cfe instanceof IMethodCall) {
        result.add((IMethodCall) cfe);
      } else {
        Logger.INSTANCE.error("Retrieved element which is not method call! - method identifier "
                              + compactCfg.getMethodIdentifier());
      }
    }
    return result;
  }

  /**
   * Methods are collected in a LinkedHashSet, so a caller with several calls to the method appears
   * once, in first-seen order.
   */
  @Override
  public IModelMethod[] getMethodsCallingMethod(IModelMethod method) {
    Set<IModelMethod> result = new LinkedHashSet<IModelMethod>();
    for (ICompactMethodCall compactMethodCall : getMethodCallsToMethodFromUniqueId(method.getUniqueKey())) {
      ICompactCfg compactCfg = compactMethodCall.getCompactCfg();
      result.add((IModelMethod) ULanguageRepository.retrieveOrRead(compactCfg.getMethodUniqueId()));
    }
    return result.toArray(new IModelMethod[result.size()]);
  }

  /**
   * Returns all method calls to method denoted by <code>sMethodUniqueId</code>.
   * @param sMethodUniqueId - uid of analysed method.
   * @return all method calls to method denoted by <code>sMethodUniqueId</code>.
   */
  public List<ICompactMethodCall> getMethodCallsToMethodFromUniqueId(String sMethodUniqueId) {
    ICompactMethod compactMethod = CompactLanguageElementsCache.INSTANCE.getMethod(sMethodUniqueId);
    return getMethodCallsToMethodFromIdentifier(compactMethod.getIdentifier());
  }

  /**
   * Returns all method calls to method denoted by <code>sMethodIdentifier</code>.
   * @param sMethodIdentifier - identifier of analysed method.
   * @return all method calls to method denoted by <code>sMethodIdentifier</code>.
   */
  public abstract List<ICompactMethodCall> getMethodCallsToMethodFromIdentifier(String sMethodIdentifier);

  /*
   * (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getPossibleCallTargets(com.ellelia.flowanalysis.common.cfg.element.IMethodCall)
   */
  @Override
  public synchronized IModelMethod[] getPossibleCallTargets(IMethodCall methodCall) {
    // A target resolved earlier through the CallTarget overload wins over the string-keyed results
    // of the compact overload.
    IModelMethod[] aOverridingMethods = _overridingMethodsMap.get(new CallTarget(methodCall));
    if (aOverridingMethods == null) {
      // check if it is provided directly
      String sTargetMethod = methodCall.getTargetMethod().getUniqueKey();
      ITyped targetObject = methodCall.getTargetObject();
      // The target type key must be built the same way as in CompactMethodsCallFactory.create, or
      // the lookup in _targetsMap misses.
      String sTargetObject = targetObject == null ? null
        : CompactMethodsCallFactory.getTypeUniqueKey(targetObject.getType());
      Set<String> methods = _targetsMap.get(new Pair<String, String>(sTargetMethod, sTargetObject));
      if (methods == null) {
        // no targets computed, only the declared target is known
        return new IModelMethod[] { methodCall.getTargetMethod() };
      }

      // This runs only if the compact overload was called before for the same method and target
      // type pair.
      return getMethods(methods.toArray(new String[methods.size()]));
    } else {
      // return computed targets
      return aOverridingMethods;
    }

  }


  /*
   * (non-Javadoc)
   * @see
   * com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getPossibleCallTargets(com.ellelia.flowanalysis
   * .common.cfg.element.CallTarget)
   */
  @Override
  public synchronized IModelMethod[] getPossibleCallTargets(CallTarget target) {
    // The result is computed once per target and cached, so later changes to the graph are not
    // reflected for targets already asked for.
    IModelMethod[] aOverridingMethods = _overridingMethodsMap.get(target);
    if (aOverridingMethods == null) {
      aOverridingMethods =
        _virtualCallsProvider.getPotentiallyCalledMethodsDuringAnalyse(target, this, _graphsRepository);
      _overridingMethodsMap.put(target, aOverridingMethods);
    }
    return aOverridingMethods;
  }

  /**
   * Resolves a compact call by its declared target method and the type of its target object; see
   * the string overload.
   */
  public String[] getPossibleCallTargets(ICompactMethodCall compactMethodCall) {

    String sTargetMethodUniqueId = compactMethodCall.getTargetSourceMethodUniqueId();
    String sTargetObjectTypeId = compactMethodCall.getTargetObjectTypeId();
    return getPossibleCallTargets(sTargetMethodUniqueId, sTargetObjectTypeId);
  }

  /**
   * Results are merged into _targetsMap rather than replacing it, so repeated calls only add
   * targets; the returned array is just this call's result.
   */
  public synchronized String[] getPossibleCallTargets(String sTargetMethodUniqueId, String sTargetObjectTypeId) {
    String[] asMethods =
      _virtualCallsProvider.getPotentiallyCalledMethods(sTargetMethodUniqueId,
                                                        getSubtypes(sTargetObjectTypeId),
                                                        _graphsRepository);
    // save the computed results
    Pair<String, String> entry = new Pair<String, String>(sTargetMethodUniqueId, sTargetObjectTypeId);
    Set<String> methods = _targetsMap.get(entry);
    if (methods == null) {
      methods = new LinkedHashSet<String>();
      _targetsMap.put(entry, methods);
    }
    for (String sMethod : asMethods) {
      methods.add(sMethod);
    }
    return asMethods;
  }

  /**
   * Returns null for methods whose identifier was never recorded, so callers can get null entries.
   */
  private IModelMethod getMethodFromIdentifier(String sMethodIdentifier) {
    String sMethodId = _methodIdentifierToIdMap.get(sMethodIdentifier);
    if (sMethodId == null) {
      return null;
    }
    return (IModelMethod) ULanguageRepository.retrieveOrRead(sMethodId);
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getMethods()
   */
  @Override
  public List<IModelMethod> getMethods() {
    // The list may hold null for identifiers without a recorded id.
    List<IModelMethod> methods = new ArrayList<IModelMethod>();
    for (String sMethodIdentifier : getCalledMethodsIdentifiers()) {
      methods.add(getMethodFromIdentifier(sMethodIdentifier));
    }
    return methods;
  }

  /**
   * Returns identifiers of all called methods.
   * @return identifiers of all called methods.
   */
  public abstract List<String> getCalledMethodsIdentifiers();

  /**
   * Computes or returns previously computed subtypes of given typeUniqueId.
   * @param sType - type uid.
   * @return subtypes of given typeUniqueId.
   */
  public Set<String> getSubtypes(String sType) {
    // Subtypes are resolved recursively and cached per type; a type with no direct subtypes caches
    // an empty set, so later calls skip the shallow map.
    Set<String> subTypes = _subTypesMap.get(sType);
    if (subTypes == null) {
      Set<String> directSubTypes = _shallowSubtypesMap.get(sType);
      if (directSubTypes == null) {
        //just cache the empty value
        subTypes = new LinkedHashSet<String>();
        _subTypesMap.put(sType, subTypes);
        return subTypes;
      } else {
        // Direct subtypes are added before indirect ones; for A with direct B and C, and D under
        // B, the order is B, C, D.
        Collection<String> allSubtypes = new LinkedHashSet<String>();
        Collection<String> indrectSubTypes = new LinkedHashSet<String>();
        for (String sSubType : directSubTypes) {
          allSubtypes.add(sSubType);
          // The recursion assumes the subtype relation has no cycles; a cycle would recurse
          // without end, as the cache is filled only after the loop.
          indrectSubTypes.addAll(getSubtypes(sSubType));
        }
        allSubtypes.addAll(indrectSubTypes);
        // Cache
        _subTypesMap.addAll(sType, allSubtypes);
        // Read back from the map so the returned set is the cached one.
        subTypes = _subTypesMap.get(sType);

      }
    }
    return subTypes;
  }

  /**
   * Each id is resolved through the language repository, keeping the order of the input array.
   */
  public static IModelMethod[] getMethods(String[] aTargetMethodsIds) {
    List<IModelMethod> methods = new ArrayList<IModelMethod>();
    for (String sMethodId : aTargetMethodsIds) {
      methods.add((IModelMethod) ULanguageRepository.retrieveOrRead(sMethodId));
    }
    return methods.toArray(new IModelMethod[methods.size()]);
  }

}
