/*
 * Holds the read-only control flow graph of one method. On top of the leader and terminals kept by
 * ROCfg, it records the language, the method identifier, the parameter scope, the flags and a flat
 * array of all elements. That array gives each element one index, and getCfe, getCfeIndex and the
 * cached shortest distances all use it. The version, identifier, distances and complexity are
 * computed on first request and then cached. processCfg and readCfg handle the fields in the same
 * order, and readCfg rebuilds each element's incoming links from the outgoing ones.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.dumper.BasicCfgXmlDumper;
import com.ellelia.flowanalysis.common.cfg.element.AbstractControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.iterator.CfgShortestWeightPathFinder;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.scales.HeavyCallsCfeScales;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.cfg.visitor.CfgComplexityEvaluator;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.util.Convert;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MethodCfg extends ROCfg implements IMethodCfg {

  private static final long serialVersionUID = 1L;

  private String _sLanguage;
  private int _languageVersion;
  private IModelId<IModelMethod> _method = null;
  private MethodParameterScope _paramScope = null;
  /**
   * The order comes from the inherited iterator at construction, or from the stored order after
   * readCfg. Every index-based lookup and the distances array follow this order.
   */
  private IControlFlowElement[] _elements = null;
  /**
   * Built on demand by getCfeIndex; serialised with the graph, so a deserialised graph has a map
   * rather than null. processCfg does not write it out.
   */
  private final Map<IControlFlowElement, Integer> _cfe2id = new HashMap<>();
  /**
   * Volatile so the double-checked lazy fill in getShortestDistance publishes a fully built array;
   * entry i is the distance of _elements[i].
   */
  private volatile int[] _distances = null;
  private char _flags = 0;
  /**
   * Null until the constructor supplies it, readCfg reads it back, or the first getCfgVersion call
   * computes it.
   */
  private String _sCfgVersion;
  private ICfgIdentifier _identifier;
  /**
   * Serialised with the graph, so after deserialisation it holds the unknown marker or the
   * computed value, never the default 0.
   */
  private int _complexity = _UNKNOWN_COMPLEXITY;

  private static final String _LANGUAGE = "lang"; //$NON-NLS-1$
  private static final String _LANGUAGE_VERSION = "langVer"; //$NON-NLS-1$
  private static final String _METHOD = "method"; //$NON-NLS-1$
  private static final String _PARAM_SCOPE = "paramScope"; //$NON-NLS-1$
  private static final String _ELEMENTS = "elements"; //$NON-NLS-1$

  /**
   * Marks complexity as not yet evaluated; getComplexity compares against it.
   */
  private static final int _UNKNOWN_COMPLEXITY = -1;

  public MethodCfg() {
    // no-op
  }

  public MethodCfg(
    String sLanguage,
    int languageVersion,
    IModelMethod method,
    MethodParameterScope paramScope,
    IControlFlowElement leader,
    IPossibleTerminal[] aTerminals) {
    // Passes zero flags and, through the next constructor, a null version, so getCfgVersion
    // computes the version later.
    this(sLanguage, languageVersion, method, paramScope, leader, aTerminals, (char)0);
  }

  public MethodCfg(
    String sLanguage,
    int languageVersion,
    IModelMethod method,
    MethodParameterScope paramScope,
    IControlFlowElement leader,
    IPossibleTerminal[] aTerminals,
    char flags) {
    this(sLanguage, languageVersion, method, paramScope, leader, aTerminals, flags, null);
  }

  public MethodCfg(
    String sLanguage,
    int languageVersion,
    IModelMethod method,
    MethodParameterScope paramScope,
    IControlFlowElement leader,
    IPossibleTerminal[] aTerminals,
    char flags,
    String sVersion) {
    // initializeElements below walks this graph with the inherited iterator, so super stores the
    // leader and terminals before it runs.
    super(leader, aTerminals);
    _sLanguage = sLanguage;
    _languageVersion = languageVersion;
    // Keeps an identifier rather than the model; getMethod resolves it back on each call.
    _method = ModelIdFactory.getModelIdentifier(method);
    _paramScope = paramScope;
    _elements = initializeElements();
    _flags = flags;
    _sCfgVersion = sVersion;
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.IMethodCfg#getLanguage()
   */
  @Override
  public final String getLanguage() {
    return _sLanguage;
  }

  @Override
  public final int getLanguageVersion() {
    return _languageVersion;
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.IMethodCfg#getMethod()
   */
  @Override
  public final IModelMethod getMethod() {
    return _method.getModel();
  }

  @Override
  public final MethodParameterScope getParameterScope() {
    return _paramScope;
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.IMethodCfg#getElements()
   */
  @Override
  public IControlFlowElement[] getElements() {
    return _elements;
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.IMethodCfg#getFlags()
   */
  @Override
  public char getFlags() {
    return _flags;
  }

  @Override
  public String getCfgVersion() {
    if (_sCfgVersion == null) {
      // UCfg derives the version from the graph, it is Base64-encoded and then kept, so later
      // calls return the same string without recomputing it.
      _sCfgVersion = Convert.toBase64String(UCfg.calculateCfgVersion(this));
    }
    return _sCfgVersion;
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.IMethodCfg#getCfe(int)
   */
  @Override
  public IControlFlowElement getCfe(int index) {
    // There is no range check: an index outside 0 to length-1 throws
    // ArrayIndexOutOfBoundsException.
    return _elements[index];
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.IMethodCfg#getCfeIndex(com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement)
   */
  @Override
  public int getCfeIndex(IControlFlowElement cfe) {
    // Size mismatch means the map is not built yet; after readCfg the map starts empty and is
    // filled here.
    if (_cfe2id.size() != _elements.length) {
      // The re-check under the lock lets only one thread fill the map; put overwrites existing
      // keys, so refilling the same pairs is harmless.
      synchronized (this) {
        if (_cfe2id.size() != _elements.length) {
          for (int i = 0; i < _elements.length; i++) {
            _cfe2id.put(_elements[i], i);
          }
        }
      }
    }
    // An element not in this graph gives -1, which is logged together with the method's full name,
    // its signature and the element itself.
    int result = _cfe2id.getOrDefault(cfe, -1);
    if (result == -1) {
      IModelMethod method = getMethod();
      Logger.INSTANCE.error("Cannot find CFE in CFG for: " + //$NON-NLS-1$
          UModelMethod.getFullMethodName(method, false) + UModelMethod.getMethodSignature(method));
      Logger.INSTANCE.error(cfe);
    }
    return result;
  }

  @Override
  public ICfgIdentifier getIdentifier() {
    if (_identifier == null) {
      // Computed once by UCfgIdentifier and kept for later calls.
      _identifier = UCfgIdentifier.get(this);
    }
    return _identifier;
  }

  @Override
  public int getShortestDistance(IControlFlowElement element) {
    if (_distances == null) {
      synchronized (this) {
        if (_distances == null) {
          // Distances for every element are computed in one pass; each later call is a plain array
          // read.
          _distances = calculateShortestDistances();
        }
      }
    }
    int index = getCfeIndex(element);
    // An element unknown to this graph gets the largest int instead of an exception.
    if (index < 0) {
      return Integer.MAX_VALUE;
    }
    return _distances[index];
  }

  @Override
  public int getComplexity() {
    if (_complexity == _UNKNOWN_COMPLEXITY) {
      synchronized (this) {
        if (_complexity == _UNKNOWN_COMPLEXITY) {
          // CfgComplexityEvaluator runs once. Because -1 is the pending marker, an evaluated
          // result of -1 would be evaluated again on the next call.
          _complexity = (new CfgComplexityEvaluator().evaluate(this));
        }
      }
    }
    return _complexity;
  }

  @Override
  public String toString() {
    return BasicCfgXmlDumper.getCfgScopelessDump(this, true);
  }

  private IControlFlowElement[] initializeElements() {
    ArrayList<IControlFlowElement> elements = new ArrayList<>();
    for (Iterator<IControlFlowElement> iterator = iterator(); iterator.hasNext();) {
      // The cast requires every element from the iterator to be an AbstractControlFlowElement;
      // setContainingGraph then links the element back to this graph.
      AbstractControlFlowElement cfe = (AbstractControlFlowElement)iterator.next();
      cfe.setContainingGraph(this);
      elements.add(cfe);
    }
    return elements.toArray(new IControlFlowElement[elements.size()]);
  }

  private int[] calculateShortestDistances() {
    // The path finder is set up for forward iteration, using the minimum path element count from
    // HeavyCallsCfeScales as edge weights.
    CfgShortestWeightPathFinder distanceProvider = CfgShortestWeightPathFinder.getShortestDistanceProvider(
        this,
        ForwardCfeIterationDirection.INSTANCE,
        HeavyCallsCfeScales.MIN_PATH_ELEMENTS_COUNT_PROVIDER);

    int[] result = new int[_elements.length];

    // result[i] lines up with _elements[i], which getShortestDistance relies on when it indexes by
    // getCfeIndex.
    for (int i = 0; i < _elements.length; i++) {
      IControlFlowElement element = _elements[i];
      result[i] = distanceProvider.getDistance(element);
    }

    return result;
  }

  ///////////////////////////////////////////////////////////////////////////
  // persistence
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void processCfg(ICfgProcessor processor) {
    // ROCfg writes the leader and terminals first; readCfg reads the same keys in the same
    // sequence.
    super.processCfg(processor);
    processor.processString(_sLanguage, _LANGUAGE);
    processor.processInt(_languageVersion, _LANGUAGE_VERSION);
    processor.processModelId(_method, _METHOD);
    processor.processScope(_paramScope, _PARAM_SCOPE);
    // The char flags are written as an int, and readCfg narrows them back with a cast.
    processor.processInt(_flags, "flags"); //$NON-NLS-1$
    processor.processCfeArray(_elements, _ELEMENTS);
    // Writes the field directly rather than calling getCfgVersion(), so a version never computed
    // is passed as null.
    processor.processString(_sCfgVersion, "cfgVersion"); //$NON-NLS-1$
  }

  @Override
  public void readCfg(ICfgReadProcessor reader) {
    super.readCfg(reader);
    _sLanguage = reader.readString(_LANGUAGE);
    _languageVersion = reader.readInt(_LANGUAGE_VERSION);
    _method = reader.readModel(_METHOD);
    _paramScope = (MethodParameterScope)reader.readScope(_PARAM_SCOPE);
    _flags = (char)reader.readInt("flags"); //$NON-NLS-1$
    _elements = reader.readCFEObjArray(_ELEMENTS);
    // Derives each element's incoming links from the outgoing links of the elements just read.
    resolvePreviousFlowElements();
    _sCfgVersion = reader.readString("cfgVersion"); //$NON-NLS-1$
  }

  /**
   * Resolves incoming flow elements using outgoing flow elements from the deserialized elements.
   */
  private void resolvePreviousFlowElements() {
    // Every element gets an entry first, so an element with no predecessors ends with an empty
    // array, and looking up a successor that belongs to this graph never returns null.
    Map<IControlFlowElement, List<IControlFlowElement>> previousElementsMap = new HashMap<>();
    for (IControlFlowElement element : _elements) {
      previousElementsMap.put(element, new ArrayList<>());
    }
    for (IControlFlowElement element : _elements) {
      for (IControlFlowElement nextElement : element.getPossibleNextFlowElements()) {
        // Inverts each edge; a successor outside _elements has no entry and throws
        // NullPointerException. Example: edges A to B, A to C and B to C give C the list [A, B] in
        // array order.
        previousElementsMap.get(nextElement).add(element);
      }
    }
    for (IControlFlowElement element : _elements) {
      List<IControlFlowElement> previousElements = previousElementsMap.get(element);
      IControlFlowElement[] aPreviousElements = previousElements.toArray(
          new IControlFlowElement[previousElements.size()]);
      element.setPreviousFlowElements(aPreviousElements);
    }
    // At this point predecessor arrays follow element array order; USubCfg then sorts them.
    USubCfg.sortPreviousElements(this);
  }
}
