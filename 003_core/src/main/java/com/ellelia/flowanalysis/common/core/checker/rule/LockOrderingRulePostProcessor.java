/*
 * Turns lock-ordering data gathered during analysis into reported violations by building a
 * directed graph of lock vertices and reporting each cycle that an added edge closes.
 * postProcessRuleData drops repeated edges, sorts the rest with EdgeComparator, then feeds them
 * one at a time to addEdge. Each accepted edge is stored in the shared _edges set, and a
 * breadth-first search from its target back to its source looks for a route that forms a cycle
 * together with the edge. For each cycle the edges are gathered in order and a message listing the
 * lock names is built. A LockOrderingViolation then stitches the edges' flow paths into one path
 * with named sub-paths and per-element presentations, which LockOrderingPresentationProvider hands
 * out in sequence.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.rule.LockOrderingRuleEnforcerData.Edge;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.LockOrderingRuleEnforcer.DummyILValue;
import com.ellelia.flowanalysis.common.core.rules.LockOrderingRuleEnforcer.VertexILValueWrapper;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Class for transforming collected LockOrderingRuleEnforcerData into reported violations.
 */
public class LockOrderingRulePostProcessor implements IRulePostProcessor {

    private static final long serialVersionUID = -6719047322027013565L;

    /**
     * Graph of every edge accepted so far, read by the search and lookup methods; it is never
     * cleared, so it keeps growing across postProcessRuleData calls on the same instance.
     */
    private final Set<Edge> _edges = new HashSet<Edge>();
    /**
     * Supplies the error message patterns, of which indexes 0 to 3 are read: the main message, the
     * named-path title, the comment at an edge's first lock and the comment at its last source
     * element. At least four patterns must therefore be present.
     */
    private final IRuleDescriptor _descriptor;
    private final IRuleEnforcer _enforcerForPostProcess;

    public LockOrderingRulePostProcessor(IRuleDescriptor descriptor, IRuleEnforcer enforcerForPostProcess)
    {
        _descriptor = descriptor;
        _enforcerForPostProcess = enforcerForPostProcess;
    }

    /**
     * Dumper used for every lock name in this class, so the same expression gets the same text in
     * messages, sorting and path comments.
     */
    private static final class LockOrderingRuleEnforcerPathValueDumper extends PathValueDumper {
        @Override
        protected String dumpLValue(ILValue value)
        {
            // Placeholder lvalues carry their own display text, so they bypass the default
            // dumping.
            if (value instanceof DummyILValue) {
                return ((DummyILValue)value).getPresentation();
            }
            return super.dumpLValue(value);
        }
        @Override
        protected String dumpThisReference(ThisReference expression)
        {
            // A pointer to the object is unwrapped to its element type so the prefix shows the
            // class name; if no simple type is known the default rendering is used.
            IModelGeneralType type = expression.getType();
            if (type.isPointer()) {
                type = type.getElementType();
            }
            if ((type != null) && (type.getSimpleType() != null)) {
                return "(" + type.getSimpleType().getName() + ")" + expression.toString(); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return super.dumpThisReference(expression);
        }
    }

