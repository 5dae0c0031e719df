package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.LinkedValuesMultiMap;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builder for {@link CompactMethodCallGraph} object of {@link ICompactPreanalysisBuilder}
 * framework.
 */
public abstract class CompactMethodCallGraphBuilder implements ICompactPreanalysisBuilder {

  /**
   * A map of type to all types that implements / descends directly (shallowly) from a given type.
   */
  protected final MultiMap<String, String> _shallowSubtypesMap;

  /**
   * A map from method identifier to method's id.
   * <p>
   * Map elements are those methods which are called in project scope properly translated and for
   * which CFGs are available.
   */
  protected final Map<String, String> _methodIdentifierToIdMap;

  /** Repository for CFGs representing analyzed methods in a form of a compact CFG. */
  protected final IAggregatedGraphsRepository _graphsRepository;

  /**
   * comparator of language elements used when create the method call graph.
   */
  protected final IObjectComparator<Object> _languageElementComparator;

  /**
   * set of uids of visited types.
   */
  private final Set<String> _visitedTypes = new HashSet<String>();

  /**
   * Creates the obj.
   * @param graphsRepository - repository for CFGs.
   * @param languageElementComparator - comparator of language elements.
   */
  public CompactMethodCallGraphBuilder(IAggregatedGraphsRepository graphsRepository,
                                       IObjectComparator<Object> languageElementComparator) {
    // Linked maps keep insertion order, so subtypes and recorded methods come out in the order the
    // graphs were analyzed.
    _shallowSubtypesMap = new LinkedValuesMultiMap<String, String>();
    _methodIdentifierToIdMap = new LinkedHashMap<String, String>();
    _graphsRepository = graphsRepository;
    _languageElementComparator = languageElementComparator;
  }

  /**
   * If method call is virtual, this method implementation might remember it for virtual calls
   * provider.
   * @param methodCall - analyzed method call.
   * @see CompactVirtualMethodCallsProvider
   */
  protected abstract void rememberVirtualCall(ICompactMethodCall methodCall);

  /**
   * Adds method call to method identified by <code>methodIdentifier</code>.
   * <p>
   * <code>methodIdentifier</code> identifies the called method, for which a CFG is available.
   * @param methodIdentifier - identifier of the called method.
   * @param methodCall - method call to be added to {@link CompactMethodCallGraph}.
   */
  protected abstract void addMethodCall(String methodIdentifier, ICompactMethodCall methodCall);

  /**
   * Returns created so far method call graph.
   * @return created so far method call graph.
   */
  public abstract IMethodCallGraph getMethodCallGraph();

  /**
   * Each type is handled once; it is marked visited before the lookup, so a type missing from the
   * cache is not looked up again.
   */
  private void processType(String sTypeId) {
    if (_visitedTypes.contains(sTypeId)) {
      return;
    }
    _visitedTypes.add(sTypeId);
    // add all types which subtypes given type.
    ICompactType type = CompactLanguageElementsCache.INSTANCE.getType(sTypeId);
    if (type == null) {
      return;
    }
    // Each supertype gets this type as a direct subtype; indirect ones are worked out later by
    // CompactMethodCallGraph.getSubtypes.
    for (String sSuperTypeId : type.getSuperTypes()) {
      _shallowSubtypesMap.add(sSuperTypeId, sTypeId);
    }

  }

  /**
   * Records the containing type's supertype links, then sorts each call in the graph into a
   * virtual call or a direct edge.
   */
  @Override
  public void analyzeGraph(ICompactCfg compactCfg) {

    ICompactMethod method =
      CompactLanguageElementsCache.INSTANCE.getMethod(compactCfg.getMethodUniqueId());
    String sTypeId = method.getContainingType();
    if (sTypeId != null) {
      processType(sTypeId);
    }
    for (ICompactMethodCall compactMethodCall : compactCfg.getMethodCalls()) {

      // virtual call flag
      if ((compactMethodCall.getFlags() & UCfeFlags.CALL_VIRTUAL) != 0) {
        // Virtual calls are handed to the subclass and are not added as direct edges here, since
        // their targets depend on the runtime type.
        rememberVirtualCall(compactMethodCall);
      } else {
        // Non-virtual calls become edges only when the target has a CFG; calls into binary,
        // abstract or native methods are dropped.
        addCallIfCfgAvailable(compactMethodCall.getTargetSourceMethodUniqueId(), compactMethodCall);
      }
    }

  }

