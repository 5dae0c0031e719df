/*
 * Collects the lock graph built by lock-ordering analysis. Vertices are keyed by integer number,
 * and each directed edge carries its flow path and the position of the first lock. processData
 * adds one batch of results. merge folds another collector into this one, renumbering its vertices
 * so that equal vertices share one number. Both methods are synchronized, but the getters return
 * the live map and list without copying.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.LockOrderingRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LockOrderingRuleEnforcerData extends RuleEnforcerData<LockOrderingRulePostProcessor.Data> {

  private static final long serialVersionUID = 3348562840124844036L;

  /**
   * Maps vertex number to vertex and keeps insertion order. merge uses the current size as the
   * next free number, so it expects the numbers to run from zero upward without gaps.
   */
  private final Map<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> _verticesNumbers;
  private final List<Edge> _edges;

  public LockOrderingRuleEnforcerData(IRulePostProcessor rulePostProcessor) {
    super(rulePostProcessor);
    this._verticesNumbers = new LinkedHashMap<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper>();
    this._edges = new ArrayList<Edge>();
  }

  public Map<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> getVerticesNumbers() {
    return this._verticesNumbers;
  }

  public List<Edge> getEdges() {
    return this._edges;
  }

  @Override
  public synchronized void processData(LockOrderingRulePostProcessor.Data data) {
    // Incoming numbers are used exactly as given, without renumbering. A number that is already
    // present has its vertex replaced, and edges are appended even if equal edges already exist.
    this._verticesNumbers.putAll(data.getVerticesNumbers());
    this._edges.addAll(data.getEdges());
  }

  /**
   * Merges known lock graph vertices and edges with one specified.
   */
  @Override
  public synchronized void merge(RuleEnforcerData<LockOrderingRulePostProcessor.Data> other) {
    LockOrderingRuleEnforcerData otherData = (LockOrderingRuleEnforcerData)other;
    Map<Integer, Integer> verticesMapping = new HashMap<Integer, Integer>();
    // Indexes this collector's vertices by value so that matching vertices from the other
    // collector can be found. This depends on the wrapper's equals and hashCode.
    Map<LockOrderingRuleEnforcer.VertexILValueWrapper, Integer> reverseMap = new HashMap<LockOrderingRuleEnforcer.VertexILValueWrapper, Integer>();
    for (Map.Entry<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> entry : this._verticesNumbers.entrySet()) {
      reverseMap.put(entry.getValue(), entry.getKey());
    }
    for (Map.Entry<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> entry : otherData._verticesNumbers.entrySet()) {
      if (reverseMap.containsKey(entry.getValue())) {
        verticesMapping.put(entry.getKey(), reverseMap.get(entry.getValue()));
      } else {
        // A vertex not seen before gets the next number. For example, if this collector holds
        // vertices 0 and 1, an unseen vertex that was numbered 5 in the other collector becomes 2,
        // and 5 maps to 2.
        int index = this._verticesNumbers.size();
        this._verticesNumbers.put(index, entry.getValue());
        verticesMapping.put(entry.getKey(), index);
      }
    }
    // Edges are copied with both endpoints translated through verticesMapping. The path list and
    // lock number are shared rather than copied, and duplicate edges are kept.
    for (Edge edge : otherData._edges) {
      this._edges.add(new Edge(verticesMapping.get(edge._edgeFrom),
                               verticesMapping.get(edge._edgeTo),
                               edge._path,
                               edge._firstLockPointerNumber,
                               edge._type));
    }
  }

  public static final class Edge implements Serializable {

    public enum Type {
      CLASSIC, SIMULTANEOUS
    }

    private static final long serialVersionUID = -4230229519405962822L;

    private int _edgeFrom;
    private int _edgeTo;

    private final List<IPathElement> _path;

    private final Integer _firstLockPointerNumber;
    private final Type _type;

    public Edge(int edgeFrom, int edgeTo, FlowPath path, IFlowPathElementPointer pointer, Type type) {
      this._edgeFrom = edgeFrom;
      this._edgeTo = edgeTo;
      // A null path leaves both the element list and the first-lock number null, and in that case
      // pointer is never read.
      if (path == null) {
        this._path = null;
      } else {
        this._path = new ArrayList<IPathElement>();
        for (Iterator<?> i = path.iterator(); i.hasNext();) {
          IPathElement element = (IPathElement)i.next();
          this._path.add(element);
        }
      }
      this._firstLockPointerNumber = path == null ? null : Integer.valueOf(pointer.getElementNumber());
      this._type = type;
    }

    /**
     * merge uses this constructor to build a renumbered edge that reuses an existing edge's path
     * list and lock number.
     */
    private Edge(int edgeFrom, int edgeTo, List<IPathElement> path, Integer firstLockPointerNumber, Type type) {
      this._edgeFrom = edgeFrom;
      this._edgeTo = edgeTo;
      this._path = path;
      this._firstLockPointerNumber = firstLockPointerNumber;
      this._type = type;
    }

    public int getFrom() {
      return this._edgeFrom;
    }

    public int getTo() {
      return this._edgeTo;
    }

    /**
     * Rebuilds a FlowPath from the stored elements: the first element starts a new path and each
     * later element is appended. An empty element list yields null.
     */
    public FlowPath getPath() {
      FlowPath path = null;
      for (IPathElement element : this._path) {
        if (path == null) {
          path = FlowPath.createPathWithInitializedPathBuildingContext(element);
        } else {
          path.appendLast(element);
        }
      }
      return path;
    }

    public List<IPathElement> getPathElements() {
      return this._path;
    }

    public Integer getFirstLockPointerNumber() {
      return this._firstLockPointerNumber;
    }

    public Type getType() {
      return this._type;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality compares only the two endpoints and the type, so edges between the same vertices
      // are equal even when their paths differ. hashCode uses the same three fields.
      if (!(obj instanceof Edge)) {
        return false;
      }
      Edge otherEdge = (Edge)obj;
      return this._edgeFrom == otherEdge._edgeFrom && this._edgeTo == otherEdge._edgeTo && this._type == otherEdge._type;
    }

    @Override
    public int hashCode() {
      return Objects.hash(this._edgeFrom, this._edgeTo, this._type);
    }
  }
}
