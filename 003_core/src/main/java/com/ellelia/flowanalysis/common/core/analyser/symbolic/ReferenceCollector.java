/*
 * Builds symbolic access paths that lead to a target region by walking the simulation state
 * outward from it. A traverser drives a StateVisitor, which keeps, for each region reached, lists
 * of region operations describing how to get from that region to the initial one. Each step
 * outward (field to parent, element to array, pointee to pointer, between arithmetic fact values)
 * copies those lists and prepends one operation. When a localized reference is reached, each of
 * its lists becomes a Reference. Index and operand values that are not integer constants open
 * branches on a stack of RegionDescriptions, which are later popped to describe that value by its
 * own references.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementAccessOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IRegionOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IRegionOperationVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.KnownIndexArrayElementAccessOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.KnownSecondOperandArithmeticOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ObjectFieldSelection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.PointerDereference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.PointerFieldSelection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References.Reference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.UnknownIndexArrayElementAccessOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.UnknownSecondOperandArithmeticOperation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds symbolic references to a region. As symbolic references assumed are those references that have known structure starting with some
 * internal symbol used by symbolic analysis and ending with reference to a target region.
 */
public class ReferenceCollector {

    private final AbstractSimulationState _simulationState;

    /**
     * Holds all state of a collection run and is reset by each getReferencesCollection call, so
     * calls on one collector must not overlap.
     */
    private final StateVisitor _visitor;

    /**
     * Chosen once in the constructor: ordered by the comparator when one is given, plain
     * otherwise.
     */
    private final SimulationStateTraverser _traverser;

    public ReferenceCollector(AbstractSimulationState simulationState) {
        this(simulationState, null);
    }

    public ReferenceCollector(AbstractSimulationState simulationState, Comparator<? super Region> regionsComparator) {
        this(simulationState, regionsComparator, new StateVisitor());
    }

    /**
     * A null comparator selects the unordered traverser; the visitor is kept as given and reused
     * by every collection run.
     */
    public ReferenceCollector(AbstractSimulationState simulationState, Comparator<? super Region> regionsComparator, StateVisitor visitor) {
        _simulationState = simulationState;
        if (regionsComparator == null) {
            _traverser = new SimulationStateTraverser(_simulationState);
        } else {
            _traverser = new OrderedSimulationStateTraverser(_simulationState, regionsComparator, true, true);
        }

        _visitor = visitor;
    }

    /**
     * Resets the visitor for the new start region before traversing, then reads the pruned result
     * of the topmost description. A localized reference found on the start region itself yields a
     * Reference with no operations, because the initial region maps to one empty list.
     */
    public final Collection<Reference> getReferencesCollection(Region initialRegion) {
        _visitor.init(_simulationState, initialRegion);
        _traverser.traverse(initialRegion, _visitor);
        return _visitor.getReferencesCollection();
    }

    public References getReferencesForRegion(Region initialRegion) {
        return References.asReferences(getReferencesCollection(initialRegion));
    }

    /**
     * One branch of the search: maps each reached region to its operation lists, records which
     * regions this branch has visited, and gathers the References found. _indexValue is null for
     * the base description and holds the unknown value a branch was opened for otherwise.
     */
    private static final class RegionDescription {

        final UnknownValue _indexValue;
        final Set<Region> _visitedRegions;
        /**
         * Operation lists for each region, ordered from the localized reference toward the initial
         * region; every outward step prepends, so the first element is the operation applied to
         * the reference first.
         */
        final Map<Region, ArrayList<LinkedList<IRegionOperation>>> _map = new HashMap<Region, ArrayList<LinkedList<IRegionOperation>>>();

        /**
         * Groups References by the region their localized reference points to, so references
         * reaching the same target can be pruned in getResult.
         */
        private final MultiMap<Region, Reference> _referenceTargetReferencesMap = new MultiMap<Region, Reference>();
        private final Collection<Reference> _references = new ArrayList<Reference>(2);

        RegionDescription(Region initialRegion, Set<Region> visitedRegions) {
            this(initialRegion, null, visitedRegions);
        }