    /**
     * Makes names unique in place: each presentation shared by several expressions gets a running
     * suffix in map iteration order, so two expressions both shown as lock become lock(1) and
     * lock(2); unique names stay unchanged.
     */
    private static void checkRepetitions(Map<IExpression, String> presentations)
    {
        Map<IExpression, String> refactoredMap = new HashMap<IExpression, String>();
        for (Map.Entry<IExpression, String> entry : presentations.entrySet()) {
            // Keys already renamed as part of an earlier duplicate group are skipped so that each
            // group is numbered only once.
            if (refactoredMap.containsKey(entry.getKey())) {
                continue;
            }
            int counter = 0;
            for (Map.Entry<IExpression, String> entry2 : presentations.entrySet()) {
                if (entry2.getValue().equals(entry.getValue())) {
                    counter++;
                }
            }
            if (counter == 1) {
                refactoredMap.put(entry.getKey(), entry.getValue());
            } else {
                counter = 1;
                for (Map.Entry<IExpression, String> entry2 : presentations.entrySet()) {
                    if (entry2.getValue().equals(entry.getValue())) {
                        refactoredMap.put(entry2.getKey(), entry2.getValue() + "(" + counter + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                        counter++;
                    }
                }
            }
        }
        // The map is refilled rather than replaced because callers keep the same instance and read
        // the suffixed names back from it.
        presentations.clear();
        presentations.putAll(refactoredMap);
    }

    /**
     * Builds the main message by naming each vertex of the cycle in path order, each quoted and
     * separated by commas, inside error pattern 0.
     */
    private String constructMessage(List<Integer> path, FlowPath flowPath, Map<IExpression, String> presentations, Map<Integer, VertexILValueWrapper> verticesNumbers) {
        List<String> sValues = new ArrayList<String>();
        // A first pass only fills the presentations map so that checkRepetitions sees every name
        // before any is used; the second pass then reads the suffixed names back from the map.
        for (Integer vertex : path) {
            getPresentationForExpression(flowPath, verticesNumbers.get(vertex).getValue(), presentations);
        }
        checkRepetitions(presentations);
        for (Integer vertex : path) {
            sValues.add(getPresentationForExpression(flowPath, verticesNumbers.get(vertex).getValue(), presentations));
        }
        StringBuilder sb = new StringBuilder();
        for (String sValue : sValues) {
            if (sb.length() > 0) {
                sb.append(",").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            sb.append("\"").append(sValue).append("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return UFormat.format(_descriptor.getErrorMessagePatterns()[0], new Object[] {sb});
    }

    /**
     * Caches the dumped text per expression in the given map, so a name computed once, and
     * possibly suffixed later, is reused for the rest of the violation.
     */
    private static String getPresentationForExpression(FlowPath path, IExpression expression, final Map<IExpression, String> presentations) {
        if (presentations.containsKey(expression)) {
            return presentations.get(expression);
        }
        String sValue = UExpressionDumper.getPresentationForExpression(path, expression, new LockOrderingRuleEnforcerPathValueDumper());
        presentations.put(expression, sValue);
        return sValue;
    }

    /**
     * Violation for one lock cycle. The edges arrive in cycle order, so edge i runs from the lock
     * taken by edge i-1 (by the last edge when i is 0) to its own target lock.
     */
    public final class LockOrderingViolation extends Violation {

        private static final long serialVersionUID = 1L;

        /**
         * Presentation for each element, keyed by a running position over the path elements of all
         * edges in order.
         */
        private Map<Integer, ElementPresentation> _elementPresentations = new HashMap<Integer, ElementPresentation>();
        /**
         * Target vertex of each edge in edge order; for edges 2 to 3, 3 to 1 and 1 to 2 it holds
         * 3, 1, 2, so entry i-1 is the source of edge i.
         */
        private List<Integer> _lockedVariables = null;
        private Map<IExpression, String> _presentations = null;
        /**
         * Read position used by LockOrderingPresentationProvider; each getPresentation call
         * advances it by one.
         */
        int _presentationCounter;

        private LockOrderingViolation(Edge[] aEdges, String sMessage, Map<IExpression, String> presentations, FlowPath flowPath, IFlowPathElementPointer beginningPointer, Map<Integer, VertexILValueWrapper> verticesNumbers) {
            super(flowPath, beginningPointer, _enforcerForPostProcess, sMessage, 'P');

            _lockedVariables = new ArrayList<Integer>();
            for (Edge edge : aEdges) {
                _lockedVariables.add(edge.getTo());
            }
            _presentations = presentations;

            // When no combined path can be built, the violation keeps only the flow path given to
            // the constructor.
            FlowPath path = combinePaths(aEdges, verticesNumbers);
            if (path != null) {
                setCompletedPath(path, path.getViolationBeginningPointer());
            }
            setMergeNamedPaths(false);
        }

        /**
         * Concatenates the flow paths of all edges into one path that starts with the cause
         * element and repeats it between edges. It also registers each edge's own path as a named
         * sub-path and records a presentation for every element of those sub-paths.
         */
        private FlowPath combinePaths(Edge[] aEdges, Map<Integer, VertexILValueWrapper> verticesNumbers) {
            FlowPath resultPath = null;
            // The cause element is the last element with a source location in the final edge's
            // path; without one nothing is built and null is returned.
            FlowPath edgePath = aEdges[aEdges.length - 1].getPath();
            IFlowPathElementPointer lastSourceElement = (edgePath != null) ? edgePath.getLastPointerWithSourceLocation() : null;
            if (lastSourceElement == null) {
                return null;
            }
            int counter = 0;
            IPathElement causeElement = lastSourceElement.getPathElement();
            for (int i = 0; i < aEdges.length; ++i) {
                FlowPath path = aEdges[i].getPath();
                IFlowPathElementPointer firstLockPointer = path.getElementPointer(aEdges[i].getFirstLockPointerNumber());
                IFlowPathElementPointer lastPointerWithSource = path.getLastPointerWithSourceLocation();
                if (i == 0) {
                    // Only the first edge creates the result path, and the path takes its state
                    // from that edge's path.
                    resultPath = FlowPath.createPathWithInitializedPathBuildingContext(causeElement);
                    resultPath.setState(path.getState());
                } else {
                    resultPath.addLast(causeElement);
                }

                FlowPath currentNamedPath = null;
                String sCurrentNamedPath = null;

                // Uses the lock held before this edge (the previous edge's target, wrapping to the
                // last edge when i is 0) and the lock this edge takes; both names go into the
                // sub-path title through pattern 1.
                int index = i == 0 ? _lockedVariables.size() - 1 : i - 1;
                ILValue lockedVariable1 = verticesNumbers.get(_lockedVariables.get(index)).getValue();
                index = i;
                ILValue lockedVariable2 = verticesNumbers.get(_lockedVariables.get(index)).getValue();
                sCurrentNamedPath = UFormat.format(_descriptor.getErrorMessagePatterns()[1], new Object[] {LockOrderingRulePostProcessor.getPresentationForExpression(path, lockedVariable1, _presentations), LockOrderingRulePostProcessor.getPresentationForExpression(path, lockedVariable2, _presentations)});

                for (IFlowPathElementPointer pointer = path.getFirstElementPointer(); pointer != null; pointer = pointer.getNext()) {
                    IPathElement element = pointer.getPathElement();
                    if (currentNamedPath != null) {
                        currentNamedPath.addLast(element);
                    } else {
                        currentNamedPath = FlowPath.createPathWithInitializedPathBuildingContext(element);
                    }
                    resultPath.addLast(element);

                    ElementPresentation presentation = null;

                    String message2 = _descriptor.getErrorMessagePatterns()[2];
                    String message3 = _descriptor.getErrorMessagePatterns()[3];

                    // The last element with a source location is marked P on the first edge and C
                    // on the others. This mark wins over the first-lock mark when both fall on one
                    // element, and both comments are then appended.
                    if (pointer.equals(lastPointerWithSource)) {
                        if (i == 0) {
                            presentation = new ElementPresentation("P", ""); //$NON-NLS-1$//$NON-NLS-2$
                        } else {
                            presentation = new ElementPresentation("C", ""); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    // The first lock element gets the ! mark, unless it is already marked, and a
                    // comment naming the lock already held.
                    if (pointer.equals(firstLockPointer)) {
                        if (presentation == null) {
                            presentation = new ElementPresentation("!", ""); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        index = i == 0 ? _lockedVariables.size() - 1 : i - 1;
                        ILValue lockedVariable = verticesNumbers.get(_lockedVariables.get(index)).getValue();
                        presentation.appendComment(UFormat.format(message2, new Object[] {LockOrderingRulePostProcessor.getPresentationForExpression(path, lockedVariable, _presentations)}));
                    }
                    // This branch always follows the one that set the P or C mark, so presentation
                    // is already non-null; it adds the comment naming the lock being acquired.
                    if (pointer.equals(lastPointerWithSource)) {
                        ILValue lockedVariable = verticesNumbers.get(_lockedVariables.get(i)).getValue();
                        presentation.appendComment(UFormat.format(message3, new Object[] {LockOrderingRulePostProcessor.getPresentationForExpression(path, lockedVariable, _presentations)}));
                    }
                    // Elements with no role are marked N so that every position has an entry.
                    if (presentation == null) {
                        presentation = new ElementPresentation("N", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // Presentations are stored by running position over the named paths, which the
                    // violation is drawn from; the cause elements of the combined path get none.
                    _elementPresentations.put(counter++, presentation);
                }
                // Each edge's path becomes its own named path, titled with the two locks.
                if ((currentNamedPath != null) && (sCurrentNamedPath != null)) {
                    addNamedPath(sCurrentNamedPath, currentNamedPath);
                    currentNamedPath = null;
                    sCurrentNamedPath = null;
                }
            }
            return resultPath;
        }
    }

    /**
     * Hands out the presentations recorded by LockOrderingViolation, and only accepts that
     * violation type because the constructor casts to it. The pointer argument is ignored; entries
     * come by the violation's read position, so calls must arrive once per element, in the order
     * the named paths list their elements.
     */
    public static final class LockOrderingPresentationProvider extends AbstractPresentationProvider {

        private final LockOrderingViolation _violation;

        public LockOrderingPresentationProvider(IViolation violation) {
            super(violation.getPath());
            _violation = (LockOrderingViolation)violation;
        }

        @Override
        public ElementPresentation getPresentation(IFlowPathElementPointer pathElement) {
            return _violation._elementPresentations.get(_violation._presentationCounter++);
        }

        @Override
        protected void calculatePresentations0() throws PresentationException {
        }
    }

    /**
     * Returns one violation per cycle found while adding the data's edges in sorted order; an edge
     * that closes no cycle is still kept in the graph for later edges.
     */
    @Override
    public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {

        LockOrderingRuleEnforcerData data = (LockOrderingRuleEnforcerData)ruleData;

        List<FAViolation> violations = new ArrayList<FAViolation>();
        Map<Edge, Edge> noRepetitionMap = new HashMap<Edge, Edge>();

        EdgeComparator comparator = new EdgeComparator(data.getVerticesNumbers());
        for (Edge edge : data.getEdges()) {
            // Among edges that the map treats as equal, only the one that sorts lowest is kept; on
            // a tie the first one seen stays.
            Edge mapped = noRepetitionMap.get(edge);
            if ((mapped != null) && (comparator.compare(edge, mapped) >= 0)) {
                continue;
            }
            noRepetitionMap.put(edge, edge);
        }
        List<Edge> edges = new ArrayList<Edge>(noRepetitionMap.values());
        // Sorting fixes the order of insertion, and so which edge is reported as closing each
        // cycle: shorter paths and earlier files and lines go first.
        Collections.sort(edges, comparator);

        for (Edge edge : edges) {
            addEdge(violations, edge, data.getVerticesNumbers());
        }
        return violations;
    }

    /**
     * Orders edges by path length first. Ties are broken by the file and start line at each
     * element position, then by the names of the source and target vertices, then by the first
     * lock pointer number.
     */
    private static class EdgeComparator implements Comparator<Edge> {

        private final Map<Integer, VertexILValueWrapper> _verticesNumbers;

        private EdgeComparator(Map<Integer, VertexILValueWrapper> verticesNumbers)
        {
            this._verticesNumbers = verticesNumbers;
        }

        public int compare(Edge edge1, Edge edge2)
        {
            int size1 = edge1.getPathElements().size();
            int size2 = edge2.getPathElements().size();
            if (size1 != size2) {
                return size1 - size2;
            }
            for (int i = 0; i < size1; ++i) {
                SourceLocation location1 = edge1.getPathElements().get(i).getCfgElement().getSourceLocation();
                SourceLocation location2 = edge2.getPathElements().get(i).getCfgElement().getSourceLocation();
                // An element with a source location sorts before one without; positions where both
                // elements lack a location are skipped.
                if ((location1 != null) || (location2 != null)) {
                    if (location1 == null) {
                        return 1;
                    } else if (location2 == null) {
                        return -1;
                    }
                    if (!location1.getFile().getAbsolutePath().equals(location2.getFile().getAbsolutePath())) {
                        return location1.getFile().getAbsolutePath().compareTo(location2.getFile().getAbsolutePath());
                    } else if (location1.getStartLine() != location2.getStartLine()) {
                        return location1.getStartLine() - location2.getStartLine();
                    }
                }
            }
            // Vertex numbers are compared by their dumped names rather than by number.
            if (edge1.getFrom() != edge2.getFrom()) {
                return compareVertices(edge1, edge1.getFrom(), edge2, edge2.getFrom());
            }
            if (edge1.getTo() != edge2.getTo()) {
                return compareVertices(edge1, edge1.getTo(), edge2, edge2.getTo());
            }
            if (edge1.getFirstLockPointerNumber().intValue() != edge2.getFirstLockPointerNumber().intValue()) {
                return edge1.getFirstLockPointerNumber().intValue() - edge2.getFirstLockPointerNumber().intValue();
            }
            return 0;
        }

        private int compareVertices(Edge edge1, int vertex1, Edge edge2, int vertex2)
        {
            // Each comparison dumps the names afresh with its own empty cache, so suffixes added
            // by checkRepetitions never affect the ordering.
            String s1 = getPresentationForExpression(edge1.getPath(), _verticesNumbers.get(vertex1).getValue(), new HashMap<IExpression, String>());
            String s2 = getPresentationForExpression(edge2.getPath(), _verticesNumbers.get(vertex2).getValue(), new HashMap<IExpression, String>());
            return s1.compareTo(s2);
        }
    }

    /**
     * Walks the predecessor links back from vertexTo, so the list runs from vertexTo to
     * vertexFrom. vertexTo must have been reached by the search, so that every link on the way
     * exists.
     */
    private List<Integer> retrievePath(int vertexFrom, int vertexTo, Map<Integer, Integer> previous)
    {
        List<Integer> path = new ArrayList<Integer>();
        int actualVertex = vertexTo;
        path.add(Integer.valueOf(actualVertex));
        while (actualVertex != vertexFrom) {
            actualVertex = previous.get(actualVertex);
            path.add(Integer.valueOf(actualVertex));
        }
        return path;
    }

    /**
     * Breadth-first search over _edges for the route with the fewest edges from vertexFrom to
     * vertexTo; it returns null when the two vertices are equal or no route exists. Without
     * bConsiderAllEdges, SIMULTANEOUS edges are not followed, and each step scans the whole edge
     * set for edges leaving the current vertex.
     */
    private List<Integer> getVertexPath(int vertexFrom, int vertexTo, boolean bConsiderAllEdges)
    {
        if (vertexFrom == vertexTo) {
            return null;
        }
        Set<Integer> visited = new HashSet<Integer>();
        LinkedList<Integer> queue = new LinkedList<Integer>();
        Map<Integer, Integer> previous = new HashMap<Integer, Integer>();
        queue.add(vertexFrom);
        visited.add(vertexFrom);
        while (!queue.isEmpty()) {
            int actualVertex = queue.poll();
            for (Edge edge : _edges) {
                if ((edge.getFrom() != actualVertex) || (!bConsiderAllEdges && (edge.getType() == Edge.Type.SIMULTANEOUS))) {
                    continue;
                }
                int edgeTo = edge.getTo();
                if (!visited.contains(edgeTo)) {
                    // The predecessor is recorded before the target check so that retrievePath can
                    // walk back from the target.
                    previous.put(edgeTo, actualVertex);
                    if (edgeTo == vertexTo) {
                        return retrievePath(vertexFrom, vertexTo, previous);
                    }
                    queue.add(edgeTo);
                    visited.add(edgeTo);
                }
            }
        }
        return null;
    }

    /**
     * Adds the edge unless it is refused. A SIMULTANEOUS edge from a to b is refused when CLASSIC
     * a to b and CLASSIC b to a are both stored, and a CLASSIC a to b is refused when SIMULTANEOUS
     * a to b and CLASSIC b to a are stored. The probe edges carry only endpoints and type, and the
     * method returns false only on refusal.
     */
    private boolean tryToAddEdge(Edge edge)
    {
        Edge reverseClassicEdge = new Edge(edge.getTo(), edge.getFrom(), null, null, Edge.Type.CLASSIC);
        if (edge.getType() == Edge.Type.SIMULTANEOUS) {
            if (_edges.contains(new Edge(edge.getFrom(), edge.getTo(), null, null, Edge.Type.CLASSIC)) &&
                _edges.contains(reverseClassicEdge)) {
                return false;
            }
        }
        if (edge.getType() == Edge.Type.CLASSIC) {
            if (_edges.contains(new Edge(edge.getFrom(), edge.getTo(), null, null, Edge.Type.SIMULTANEOUS)) &&
                _edges.contains(reverseClassicEdge)) {
                return false;
            }
        }
        _edges.add(edge);
        return true;
    }

    /**
     * For an accepted edge from A to B, searches for a route from B back to A, which forms a cycle
     * together with the edge, and reports it. A CLASSIC edge may close a cycle through any edge, a
     * SIMULTANEOUS one only through edges that are not SIMULTANEOUS.
     */
    private void addEdge(List<FAViolation> violations, Edge edge, Map<Integer, VertexILValueWrapper> verticesNumbers)
    {
        if (tryToAddEdge(edge)) {
            boolean bConsiderAllEdges = (edge.getType() == Edge.Type.CLASSIC);
            // For edge 1 to 2 with stored edges 2 to 3 and 3 to 1, the search returns path 1, 3,
            // 2, listed from the search target back to its start.
            List<Integer> path = getVertexPath(edge.getTo(), edge.getFrom(), bConsiderAllEdges);
            if (path != null) {
                Map<IExpression, String> presentations = new LinkedHashMap<IExpression, String>();
                String sMessage = constructMessage(path, edge.getPath(), presentations, verticesNumbers);
                // Walking the path from its end pairs each vertex with the one before it in the
                // list. For 1, 3, 2 this collects edges 2 to 3 and 3 to 1 and finally the new edge
                // 1 to 2, giving the cycle in order.
                ListIterator<Integer> actualIterator = path.listIterator(path.size());
                ListIterator<Integer> nextIterator = path.listIterator(path.size() - 1);
                List<Edge> edges = new ArrayList<Edge>();
                while (actualIterator.hasPrevious()) {
                    int vertexFrom = actualIterator.previous();
                    if (nextIterator.hasPrevious()) {
                        // Uses the same type filter as the search, so each hop found there has a
                        // matching stored edge.
                        edges.add(getPath(vertexFrom, nextIterator.previous(), bConsiderAllEdges));
                    } else {
                        edges.add(edge);
                    }
                }
                // The violation begins at the first lock pointer of the first cycle edge.
                FlowPath flowPath = edges.get(0).getPath();
                IFlowPathElementPointer pointer = flowPath.getElementPointer(edges.get(0).getFirstLockPointerNumber());
                LockOrderingViolation violation = new LockOrderingViolation(edges.toArray(new Edge[edges.size()]), sMessage, presentations, flowPath, pointer, verticesNumbers);
                // The validated violation may be null, in which case nothing is reported for this
                // cycle.
                FAViolation resultViolation = UViolation.getFAViolationWithValidation(violation, _enforcerForPostProcess);
                if (resultViolation != null) {
                    violations.add(resultViolation);
                }
            }
        }
    }

    /**
     * Returns the first stored edge from vertexFrom to vertexTo that the type filter allows, in
     * set iteration order, or null if there is none.
     */
    private Edge getPath(int vertexFrom, int vertexTo, boolean bConsiderAllEdges)
    {
        for (Edge edge : _edges) {
            if ((edge.getFrom() == vertexFrom) &&
                (edge.getTo() == vertexTo) &&
                (bConsiderAllEdges || (edge.getType() != Edge.Type.SIMULTANEOUS))) {
                return edge;
            }
        }
        return null;
    }

    /**
     * Holder that pairs the vertex numbering with a list of edges; both are returned as given.
     */
    public static final class Data {

        private final Map<Integer, VertexILValueWrapper> _verticesNumbers;
        private final List<Edge> _edges;

        public Data(Map<Integer, VertexILValueWrapper> verticesNumbers, List<Edge> edges)
        {
            this._verticesNumbers = verticesNumbers;
            this._edges = edges;
        }

        public Map<Integer, VertexILValueWrapper> getVerticesNumbers()
        {
            return _verticesNumbers;
        }

        public List<Edge> getEdges()
        {
            return _edges;
        }
    }
}
