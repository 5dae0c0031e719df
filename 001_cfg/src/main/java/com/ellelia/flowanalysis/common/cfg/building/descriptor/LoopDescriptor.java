/*
 * Holds lazily computed facts about one loop of a control flow graph, identified by its header
 * IIfStatement: its first element, its condition elements, its body including nested loops, and
 * the lvalues it updates. Elements are found by breadth-first walks from the first loop element
 * over successors that carry loop flags. Per-flag results, the body set, the first element and the
 * update map are cached in fields on first use, under the object's lock. Iterator analysis builds
 * on these: getIterator scans condition comparisons for an operand that the body modifies, and
 * getIterationExpression reads the step from that operand's single update. processLoopDescriptor
 * and readLoopDescriptor write and restore the header, the first element and the two cached
 * element collections under fixed keys.
 */
package com.ellelia.flowanalysis.common.cfg.building.descriptor;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.util.collections.Holder;
import com.ellelia.xtest.common.containers.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Represents additional information about loop statements needed during Control Flow
 * Graph (CFG) construction.
 */
public class LoopDescriptor implements Serializable {

	private static final long serialVersionUID = 5956736984093948385L;
	/**
	 * Branch statement that heads the loop; equals and hashCode depend only on it, and the body
	 * search and the step analysis are scoped by it.
	 */
	private IIfStatement _loopHeader;
	/**
	 * Cached by getFirstLoopElement; null means not yet computed.
	 */
	private IControlFlowElement _firstLoopElement = null;

	/**
	 * Cached condition elements, filled by getLoopConditionIterable or readLoopDescriptor; null
	 * until then.
	 */
	private List<IControlFlowElement> _loopConditionElements = null;

	/**
	 * Set of all elements within the loop
	 */
	private Set<IControlFlowElement> _loopElements = null;
	/**
	 * Cached result of getLoopUpdateElements; only lvalues with at least one update appear as
	 * keys.
	 */
	private Map<ILValue, Set<IControlFlowElement>> _lValue2loopUpdateElements = null;

	/**
	 * Mapping between element flags and loop part containing them
	 */
	private Map<Long, List<IControlFlowElement>> _loopPartElements = new LinkedHashMap<>();

	/**
	 * Keys under which processLoopDescriptor writes each field and readLoopDescriptor reads it
	 * back; both sides must use the same key.
	 */
	private static final String _LOOP_HEADER = "loopHeader";
	private static final String _FIRST_LOOP_ELEMENT = "firstLoopElement";
	private static final String _LOOP_ELEMENTS = "loopElements";
	private static final String _LOOP_CONDITION_ELEMENTS = "loopCondition";

	public LoopDescriptor(IIfStatement loopHeader) {
		_loopHeader = loopHeader;
	}

	/**
	 * Pairs a loop with the lvalue that an element modifies in its condition, as built by
	 * getDescriptorForConditionUpdateElement.
	 */
	public static class LoopUpdateDescriptor {
		private final LoopDescriptor _descriptor;
		private final ILValue _iterator;

		public LoopUpdateDescriptor(LoopDescriptor descriptor, ILValue modifiedValue) {
			_descriptor = descriptor;
			_iterator = modifiedValue;
		}

		public ILValue getIterator() {
			return _iterator;
		}

		public LoopDescriptor getDescriptor() {
			return _descriptor;
		}
	}

	/**
	 * If the loop condition is modified in given element, returns modified value, null otherwise.
	 */
	public ILValue getLoopConditionModifiedLValue(IPathElement elementToCheck) {
		// An element that defines nothing cannot change the condition.
		IDefinition definition = UControlFlowElement.getDefinition(elementToCheck);
		if (definition == null) {
			return null;
		}

		// The set gives a quick contains check in the visitor and drops duplicate defined
		// variables while keeping their order.
		Collection<ILValue> elementLValues = new LinkedHashSet<>(Arrays.asList(definition.getDefinedVariables()));
		// loop condition flag
		return getFirstValueOccuredInLoopParts(UCfeFlags.LOOP_CONDITION, elementLValues);
	}