        /**
         * The initial region starts with a single empty list. The visited set is copied, so visits
         * made inside a branch do not leak into the description it was opened from.
         */
        RegionDescription(Region initialRegion, UnknownValue indexValue, Set<Region> visitedRegions) {
            ArrayList<LinkedList<IRegionOperation>> initialReferences = new ArrayList<LinkedList<IRegionOperation>>();
            initialReferences.add(new LinkedList<IRegionOperation>());
            _map.put(initialRegion, initialReferences);
            _indexValue = indexValue;
            _visitedRegions = new HashSet<Region>(visitedRegions);
        }

        /**
         * A null target still adds the reference to the result but leaves it out of the grouping,
         * so it is never pruned.
         */
        @SuppressWarnings("synthetic-access")
        public void addReference(Reference reference, Region referenceTarget) {
            if (referenceTarget != null) {
                _referenceTargetReferencesMap.add(referenceTarget, reference);
            }
            _references.add(reference);
        }

        /**
         * Prunes on every call and returns the same _references list it has just changed.
         */
        public final Collection<Reference> getResult() {
            removeReferencesWithTemporaryVariablesIfAnyOtherExists();

            return _references;
        }

        /**
         * For each target reached by at least two references that mix temporary and non-temporary
         * variables, drops the temporary ones. Example: a target reached through temporary t and
         * variable x keeps only x; one reached only through t1 and t2 keeps both.
         */
        private void removeReferencesWithTemporaryVariablesIfAnyOtherExists() {
            for (Collection<Reference> references : _referenceTargetReferencesMap.values()) {
                if (references.size() < 2) {
                    continue;
                }

                if (!containsReferencesWithAndWithoutTemporaryVariables(references)) {
                    continue;
                }

                removeReferencesWithTemporaryVariables(references);
            }
        }

        private void removeReferencesWithTemporaryVariables(Collection<Reference> references) {
            for (Reference reference : references) {
                if (isTemporaryVariableReference(reference)) {
                    // ArrayList.remove drops only the first equal element.
                    _references.remove(reference);
                }
            }
        }

        /**
         * Compares every reference with the first one's kind and reports true at the first
         * difference. Needs a non-empty collection, since next() is called unconditionally; the
         * only caller passes at least two.
         */
        private static boolean containsReferencesWithAndWithoutTemporaryVariables(Collection<Reference> references) {
            boolean bExpectedResult;
            {
                Iterator<Reference> iterator = references.iterator();
                Reference firstReference = iterator.next();
                bExpectedResult = isTemporaryVariableReference(firstReference);
                while (iterator.hasNext()) {
                    Reference reference = iterator.next();
                    if (bExpectedResult != isTemporaryVariableReference(reference)) {
                        return true;
                    }
                }
            }

            return false;
        }

        private static boolean isTemporaryVariableReference(Reference reference) {
            return reference.getLocalizedReference().getSimpleLValue() instanceof TemporaryVariable;
        }
    }

    /**
     * Receives traversal callbacks and keeps a stack of RegionDescriptions: the base one for the
     * initial region at the bottom, branches for unknown index or operand values on top. Callbacks
     * read paths through getCurrentReferences and write new mappings into the topmost description.
     */
    public static class StateVisitor extends SimulationStateTraverserVisitor {

        private AbstractSimulationState _simulationState = null;

        private final LinkedList<RegionDescription> _descriptions;

        /**
         * Caches references collected per operand value, so a value's branches are popped and
         * gathered only once per run even if several arithmetic operations use it.
         */
        private final Map<Value, Collection<Reference>> _referencesToValues;

        protected StateVisitor() {
            _descriptions = new LinkedList<RegionDescription>();
            _referencesToValues = new HashMap<Value, Collection<Reference>>();
        }

        /**
         * Must run before each traversal: clears the previous run's branches and cache and pushes
         * the base description, whose null index value keeps collectReferences from ever popping
         * it.
         */
        void init(AbstractSimulationState simulationState, Region initialRegion) {
            _simulationState = simulationState;

            _descriptions.clear();
            _referencesToValues.clear();
            _descriptions.addLast(new RegionDescription(initialRegion, Collections.<Region> emptySet()));
        }

