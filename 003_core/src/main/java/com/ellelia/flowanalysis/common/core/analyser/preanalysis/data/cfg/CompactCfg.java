/*
 * Holds the compact control-flow data of one method: identifiers, version, element count, source
 * location, and sets of method calls, edges, throw statements, final fields, constant variables,
 * used global ids and exception blocks. The constructor links each method call and throw statement
 * back to this object and copies the calls into a sorted set. Every other collection is kept and
 * returned as the same instance that was passed in, so changes made through a getter are seen here
 * too.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactConstantVariable;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactFinalField;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactThrowStatement;
import com.ellelia.xtest.common.containers.Pair;

import java.io.Serializable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Default implementation of ICompactCfg.
 */
public class CompactCfg implements ICompactCfg, Serializable {

  /**
   * Fixes the version of the serialized form; changing it makes instances serialized earlier fail
   * to deserialize.
   */
  private static final long serialVersionUID = 7296933355483360257L;

  private final String _sMethodIdentifier;

  private final String _sCfgVersion;

  private final int _noOfElements;

  private final String _sMethodUniqueId;

  private final String _sAbsolutPath;

  private final Integer _iStartLine;

  private final SortedSet<ICompactMethodCall> _methodCalls;

  private final Set<Pair<Integer, Integer>> _edges;

  private final Set<ICompactThrowStatement> _throwStatements;

  private final Set<ICompactFinalField> _finalFields;

  private final Set<ICompactConstantVariable> _definedConstVariables;

  private final Set<String> _usedGlobalsIds;

  private final Set<ICompactExceptionBlock> _exceptionsBlocks;

  public CompactCfg(String cfgId, String cfgVersion, int noOfElements, String methodId,
      String absolutePath, Integer startLine, Set<ICompactMethodCall> methodCalls,
      Set<Pair<Integer, Integer>> edges, Set<ICompactThrowStatement> throwStatements,
      Set<ICompactFinalField> finalFields, Set<ICompactConstantVariable> definedConstVariables,
      Set<String> usedGlobalsIds, Set<ICompactExceptionBlock> exceptionsBlocks) {
    _sMethodIdentifier = cfgId;
    _sCfgVersion = cfgVersion;
    _noOfElements = noOfElements;
    _sMethodUniqueId = methodId;
    _sAbsolutPath = absolutePath;
    _iStartLine = startLine;
    _edges = edges;
    _throwStatements = throwStatements;
    _finalFields = finalFields;
    _definedConstVariables = definedConstVariables;
    _usedGlobalsIds = usedGlobalsIds;
    _exceptionsBlocks = exceptionsBlocks;

    // The back references must be set before the TreeSet is built, because
    // CompactMethodCall.compareTo orders by the owning cfg's method unique id before the index.
    // Since all calls here share this cfg, they sort by index alone, and two calls with the same
    // index count as duplicates, so only one is kept.
    for (ICompactMethodCall compactMethodCall : methodCalls) {
      compactMethodCall.setCompactCfg(this);
    }
    _methodCalls = new TreeSet<ICompactMethodCall>(methodCalls);

    // Throw statements stay in the caller's set, and setting their back reference afterwards does
    // not disturb a hash set because CompactThrowStatement equality and hash ignore the cfg.
    for (ICompactThrowStatement throwStatement : _throwStatements) {
      throwStatement.setCompactCfg(this);
    }
  }

  @Override
  public String getMethodIdentifier() {
    return _sMethodIdentifier;
  }

  @Override
  public String getVersion() {
    return _sCfgVersion;
  }

  @Override
  public int getNoOfElements() {
    return _noOfElements;
  }

  @Override
  public String getMethodUniqueId() {
    return _sMethodUniqueId;
  }

  @Override
  public String getAbsolutePath() {
    return _sAbsolutPath;
  }

  /**
   * Unboxes the stored Integer, so a null start line given to the constructor causes a
   * NullPointerException here.
   */
  @Override
  public int getStartLine() {
    return _iStartLine;
  }

  @Override
  public SortedSet<ICompactMethodCall> getMethodCalls() {
    return _methodCalls;
  }

  @Override
  public Set<Pair<Integer, Integer>> getEdges() {
    return _edges;
  }

  @Override
  public Set<ICompactThrowStatement> getThrowStatements() {
    return _throwStatements;
  }

  @Override
  public Set<ICompactFinalField> getFinalFields() {
    return _finalFields;
  }

  @Override
  public Set<ICompactConstantVariable> getDefinedConstVariables() {
    return _definedConstVariables;
  }

  @Override
  public Set<String> getUsedGlobalsIds() {
    return _usedGlobalsIds;
  }

  @Override
  public Set<ICompactExceptionBlock> getExceptionBlocks() {
    return _exceptionsBlocks;
  }

}