	/**
	 * Returns the first value occurred in loop parts which match given flags
	 */
	public final ILValue getFirstValueOccuredInLoopParts(final long loopPartFlags,
			final Collection<ILValue> values) {
		// The Holder lets the anonymous visitor record a result, since locals it captures must be
		// effectively final.
		final Holder<ILValue> modifiedLValueInCondition = new Holder<>();
		// Elements come in the breadth-first order of updateLoopPartElementsMap, so the earliest
		// reached element that mentions any of the values decides the result.
		for (final IControlFlowElement element : getLoopPartElements(loopPartFlags)) {
			// Each element is converted to a path element that the traverser accepts.
			IPathElement pathElement = workaroundLValueTraverser(element);
			ILValueVisitor visitor = new ILValueVisitor() {
				@Override
				public void visit(ILValue value) {
					// Only the first match is kept; later elements are still traversed but cannot
					// change it.
					if (modifiedLValueInCondition.get() == null && values.contains(value)) {
						modifiedLValueInCondition.set(value);
					}
				}
			};

			LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement, visitor);
		}
		return modifiedLValueInCondition.get();
	}

	/**
	 * Returns loop iteration expression. For ex. for iterator i inside loop, loop expression is i--, i++, delta(i),...
	 */
	public ISimpleExpression getIterationExpression(ILValue iterator) {
		Collection<IControlFlowElement> iteratorModifications = getLValueModifications(iterator);
		// Exactly one update in the whole body, nested loops included, is required; none, or
		// several such as i++ in two branches, gives null.
		int modifications = iteratorModifications.size();
		// analyze only simple loops
		if (modifications == 0 || modifications > 1) {
			return null;
		}

		IControlFlowElement modification = iteratorModifications.iterator().next();
		// The single update must pass the scope check against the loop header, otherwise no step
		// is derived.
		if (!UControlFlowElement.hasSameOrEnclosedScope(modification, _loopHeader)) {
			return null;
		}
		// The cast holds because getLValueModifications collects only IDefinition elements.
		IDefinition definition = (IDefinition) modification;
		IExpression expression = definition.getDefiningExpression();
		if (expression instanceof BinaryOperatorExpression) {
			BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression) expression;
			// The iterator must be the left operand: i = i + 2 yields 2, but i = 2 + i yields
			// null.
			if (!iterator.equals(binaryExpression.getValues()[0])) {
				return null;
			}
			final Operator operator = binaryExpression.getOperator();
			if (UOperator.isAnyOf(operator, UOperator.PLUS)) {
				// For addition the right operand is returned whatever it is, for example n for i =
				// i + n.
				return binaryExpression.getValues()[1];
			} else if (UOperator.isAnyOf(operator, UOperator.MINUS)) {
				ISimpleExpression secondOperand = binaryExpression.getValues()[1];
				// Subtraction gives a step only when the right operand is numeric: i = i - 3
				// yields -3, while i = i - n yields null.
				if (secondOperand instanceof NumericConstant) {
					return ((NumericConstant) secondOperand).negate();
				}
			}
		} else if (expression instanceof UnaryOperatorExpression) {
			UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression) expression;
			Operator operator = unaryExpression.getOperator();
			if (operator.equals(UnaryOperator.INCREMENT)) {
				// Increment gives a constant one of the iterator's type and decrement its
				// negation, so i-- yields -1.
				return UConstant.getOne(iterator.getType());
			} else if (operator.equals(UnaryOperator.DECREMENT)) {
				return UConstant.getOne(iterator.getType()).negate();
			}
		}
		return null;
	}

	/**
	 * Returns loop iteration expression. For ex. for iterator i inside condition, loop expression is i--, i++,
	 * delta(i),...
	 */
	public ISimpleExpression getIterationExpression() {
		// Without an iterator found in the condition there is no step to compute.
		ILValue iterator = getIterator();
		if (iterator == null) {
			return null;
		}
		return getIterationExpression(iterator);
	}

	/**
	 * Returns first condition expression. For ex. while(a==1), return a==1.
	 */
	public IExpression getFirstConditionExpression() {
		// Yields null when no run of condition elements precedes the header, or when its first
		// element is not a definition.
		IControlFlowElement firstConditionElement = findFirstLoopConditionElement();
		if (firstConditionElement instanceof IDefinition) {
			return ((IDefinition) firstConditionElement).getDefiningExpression();
		}
		return null;
	}

	public boolean isFirstLoopElement(IControlFlowElement currentElement) {
		// Uses the cached first element, so for a do-while loop this compares against the then
		// branch of the header.
		IControlFlowElement firstLoopElement = getFirstLoopElement();
		return firstLoopElement != null && firstLoopElement.equals(currentElement);
	}

	/**
	 * Returns loop iterator, for ex. for(int i=0; i < 10 ; i++) return i.
	 */
	public ILValue getIterator() {
		// Condition elements are scanned in order, and the first comparison with a qualifying
		// operand wins.
		for (IControlFlowElement element : getLoopConditionIterable()) {
			if (element instanceof IDefinition) {
				IExpression definingExpression = ((IDefinition) element).getDefiningExpression();
				if (definingExpression instanceof BinaryOperatorExpression) {
					BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression) definingExpression;
					Operator operator = binaryExpression.getOperator();
					// Only relational inequalities and != qualify; a condition built with == is
					// skipped.
					if (UOperator.isInequalityOperator(operator)
							|| UOperator.isAnyOf(operator, UOperator.NOT_EQUAL)) {
						// The left operand is tried first, so for i < j with both updated in the
						// body, i is returned.
						ILValue result = getIterator(binaryExpression.getValues()[0]);
						if (result == null) {
							result = getIterator(binaryExpression.getValues()[1]);
						}
						if (result != null) {
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	public synchronized Set<IControlFlowElement> getLoopBodyIterable() {
		if (_loopElements == null) {
			// Seeding the visited set with this descriptor keeps nested expansions from recursing
			// back into this loop.
			Set<LoopDescriptor> visitedDescriptors = new LinkedHashSet<LoopDescriptor>();
			visitedDescriptors.add(this);
			// just to not find myself
			_loopElements = getAllLoopElements(visitedDescriptors);
		}
		// The cached set is returned as is and shared by every later call and by outer loops that
		// reuse it.
		return _loopElements;
	}

	public synchronized List<IControlFlowElement> getLoopConditionIterable() {
		if (_loopConditionElements == null) {
			// loop condition flag
			_loopConditionElements = getLoopPartElements(UCfeFlags.LOOP_CONDITION);
		}
		return _loopConditionElements;
	}

	public ISimpleExpression getControlValue() {
		return _loopHeader.getControlValue();
	}

	public IIfStatement getLoopHeader() {
		return _loopHeader;
	}

	public LoopUpdateDescriptor getDescriptorForConditionUpdateElement(IPathElement element) {
		// Yields null when the element changes nothing used in the loop condition.
		ILValue modifiedValue = getLoopConditionModifiedLValue(element);
		if (modifiedValue != null) {
			return new LoopUpdateDescriptor(this, modifiedValue);
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Only exact LoopDescriptor instances compare equal, and descriptors with equal headers
		// are equal even if their caches differ.
		return obj != null && obj.getClass().equals(LoopDescriptor.class)
				&& _loopHeader.equals(((LoopDescriptor) obj)._loopHeader);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the headers.
		return _loopHeader.hashCode();
	}

	private ILValue getIterator(ISimpleExpression possibleIterator) {
		// An operand counts as the iterator only if it is an lvalue that some definition in the
		// body updates.
		if ((possibleIterator instanceof ILValue)
				&& getLValueModifications((ILValue) possibleIterator).size() > 0) {
			return (ILValue) possibleIterator;
		}
		return null;
	}

	public Set<IControlFlowElement> getLValueModifications(ILValue lValue) {
		Set<IControlFlowElement> result = new LinkedHashSet<>();
		// Walks the full body, nested loops included; the LinkedHashSet keeps body order and drops
		// repeats.
		for (IControlFlowElement element : getLoopBodyIterable()) {
			searchLValueModification(lValue, result, element);
		}
		return result;
	}

	private static void searchLValueModification(ILValue lValue, Set<IControlFlowElement> result,
			IControlFlowElement element) {
		if (element instanceof IDefinition) {
			IDefinition definition = (IDefinition) element;
			for (ILValue definedVariable : definition.getDefinedVariables()) {
				// An element matches when any value reported by getValues() of a variable it
				// defines equals lValue; elements that are not definitions never match.
				for (ISimpleExpression value : definedVariable.getValues()) {
					if (value.equals(lValue)) {
						result.add(element);
					}
				}
			}
		}
	}

	private synchronized IControlFlowElement getFirstLoopElement() {
		// Computed once and then reused as the start of every breadth-first search.
		if (_firstLoopElement == null) {
			_firstLoopElement = findFirstLoopElement();
		}
		return _firstLoopElement;
	}

	private IControlFlowElement findFirstLoopElement() {
		// A do-while body runs before its condition, so its first element is the then branch of
		// the header; other loops start at their condition.
		if (UControlFlowElement.isDoWhile(_loopHeader)) {
			return _loopHeader.getThenFlowElement();
		}
		return findFirstLoopConditionElement();
	}

	private IControlFlowElement findFirstLoopConditionElement() {
		// Walks backward from the header over the contiguous run of condition-flagged elements and
		// returns the earliest one: going back over c2, then c1, then an unflagged x gives c1. If
		// the first element visited is unflagged, or the walk ends before reaching an unflagged
		// element, the result is null.
		FlowGraphIterator it = SequentialFlowGraphIterator.backwardIterator(_loopHeader);
		IControlFlowElement previousElement = null;
		while (it.hasNext()) {
			IControlFlowElement element = it.next();
			// loop condition flag
			if (!UCfeFlags.testFlag(element, UCfeFlags.LOOP_CONDITION)) {
				return previousElement;
			}
			previousElement = element;
		}
		return null;
	}

	/**
	 * Results are cached per flag mask in _loopPartElements; every lookup and build runs under the
	 * lock, so two threads never build the same list twice or read the map while it is filled. A
	 * cached list is returned as is, so callers must not modify it.
	 */
	private synchronized List<IControlFlowElement> getLoopPartElements(long flags) {
		if (!_loopPartElements.containsKey(flags)) {
			updateLoopPartElementsMap(flags);
		}
		return _loopPartElements.get(flags);
	}

	/**
	 * Breadth-first walk from the first loop element that follows only successors carrying a loop
	 * flag, so it stays inside this loop and its nested loops.
	 */
	private void updateLoopPartElementsMap(long flags) {
		List<IControlFlowElement> result = new ArrayList<>();

		Set<IControlFlowElement> visited = new HashSet<>();
		LinkedList<IControlFlowElement> queue = new LinkedList<>();

		IControlFlowElement first = getFirstLoopElement();
		queue.add(first);
		// Elements are marked visited when enqueued, so each is examined once even where branches
		// merge or the back edge returns to the start.
		visited.add(first);

		while (queue.size() > 0) {
			IControlFlowElement element = queue.remove();

			// Elements of nested loops are walked through but not collected; only elements owned
			// by this descriptor that have any of the requested flags are kept, in visiting order.
			if (this.equals(element.getLoopDescriptor()) && UCfeFlags.isAnyOf(element, flags)) {
				result.add(element);
			}

			for (IControlFlowElement next : UCfg.getNextElements(element)) {
				// flags of elements belonging to a loop
				if (UCfeFlags.isAnyOf(next, UCfeFlags.INSIDE_LOOP_FLAGS)) {
					if (visited.add(next)) {
						queue.add(next);
					}
				}
			}
		}
		_loopPartElements.put(flags, result);
	}

	/**
	 * Processes one queued element of the body search. Each queued element carries the descriptors
	 * of other loops met on its path since the last element of this loop. Reaching an element of
	 * this loop confirms those loops as nested and empties the pending set, while an element of
	 * another loop adds that loop to the set.
	 */
	private void analyzeElement(Queue<Pair<IControlFlowElement, Set<LoopDescriptor>>> elements,
			Set<IControlFlowElement> result, Set<LoopDescriptor> nestedDescriptors,
			Set<IControlFlowElement> visited,
			Pair<IControlFlowElement, Set<LoopDescriptor>> pair) {
		IControlFlowElement element = pair.getFirst();
		Set<LoopDescriptor> possibleNestedDescriptors = pair.getSecond();
		// flags of elements belonging to a loop
		if (UCfeFlags.isAnyOf(element, UCfeFlags.INSIDE_LOOP_FLAGS)) {
			if (equals(element.getLoopDescriptor())) {
				result.add(element);
				// inserting temporary collected result
				nestedDescriptors.addAll(possibleNestedDescriptors);
				// Cleared before the successors copy it, so paths continuing from here start with
				// no pending loops.
				possibleNestedDescriptors.clear();
			} else {
				possibleNestedDescriptors.add(element.getLoopDescriptor());
			}
		}
		for (IControlFlowElement next : UCfg.getNextElements(element)) {
			// A successor must carry a loop flag, be unvisited and pass the scope check against
			// the header; each gets its own copy of the pending set so that sibling branches do
			// not share it.
			if (UCfeFlags.isAnyOf(next, UCfeFlags.INSIDE_LOOP_FLAGS)
					&& !visited.contains(next)
					&& UControlFlowElement.hasSameOrEnclosedScope(_loopHeader, next)) {
				visited.add(next);
				elements.add(new Pair<>(next, new LinkedHashSet<>(possibleNestedDescriptors)));
			}
		}
	}

	/**
	 * Returns only the elements owned by this loop, while filling nestedDescriptors with the loops
	 * whose elements lie on a path that leads back into this loop.
	 */
	private Set<IControlFlowElement> bfsSearch(Set<LoopDescriptor> nestedDescriptors) {
		Set<IControlFlowElement> result = new LinkedHashSet<>();
		Set<IControlFlowElement> visited = new HashSet<>();
		Queue<Pair<IControlFlowElement, Set<LoopDescriptor>>> queue = new LinkedList<>();

		queue.add(new Pair<IControlFlowElement, Set<LoopDescriptor>>(getFirstLoopElement(),
				new LinkedHashSet<LoopDescriptor>()));
		visited.add(getFirstLoopElement());
		while (!queue.isEmpty()) {
			analyzeElement(queue, result, nestedDescriptors, visited, queue.poll());
		}
		return result;
	}

	/**
	 * Adds the elements of each confirmed nested loop to this loop's own elements; the shared
	 * visited set expands each descriptor at most once, which ends cycles between loops.
	 */
	private Set<IControlFlowElement> getAllLoopElements(Set<LoopDescriptor> visitedDescriptors) {
		Set<LoopDescriptor> nestedDescriptors = new LinkedHashSet<LoopDescriptor>();
		Set<IControlFlowElement> result = bfsSearch(nestedDescriptors);
		for (LoopDescriptor nestedDescriptor : nestedDescriptors) {
			// Null descriptors, which come from elements that belong to no loop, are skipped.
			if (nestedDescriptor != null && visitedDescriptors.add(nestedDescriptor)) {
				if (nestedDescriptor._loopElements != null) {
					// terminate recursion optimization.
					result.addAll(nestedDescriptor._loopElements);
				} else {
					// we should investigate recursively from bottom up, we can't cache
					// nested loop body element lists unless we know the full entry point node
					// self loops are possible
					result.addAll(nestedDescriptor.getAllLoopElements(visitedDescriptors));
				}
			}
		}
		return result;
	}

	private static IPathElement workaroundLValueTraverser(IControlFlowElement element) {
		if (element instanceof IPathElement) {
			return (IPathElement) element;
		}

		// Anything that is not a path element must be a method call, which is traversed as the
		// MethodExit of its target method; any other type fails the cast.
		IMethodCall methodCall = (IMethodCall) element;
		return new MethodExit(methodCall, methodCall.getTargetMethod());
	}

	/**
	 * Returns loop elements updating each lvalue used in the loop.
	 */
	public synchronized Map<ILValue, Set<IControlFlowElement>> getLoopUpdateElements() {
		if (_lValue2loopUpdateElements == null) {
			// Computed once; the keys follow the first-seen order of collectLoopLValues.
			_lValue2loopUpdateElements = new LinkedHashMap<>();
			Set<ILValue> loopLValues = collectLoopLValues();
			for (ILValue lValue : loopLValues) {
				Set<IControlFlowElement> updateElements = getLValueModifications(lValue);
				// Lvalues that the loop only reads are dropped, so every key maps to a non-empty
				// set.
				if (updateElements.size() > 0) {
					_lValue2loopUpdateElements.put(lValue, updateElements);
				}
			}
		}
		return _lValue2loopUpdateElements;
	}

	/**
	 * Gathers every non-temporary lvalue that the body reads or defines, without duplicates and in
	 * first-seen order.
	 */
	private Set<ILValue> collectLoopLValues() {
		Iterator<IControlFlowElement> iter = getLoopBodyIterable().iterator();
		Set<ILValue> lValues = new LinkedHashSet<>();
		while (iter.hasNext()) {
			IControlFlowElement element = iter.next();
			for (ISimpleExpression expression : element.getAccessedValues()) {
				if (expression instanceof ILValue) {
					if (!(expression instanceof TemporaryVariable)) {
						lValues.add((ILValue) expression);
					}
				}
			}
			if (element instanceof IDefinition) {
				IDefinition assignment = (IDefinition) element;
				for (ILValue definedVariable : assignment.getDefinedVariables()) {
					if (!(definedVariable instanceof TemporaryVariable)) {
						lValues.add(definedVariable);
					}
				}
			}
		}
		return lValues;
	}

	public void processLoopDescriptor(ICfgProcessor writer) {
		writer.processCfeId(_loopHeader, _LOOP_HEADER);
		// Written from the field rather than the getter, so it is null if the first element was
		// never computed.
		writer.processCfeId(_firstLoopElement, _FIRST_LOOP_ELEMENT);

		// Caches that were never built are not written.
		if (_loopElements != null) {
			IControlFlowElement[] arrayOfLoopElements = _loopElements
					.toArray(new IControlFlowElement[0]);
			writer.processCfeIdArray(arrayOfLoopElements, _LOOP_ELEMENTS);
		}

		if (_loopConditionElements != null) {
			IControlFlowElement[] arrayOfLoopConditionElements = _loopConditionElements
					.toArray(new IControlFlowElement[0]);
			writer.processCfeIdArray(arrayOfLoopConditionElements, _LOOP_CONDITION_ELEMENTS);
		}
	}

	public void readLoopDescriptor(ICfgReadProcessor reader) {
		_loopHeader = (IIfStatement) reader.readCFE(_LOOP_HEADER);
		_firstLoopElement = reader.readCFE(_FIRST_LOOP_ELEMENT);

		IControlFlowElement[] arrayOfLoopElements = reader.readCFEArray(_LOOP_ELEMENTS,
				IControlFlowElement.class);
		IControlFlowElement[] arrayOfLoopConditionElements = reader.readCFEArray(
				_LOOP_CONDITION_ELEMENTS, IControlFlowElement.class);

		// Empty arrays leave the caches null, so they are rebuilt on next use.
		if (arrayOfLoopElements.length > 0) {
			// Restored as a HashSet, so iteration order may differ from the order the set had when
			// it was written.
			_loopElements = new HashSet<>(Arrays.asList(arrayOfLoopElements));
		}
		if (arrayOfLoopConditionElements.length > 0) {
			// Arrays.asList gives a fixed-size list backed by the array.
			_loopConditionElements = Arrays.asList(arrayOfLoopConditionElements);
		}
	}
}