        /**
         * Returning false for an already visited region stops the traverser revisiting it within
         * the current branch.
         */
        @Override
        public boolean visit(Region region) {
            return getCurrentRegionDescription()._visitedRegions.add(region);
        }

        @Override
        public void localizedReferenceReached(LocalizedReference localizedReference, Region region) {
            List<LinkedList<IRegionOperation>> references = getCurrentReferences(region);
            Region referenceTarget = USimulationStateReading.getReferenceTarget(_simulationState, region);
            RegionDescription current = getCurrentRegionDescription();
            for (LinkedList<IRegionOperation> opList : references) {
                Reference reference = new Reference(localizedReference, opList);
                current.addReference(reference, referenceTarget);
            }
        }

        /**
         * Moves from a pointed-to region to the region holding the pointer. A region already
         * mapped in the current branch is kept as is, and structure regions give no pointer type
         * and are skipped. Each existing list is copied and given a dereference; lists the adder
         * rejects are dropped, and the mapping is stored even if every list was rejected.
         */
        @Override
        public final void dropFromReferredRegionToReference(Region referredRegion, Value referenceValue, Region reference) {
            RegionDescription current = getCurrentRegionDescription();
            if (current._map.containsKey(reference)) {
                return;
            }

            IModelGeneralType pointerType = findPointerType(reference);
            if (pointerType == null) {
                return;
            }

            // An array pointee changes how the dereference is added: an empty path gets an array
            // selection and a leading element access becomes a pointer access.
            boolean bRefersToArray = referredRegion instanceof ArrayRegion;

            ArrayList<LinkedList<IRegionOperation>> referencesToReference = new ArrayList<LinkedList<IRegionOperation>>();
            ArrayList<LinkedList<IRegionOperation>> references = getCurrentReferences(referredRegion);
            PointerDereference deref = createPointerDereference(referredRegion, pointerType);
            int referencesSize = references.size();
            for (int i = 0; i < referencesSize; ++i) {
                LinkedList<IRegionOperation> list = new LinkedList<IRegionOperation>(references.get(i));
                if (addPointerDereference(list, deref, pointerType, bRefersToArray)) {
                    referencesToReference.add(list);
                }
            }
            current._map.put(reference, referencesToReference);
        }

        @Override
        public final void dropFromFieldToParent(FieldBinding fieldBinding) {
            dropFromSubRegionToParent(fieldBinding, new ObjectFieldSelection(fieldBinding.getSourceField()));
        }

        /**
         * A constant index gives a known-index access. Otherwise the branches on top of the stack
         * opened for this index value are popped, and the index is described by the References
         * they found; with no such branch on top the collection is empty.
         */
        @Override
        public final void dropFromElementToArray(ArrayElementBinding arrayElementBinding) {
            Value indexValue = arrayElementBinding.getIndex();
            RefineableGeneralType arrayType = arrayElementBinding.getContainingArrayRegion().getGeneralType();
            ArrayElementAccessOperation arrayElementAccessOperation;
            if (indexValue instanceof IntegerConstant) {
                arrayElementAccessOperation = new KnownIndexArrayElementAccessOperation(arrayType, (IntegerConstant) indexValue);
            } else {
                Collection<Reference> referencesToIndex = collectReferences(indexValue);
                arrayElementAccessOperation = new UnknownIndexArrayElementAccessOperation(arrayType, References.asReferences(referencesToIndex));
            }

            dropFromSubRegionToParent(arrayElementBinding, arrayElementAccessOperation);
        }

        /**
         * Opens a branch for the region holding the index; the cast requires the index to be an
         * UnknownValue.
         */
        @Override
        public final void dropFromArrayElementToReferenceToIndex(ArrayElementBinding arrayElementBinding, Region referenceToIndex) {
            createBranchForRegion(referenceToIndex, (UnknownValue) arrayElementBinding.getIndex());
        }