  /**
   * Writes the call graph and the shallow subtype map to the dumper, with each map sorted before
   * it is dumped.
   */
  @Override
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    dumper.startDumpingAnalyser("MethodCallGraphBuilder_results");
    Map<IModelMethod, IMethodCall[]> methodCallsMap =
      new HashMap<IModelMethod, IMethodCall[]>();
    IMethodCallGraph callGraph = getMethodCallGraph();
    // getMethods can return null entries for identifiers without an id, which would then be used
    // as map keys.
    for (IModelMethod method : callGraph.getMethods()) {
      List<IMethodCall> methodCalls = callGraph.getMethodCallsToMethod(method);
      methodCallsMap.put(method, methodCalls.toArray(new IMethodCall[methodCalls.size()]));
    }
    dumper.sortAndDumpMap(methodCallsMap, "Method_calls_map");
    
    Map<IModelMethod, IModelMethod[]> methodCallingMap =
        new HashMap<IModelMethod, IModelMethod[]>();
    for (IModelMethod method : callGraph.getMethods()) {
      methodCallingMap.put(method, callGraph.getMethodsCallingMethod(method));
    }
    dumper.sortAndDumpMap(methodCallingMap, "Method_calling_map");
    
    Map<IModelAtom, IModelAtom[]> shallowSubtypesMap =
      new HashMap<IModelAtom, IModelAtom[]>();
    for (Map.Entry<String, Set<String>> entry : _shallowSubtypesMap.entrySet()) {
      IModelAtom type = ULanguageRepository.retrieveOrRead(entry.getKey());
      IModelAtom[] aSubtypes = new IModelAtom[entry.getValue().size()];
      int index = 0;
      for (String sId : entry.getValue()) {
        aSubtypes[index++] = ULanguageRepository.retrieveOrRead(sId);
      }
      shallowSubtypesMap.put(type, aSubtypes);
    }
    dumper.sortAndDumpMap(shallowSubtypesMap, "Shallow_subtypes_map");
    
    dumper.endDumpingAnalyser();
  }

  /**
   * @param method - compact method.
   * @param graphsRepository - repository for CFGs.
   * @return whether a CFG is available for the given method.
   */
  public static boolean isCfgAvailable(ICompactMethod method, IAggregatedGraphsRepository graphsRepository) {

    // Binary, abstract and native methods have no body to build a CFG from, so the repository is
    // not asked for them.
    if (method == null || method.isBinary() || UFlags.isAbstract(method.getFlags())
        || UFlags.isNative(method.getFlags())) {

      return false;
    }
    // check if CFG for the method is available.
    IMethodInfo info = graphsRepository.getMethodInfoRepository().retrieve(method.getIdentifier());
    // Method info with no CFG identifiers counts as unavailable.
    return info != null && info.getCfgIdentifiers().length > 0;
  }

  private void addCallIfCfgAvailable(String sMethodUniqueId, ICompactMethodCall call) {

    ICompactMethod method =
      CompactLanguageElementsCache.INSTANCE.getMethod(sMethodUniqueId);

    if (isCfgAvailable(method, _graphsRepository)) {
      addMethodCall(method.getIdentifier(), call);
      // Only the first id seen for an identifier is kept.
      if (!_methodIdentifierToIdMap.containsKey(method.getIdentifier())) {
        _methodIdentifierToIdMap.put(method.getIdentifier(), method.getId());
      }
    }
  }

}