        /**
         * Handles a move between the operands and the result of a binary fact. When the move
         * starts from an operand instead of the result, the operator is inverted, and the cast
         * assumes it is a BinaryOperator. With generateOperation the step becomes an arithmetic
         * operation; otherwise an unknown target value opens a branch and true reports the move as
         * handled, while any other target value returns false and adds nothing.
         */
        @Override
        public final boolean dropBetweenFactValues(Region from, FactValueType fromType, Region to, FactValueType toType, BinaryExpressionFact fact,
                                                   boolean generateOperation) {
            Operator operator = fact.getOperator();
            if (fromType != FactValueType.RESULT) {
                operator = ((BinaryOperator) operator).invertArithmeticOperator();
            }
            if (generateOperation) {
                // The operand type passed selects whose partner operand becomes the second
                // operand: the source's when moving to the result, the target's otherwise.
                return generateArithmeticOperation(from, to, fact.getExpression(), operator, toType == FactValueType.RESULT ? fromType : toType);
            }

            Value toValue = toType.getValue(fact);
            if (toValue instanceof UnknownValue) {
                createBranchForRegion(to, (UnknownValue) toValue);
                return true;
            }
            return false;
        }

        public final Collection<Reference> getReferencesCollection() {
            return getCurrentRegionDescription().getResult();
        }

        /**
         * The new branch starts from a copy of the current visited set, so regions visited before
         * branching are not revisited inside it.
         */
        private void createBranchForRegion(Region region, UnknownValue indexValue) {
            _descriptions.addLast(new RegionDescription(region, indexValue, getCurrentRegionDescription()._visitedRegions));
        }

        /**
         * Prepends the operation to a copy of each list for from and stores them under to,
         * replacing any existing mapping, since unlike the other drop steps it does not check
         * containsKey first. Always returns true.
         */
        private boolean generateArithmeticOperation(Region from, Region to, BinaryExpression expression, Operator operator, FactValueType operandType) {
            IRegionOperation operation;
            Value otherOperand = operandType.getOtherOperandValue(expression);
            // Only an IntegerConstant counts as known; any other value, including other constants,
            // is described by its references.
            if (otherOperand instanceof IntegerConstant) {
                operation = new KnownSecondOperandArithmeticOperation(operator, (Constant) otherOperand);
            } else {
                operation = new UnknownSecondOperandArithmeticOperation(operator, References.asReferences(getReferencesToValue(otherOperand)));
            }

            ArrayList<LinkedList<IRegionOperation>> references = getCurrentReferences(from);
            getCurrentRegionDescription()._map.put(to, addReferences(operation, references));

            return true;
        }

        /**
         * The first request for a value pops its branches; later requests return the cached
         * collection even though those branches are gone.
         */
        private Collection<Reference> getReferencesToValue(Value value) {
            Collection<Reference> result = _referencesToValues.get(value);
            if (result == null) {
                result = collectReferences(value);
                _referencesToValues.put(value, result);
            }

            return result;
        }

        /**
         * Pops descriptions from the top while their index value equals the given value, merging
         * their results in order without duplicates. Example: stack [base, b(i), b(i)] for value i
         * merges both branches and leaves [base]; with [base, b(i), b(j)] the top does not match
         * and the result is empty.
         */
        private Collection<Reference> collectReferences(Value value) {
            Collection<Reference> result = new LinkedHashSet<Reference>();

            // pops the branches created for the given value and gathers their results
            for (RegionDescription current = getCurrentRegionDescription(); current._indexValue != null && current._indexValue.equals(value);
                 current = _descriptions.getLast()) {
                result.addAll(current.getResult());
                _descriptions.removeLast();
            }

            return result;
        }

        private RegionDescription getCurrentRegionDescription() {
            return _descriptions.getLast();
        }

        /**
         * Searches from the bottom of the stack up, so a mapping in an older description wins over
         * one in a newer branch. An unmapped region gets a fresh empty list, which produces
         * nothing when extended.
         */
        private ArrayList<LinkedList<IRegionOperation>> getCurrentReferences(Region region) {
            for (RegionDescription previousDescription : _descriptions) {
                ArrayList<LinkedList<IRegionOperation>> result = previousDescription._map.get(region);
                if (result != null) {
                    return result;
                }
            }

            return new ArrayList<LinkedList<IRegionOperation>>();
        }

        /**
         * Skips a parent already mapped in the current branch; otherwise maps it to the
         * sub-region's lists, each prefixed with the selection operation.
         */
        private void dropFromSubRegionToParent(SubRegionBinding subRegionBinding, IRegionOperation regionOperation) {
            CompoundRegion containingRegion = subRegionBinding.getContainingRegion();
            RegionDescription current = getCurrentRegionDescription();
            if (current._map.containsKey(containingRegion)) {
                return;
            }

            ArrayList<LinkedList<IRegionOperation>> references = getCurrentReferences(subRegionBinding.getRegion());

            current._map.put(containingRegion, addReferences(regionOperation, references));
        }
    }

    /**
     * Returns false when the list cannot take the dereference and must be dropped; the list is
     * changed in place either way.
     */
    static boolean addPointerDereference(LinkedList<IRegionOperation> list, PointerDereference pointerDereference, IModelGeneralType pointerType,
                                         boolean bRefersToArray) {
        return new PointerDerefereceAdder(list, pointerDereference, pointerType, bRefersToArray).addPointerDereference();
    }

    /**
     * Adds one pointer dereference at the front of an operation list by dispatching on the list's
     * first operation. Each instance serves a single call; _bResult starts true and is cleared
     * only by the first-field check.
     */
    private static final class PointerDerefereceAdder implements IRegionOperationVisitor {

        private final LinkedList<IRegionOperation> _operationList;
        private final PointerDereference _pointerDereference;
        private final IModelGeneralType _pointerType;
        private final boolean _bRefersToArray;

        private boolean _bResult = true;

        PointerDerefereceAdder(LinkedList<IRegionOperation> operationList, PointerDereference pointerDereference, IModelGeneralType pointerType,
                               boolean bRefersToArray) {
            _operationList = operationList;
            _pointerDereference = pointerDereference;
            _pointerType = pointerType;
            _bRefersToArray = bRefersToArray;
        }

        boolean addPointerDereference() {
            // An empty list means the pointer points straight at the initial region.
            if (_operationList.isEmpty()) {
                if (_bRefersToArray) {
                    _pointerDereference.setArraySelection();
                }
                _operationList.addFirst(_pointerDereference);
                return true;
            }

            _operationList.getFirst().accept(this);

            return _bResult;
        }

        @Override
        public void visit(UnknownIndexArrayElementAccessOperation arrayElementAccess) {
            visitArrayElementAccessOperation(arrayElementAccess);
        }

        @Override
        public void visit(KnownIndexArrayElementAccessOperation arrayElementAccess) {
            visitArrayElementAccessOperation(arrayElementAccess);
        }

        @Override
        public void visit(PointerDereference pointerDereference) {
            _operationList.addFirst(_pointerDereference);
        }

        @Override
        public void visit(PointerFieldSelection pointerFieldSelection) {
            _operationList.addFirst(_pointerDereference);
        }

        /**
         * A leading field selection on the pointee is folded into a pointer field selection
         * through the pointer, unless the pointer type is a pointer or by-ref and the first-field
         * check handled the list.
         */
        @Override
        public void visit(ObjectFieldSelection objectFieldSelection) {
            _operationList.removeFirst();

            IModelField field = objectFieldSelection.getField();
            boolean bIsPointer = UModelGeneralType.isPointerOrByRef(_pointerType);
            if (!bIsPointer || !removeFieldSelectionsForPointerToFirstField(field)) {
                _operationList.addFirst(new PointerFieldSelection(field, _pointerType));
            }
        }

        /**
         * Arithmetic operations leave the list unchanged and the result true.
         */
        @Override
        public void visit(KnownSecondOperandArithmeticOperation arithmeticOperation) {
            // do nothing
        }

        @Override
        public void visit(UnknownSecondOperandArithmeticOperation arithmeticOperation) {
            // do nothing
        }

        /**
         * On an array pointee the element access is replaced by the pointer access it creates; on
         * any other pointee a plain dereference is prepended.
         */
        private void visitArrayElementAccessOperation(ArrayElementAccessOperation arrayElementAccess) {
            if (_bRefersToArray) {
                _operationList.removeFirst();
                _operationList.addFirst(arrayElementAccess.createPointerAccess(_pointerType));
            } else {
                _operationList.addFirst(_pointerDereference);
            }
        }

        /**
         * Returns false to ask the caller for a plain pointer field selection, true when it
         * handled the list itself, either by replacing the path with a dereference or by failing
         * it through _bResult. When the pointer's target type differs from the field's declaring
         * type, a path to a first field is looked up; with a path of n fields the next n-1
         * operations must be field selections matching the path from index n-1 down to 1. Example:
         * n = 3 needs two remaining operations, matching path[2] then path[1].
         */
        private boolean removeFieldSelectionsForPointerToFirstField(IModelField selectedField) {
            IModelGeneralType pointerTargetType = _pointerType.getElementType();
            IModelType pointerTargetSimpleType = pointerTargetType != null ? pointerTargetType.getSimpleType() : null;
            if (pointerTargetSimpleType != null && pointerTargetSimpleType.equals(selectedField.getDeclaringType())) {
                return false;
            }

            List<IModelField> pathToFirstField = USimulationState.getPathToFirstField(pointerTargetType, selectedField.getDeclaringType());
            if (pathToFirstField == null) {
                return false;
            }

            int countOfObjectFieldSelectionsToSkip = pathToFirstField.size() - 1;
            if (_operationList.size() < countOfObjectFieldSelectionsToSkip) {
                _bResult = false;
                return true;
            }
            for (int i = countOfObjectFieldSelectionsToSkip; i > 0; --i) {
                IRegionOperation previousRegionOperation = _operationList.removeFirst();
                if (!(previousRegionOperation instanceof ObjectFieldSelection) || !((ObjectFieldSelection) previousRegionOperation).getField().equals(pathToFirstField.get(i))) {
                    _bResult = false;
                    return true;
                }
            }

            IModelField field = pathToFirstField.get(countOfObjectFieldSelectionsToSkip);
            // The consumed selections are replaced by one dereference typed as the last field on
            // the path.
            _operationList.addFirst(new PointerDereference(_pointerType, field.getGeneralType(), null));
            return true;
        }
    }

    /**
     * Scalar pointees give a plain target type, compound ones a refineable type; any other region
     * leaves both null.
     */
    private static PointerDereference createPointerDereference(Region referredRegion, IModelGeneralType pointerType) {
        IModelGeneralType targetType = null;
        RefineableGeneralType refineableType = null;
        if (referredRegion instanceof ScalarRegion) {
            targetType = ((ScalarRegion) referredRegion).getType();
        } else if (referredRegion instanceof CompoundRegion) {
            refineableType = ((CompoundRegion) referredRegion).getGeneralType();
        }
        return new PointerDereference(pointerType, targetType, refineableType);
    }

    /**
     * Null means no dereference step is built from this region. Arrays yield the pointer type of
     * their initial component type; any other non-structure region is cast to ScalarRegion.
     */
    private static IModelGeneralType findPointerType(Region reference) {
        if (reference instanceof StructureRegion) {
            return null;
        }
        if (reference instanceof ArrayRegion) {
            IModelGeneralType componentType;
            componentType = ((ArrayRegion) reference).getGeneralType().getInitialComponentType();
            return componentType.getPointerType();
        }
        ScalarRegion referenceScalarRegion = (ScalarRegion) reference;
        return referenceScalarRegion.getType();
    }

    /**
     * Copies each list before prepending, so lists shared with earlier mappings stay unchanged.
     */
    private static ArrayList<LinkedList<IRegionOperation>> addReferences(IRegionOperation operation, ArrayList<LinkedList<IRegionOperation>> references) {
        ArrayList<LinkedList<IRegionOperation>> referencesToParent = new ArrayList<LinkedList<IRegionOperation>>();
        int referencesSize = references.size();
        for (int i = 0; i < referencesSize; ++i) {
            LinkedList<IRegionOperation> parentFieldList = new LinkedList<IRegionOperation>(references.get(i));
            parentFieldList.addFirst(operation);
            referencesToParent.add(parentFieldList);
        }
        return referencesToParent;
    }
}
