/*
 * Detects invalid frees along a simulated flow path. It reports the freeing of a non-zero constant
 * and of a pointer to a caller's local or parameter, to a global, or to a constant. It also
 * reports the freeing of a pointer tracked as non-allocated, which includes pointers already
 * freed, and of a pointer offset from an allocated value. The enforcer builds allocation,
 * deallocation and size call matchers from one model stream. The detector's postSimulation hands
 * each simulated path element to a handler that updates the rule state's "allocated" and
 * "non_allocated" tracked sets or checks the freed value. The rule state also remembers the values
 * held by allocated regions and copies them when a path branches.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateNumeric;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.leaks.MemoryDeallocationMatcher;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class InvalidMemoryDeallocationForwardRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
    /**
     * Key of the tracked set holding regions that received heap memory from new, an array
     * initialiser or a modelled allocation call.
     */
    private static final String _ALLOCATED = "allocated";
    /**
     * Key of the tracked set holding pointer regions never given an allocation, plus allocated
     * regions that have since been freed; freeing one of these reports the uninitialized-pointer
     * message.
     */
    private static final String _NON_ALLOCATED = "non_allocated";
    private final IMethodCallMatcher<ModelMethodDescriptor> _allocationFunctionMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> _deallocationFunctionMatcher;
    /**
     * Matches calls whose size argument tells a resizing call that frees (size zero) apart from
     * one that allocates (non-zero size).
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _sizeMatcher;

    /**
     * Reads the single model stream once with all three aspect interpreters, then wraps the
     * modeler of each aspect in its own matcher; the ruleParameters argument is not read here.
     */
    public InvalidMemoryDeallocationForwardRuleEnforcer(ParameterizableMap parameters, ResourceParameters ruleParameters, IRuleDescriptor descirptor, InputStream model) {
        super(parameters, descirptor);
        // Each interpreter pairs an aspect id with a label string, so the one builder can serve
        // allocation, deallocation and size lookups.
        IModelInterpreter[] modelInterpreters = new IModelInterpreter[] {
                new SimpleModelAspectInterpreter(ModelAspectId.ALLOCATION_MODEL, "allocation"),
                new SimpleModelAspectInterpreter(ModelAspectId.DEALLOCATION_MODEL, "deallocation"),
                new SimpleModelAspectInterpreter(ModelAspectId.SIZE_MODEL, "size")
        };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, modelInterpreters);
        _allocationFunctionMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.ALLOCATION_MODEL));
        _deallocationFunctionMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.DEALLOCATION_MODEL));
        _sizeMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.SIZE_MODEL));
    }

    /**
     * These getters supply the cause text inserted into the error pattern; they are protected, so
     * a subclass can swap in other messages without touching the detection logic.
     */
    protected String getOriginMessageForConstant() {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_CONSTANT;
    }

    protected String getOriginMessageForPointerToStringConstant() {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_STRING_CONSTANT;
    }

    protected String getOriginMessageForPointerToConstant() {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_CONSTANT;
    }

    protected String getOriginMessageForPointerToLocalVar() {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_LOCAL;
    }

    protected String getOriginMessageForPointerToGlobalVar() {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_GLOBAL;
    }

    protected String getOriginMessageShiftedPointer() {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_SHIFTED_POINTER;
    }

    protected String getOriginMessageForUninitializedPointer() {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_UNINITIALIZED_POINTER;
    }

    /**
     * The detector casts getState() to InvalidMemoryDeallocationRuleState, so this factory and
     * createViolationDetector must keep producing the matching pair.
     */
    @Override
    protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
        return new InvalidMemoryDeallocationRuleState(startingPath, trackedSetFactory);
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        return new InvalidMemoryDeallocationViolationDetector(state);
    }

    private final class InvalidMemoryDeallocationViolationDetector extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        public InvalidMemoryDeallocationViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Returns true and reports only for a constant of non-primitive type that is not zero,
         * e.g. a literal address cast to a pointer. A null (zero) pointer, a primitive constant
         * and any non-constant expression return false without reporting.
         */
        private final boolean violateIfItIsConstantViolation(ISimpleExpression expression, RuleState ruleState) {
            if (expression instanceof Constant) {
                Constant constant = (Constant)expression;
                if (constant.getType().isPrimitive()) {
                    return false;
                } else if (!UConstant.isZero(constant)) {
                    violate(ruleState, getOriginMessageForConstant());
                    return true;
                }
            }
            return false;
        }

        /**
         * Searches the caller frames for the owner of the region the freed pointer points at. It
         * skips the current frame (the last entry), so nothing is checked unless at least two
         * frames exist. With three frames, indices 1 then 0 are visited, nearest caller first. The
         * first frame that yields a name reports and ends the search.
         */
        private final boolean violateIfItIsPointerToLocalViolation(final Region checkedRegion, final Region target, InvalidMemoryDeallocationRuleState ruleState) {
            ArrayList<IMethodVariables> callsStackVariables = ruleState.getSimulationState().getEnvironment().getCallsStackVariables();
            if (callsStackVariables.size() > 1) {
                for (int i = callsStackVariables.size()-2; i >= 0; i--) {
                    IMethodVariables locals = callsStackVariables.get(i);
                    final StringBuilder localParamName = new StringBuilder();
                    locals.visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
                        @Override
                        public void visit(ISimpleLValue variable, Region region) {
                            // The empty-builder test keeps only the first local whose region
                            // equals the target, so several aliases never merge into one name.
                            if (localParamName.length() == 0 && variable instanceof LocalVariable && region.equals(target)) {
                                localParamName.append(((LocalVariable)variable).getName());
                            }
                        }
                    });
                    // A local found in this frame wins before its parameters are examined.
                    if (localParamName.length() > 0) {
                        violate(ruleState, getOriginMessageForPointerToLocalVar(), localParamName.toString());
                        return true;
                    }
                    // When the frame has actual parameter regions, a parameter whose region is the
                    // target is reported by its name; names of several matching parameters are
                    // concatenated.
                    if (locals.getActualParameterRegions().length > 0) {
                        for (int paramIndex = 0; paramIndex < locals.getActualParameterRegions().length; paramIndex++) {
                            if (target.equals(locals.getActualParameterRegions()[paramIndex])) {
                                localParamName.append(locals.getMethod().getParameterNames()[paramIndex]);
                            }
                        }
                        if (localParamName.length() > 0) {
                            violate(ruleState, getOriginMessageForPointerToLocalVar(), localParamName.toString());
                            return true;
                        }
                    } else if (locals.hasSimpleLValues(checkedRegion) && checkedRegion instanceof ScalarRegion && ((ScalarRegion)checkedRegion).getType().isArray() && ruleState.isRegionTracked(checkedRegion)) {
                        violate(ruleState, getOriginMessageForPointerToLocalVar(), USimulationStateReading.getRegionName(checkedRegion, ruleState));
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Skipped when the target is null or the freed pointer is tracked as allocated. A string
         * constant in an array region is reported only when the array's constant length equals the
         * string's length, e.g. 5 and 5. With lengths 5 and 8 it returns false without trying the
         * generic branch. Any other non-zero constant target is reported as a pointer to a
         * constant.
         */
        private final boolean violateIfItIsPointerToConstantViolation(Region region, Region target, InvalidMemoryDeallocationRuleState ruleState) {
            if (target != null && !ruleState.isRegionTrackedAsType(region, _ALLOCATED)) {
                Value targetValue = ruleState.getSimulationState().getValue(target);
                if (targetValue instanceof StringConstant && target instanceof ArrayRegion) {
                    Value length = ((ArrayRegion) target).getLength();
                    if (length instanceof IntegerConstant && ((StringConstant)targetValue).getLength() == ((IntegerConstant) length).getValue().intValue()) {
                        violate(ruleState, getOriginMessageForPointerToStringConstant());
                        return true;
                    }
                } else if (targetValue instanceof Constant && !UConstant.isZero(targetValue)) {
                    violate(ruleState, getOriginMessageForPointerToConstant());
                    return true;
                }
            }
            return false;
        }

        /**
         * First looks for a global variable whose region is the target and reports its name,
         * taking the first match only. For array targets it then also reports when some region
         * referring to the target is an array-typed scalar held by a global, naming that referring
         * region.
         */
        private final boolean violateIfItIsPointerToGlobalOrStaticViolation(final Region target, InvalidMemoryDeallocationRuleState ruleState) {
            ISimpleLValueTable globals = ruleState.getSimulationState().getEnvironment().globals();
            final StringBuilder globalParamName = new StringBuilder();
            globals.visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
                @Override
                public void visit(ISimpleLValue variable, Region region) {
                    if (globalParamName.length() == 0 && variable instanceof GlobalVariable && region.equals(target)) {
                        globalParamName.append(((GlobalVariable)variable).getName());
                    }
                }
            });

            if (globalParamName.length() > 0) {
                violate(ruleState, getOriginMessageForPointerToGlobalVar(), globalParamName.toString());
                return true;
            }

            if (target instanceof ArrayRegion) {
                for (Region referringRegion : USimulationStateReading.getReferringRegions(ruleState.getSimulationState(), target)) {
                    if (ruleState.getSimulationState().getEnvironment().globals().hasSimpleLValues(referringRegion) && referringRegion instanceof ScalarRegion && ((ScalarRegion) referringRegion).getType().isArray()) {
                        violate(ruleState, getOriginMessageForPointerToGlobalVar(), USimulationStateReading.getRegionName(referringRegion, ruleState));
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The checks run in a fixed order and stop at the first report: constant value, then, only
         * when the pointer has a reference target, a caller local, a global and a constant.
         * Without a target, or when none of those match, the tracked-set checks run last.
         */
        private final void tryToViolateForRegion(Region region, InvalidMemoryDeallocationRuleState ruleState) {
            Value regionValue = ruleState.getSimulationState().getValue(region);
            if (violateIfItIsConstantViolation(regionValue, ruleState)) {
                return;
            }
            Region target = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(), region);
            if (target != null) {
                if (violateIfItIsPointerToLocalViolation(region, target, ruleState)) {
                    return;
                } else if (violateIfItIsPointerToGlobalOrStaticViolation(target, ruleState)) {
                    return;
                } else if (violateIfItIsPointerToConstantViolation(region, target, ruleState)) {
                    return;
                }
            }
            tryToViolateForTrackedRegions(region, regionValue, ruleState);
        }

        /**
         * The non-allocated check comes first. A pointer that was freed earlier sits in that set,
         * so a second free gets the uninitialized-pointer message, not the shifted one.
         */
        private final void tryToViolateForTrackedRegions(Region region, Value regionValue, InvalidMemoryDeallocationRuleState ruleState) {
            if (ruleState.isRegionTrackedAsType(region, _NON_ALLOCATED)) {
                violate(getState(), getOriginMessageForUninitializedPointer());
            } else if (isItShiftedAllocatedRegion(ruleState, regionValue)) {
                violate(getState(), getOriginMessageShiftedPointer());
            }
        }

        /**
         * Reports without a source name, which selects error pattern 0 unless legacy messages are
         * on.
         */
        private final void violate(RuleState ruleState, String causeMessage) {
            violate(ruleState, causeMessage, null);
        }

        /**
         * Formats the report from the value dump of the expression freed by the path's last
         * element. Legacy messages use pattern 2 with that dump and the cause. Otherwise pattern 0
         * takes the dump and the cause, and pattern 1 adds the source name as a third argument.
         */
        private final void violate(RuleState ruleState, String causeMessage, String sourceName) {
            final PathValueDumper pathValueDumper = new PathValueDumper();
            ITyped causedValue = MemoryDeallocationMatcher.getDeallocatedExpression(ruleState.getPath().getLastPathElement());
            String formattedErrorMessage;
            if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getDescriptor().getRuleDescription().getRuleId())) {
                formattedErrorMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[2], pathValueDumper.dumpPathValue(ruleState.getPath(), causedValue), causeMessage);
            } else if (sourceName == null) {
                formattedErrorMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], pathValueDumper.dumpPathValue(ruleState.getPath(), causedValue), causeMessage);
            } else {
                formattedErrorMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1], pathValueDumper.dumpPathValue(ruleState.getPath(), causedValue), causeMessage, sourceName);
            }
            // For the constant cause with a numeric constant freed value, a report anchored at the
            // last element's index (size - 1) is issued before the general report.
            if (causeMessage.equals(getOriginMessageForConstant()) && causedValue instanceof NumericConstant) {
                violateAndContinueFlow(formattedErrorMessage, ruleState.getPath().getSize() - 1);
            }
            violateAndContinueFlow(formattedErrorMessage);
        }

        /**
         * Only unknown (symbolic) values are compared, each against every unknown value recorded
         * for allocated regions. A known non-zero difference, e.g. q = p + 4 giving 4, or a
         * multiply or divide relation, counts as shifted. A null difference (not derivable) or
         * zero (same pointer) falls through to the relation test.
         */
        private boolean isItShiftedAllocatedRegion(InvalidMemoryDeallocationRuleState ruleState, Value regionValue) {
            if (regionValue instanceof UnknownValue) {
                for (Value allocatedRegionValue : ruleState._trackedAllocatedValues) {
                    if (allocatedRegionValue instanceof UnknownValue) {
                        Integer differenceBetweenValues = USimulationStateNumeric.getDifference(ruleState.getSimulationState(), (UnknownValue) regionValue, (UnknownValue) allocatedRegionValue);
                        if (differenceBetweenValues != null && differenceBetweenValues != 0) {
                            return true;
                        } else if (isItDividedOrMultipliedValueRelation(getPath().getSimulationState(), (UnknownValue) regionValue, (UnknownValue) allocatedRegionValue)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Scans the facts about the allocated value for multiply or divide facts whose left side
         * is the freed value and whose operands include the allocated value and a numeric
         * constant, e.g. q = p * 2 or q = p / 2.
         */
        private boolean isItDividedOrMultipliedValueRelation(PathSimulationState state, UnknownValue first, UnknownValue second) {
            for (BinaryExpressionFact binaryFact : state.getFacts(second).stream().filter(BinaryExpressionFact.class::isInstance)
                    .map(BinaryExpressionFact.class::cast).filter(fact -> fact.getOperator() == BinaryOperator.TIMES || fact.getOperator() == BinaryOperator.DIVIDE)
                    .collect(Collectors.toList())) {
                Value[] operands = binaryFact.getExpression().getOperands();
                if (binaryFact.getLeftHandSide().equals(first) && Arrays.asList(operands).contains(second)) {
                    for (Value operand: operands) {
                        if (operand instanceof NumericConstant) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Updates tracking after an assignment, using the region of the assigned variable; a null
         * region leaves the state unchanged. A new[] expression, a new expression or an
         * array-initialiser provider marks the region allocated. An unknown provider into an
         * array- or pointer-typed scalar region, or an unknown typed value, marks it
         * non-allocated.
         */
        private void handleAssignment(ISimpleAssignment assignment) {
            InvalidMemoryDeallocationRuleState ruleState = (InvalidMemoryDeallocationRuleState) getState();
            IExpression expression = assignment.getDefiningExpression();
            ILValue definedVariable = assignment.getDefinedVariable();
            Region region = USimulationStateReading.getRegion(ruleState.getSimulationState(), definedVariable);

            if (region != null) {
                if (expression instanceof ArrayInitExpression && ((ArrayInitExpression) expression).getOperator().equals(Operator.NEW)) {
                    //int *str = new int[5];
                    ruleState.addRegionToTrackedSet(region, _ALLOCATED);
                } else if (expression instanceof AllocationExpression && ((AllocationExpression)expression).getOperator().equals(Operator.NEW)) {
                    //int *str = new int;
                    ruleState.addRegionToTrackedSet(region, _ALLOCATED);
                } else if (expression instanceof ArrayInitValueProvider) {
                    // An array initialised from an initialiser value is tracked as allocated, like
                    // the two new forms above.
                    ruleState.addRegionToTrackedSet(region, _ALLOCATED);
                } else if (expression instanceof UnknownValueProvider && region instanceof ScalarRegion && (((ScalarRegion)region).getType().isArray() || ((ScalarRegion)region).getType().isPointer())) {
                    //int *pp; where symbolic state contains pointer
                    ruleState.addRegionToTrackedSet(region, _NON_ALLOCATED);
                } else if (expression instanceof UnknownTypedValue) {
                    //like pointer[number/number], due to that fact that we do not have type for unknown value set it to non_allocated
                    //e.g. int a; int b; pointer[a/b] = c;
                    ruleState.addRegionToTrackedSet(region, _NON_ALLOCATED);
                } else if (ruleState.isRegionTrackedAsType(region, _NON_ALLOCATED)) {
                    // Any other assignment to a region currently tracked as non-allocated goes to
                    // clearAllTrackedSetsIfContains; a region tracked as allocated keeps its
                    // tracking through such an assignment.
                    ruleState.clearAllTrackedSetsIfContains(region);
                }
            }
        }

        /**
         * Checks a free statement against the state as it was before the free, then updates the
         * state. A single constant operand is checked directly because a constant is not an lvalue
         * and never reaches the region checks below.
         */
        private void handleDeallocation(IDeallocation deallocation) {
            ISimpleExpression[] accesedValues = deallocation.getAccessedValues();
            InvalidMemoryDeallocationRuleState ruleState = (InvalidMemoryDeallocationRuleState) getState();
            if (accesedValues.length == 1) {
                violateIfItIsConstantViolation(accesedValues[0], ruleState);
            }
            for (ISimpleExpression deallocatedValue : accesedValues) {
                if (deallocatedValue instanceof ILValue) {
                    Region deallocatedRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(),
                            (ILValue)deallocatedValue);
                    tryToViolateForRegion(deallocatedRegion, ruleState);
                    // Moving a freed allocated region to non-allocated makes a second free of the
                    // same region report on the next pass; the first free reports nothing because
                    // the check above ran while it was still allocated.
                    if (ruleState.isRegionTrackedAsType(deallocatedRegion, _ALLOCATED)) {
                        ruleState.addRegionToTrackedSet(deallocatedRegion, _NON_ALLOCATED);
                    }
                }
            }
        }

        /**
         * Updates tracking once a call returns. An allocation-model match marks the affected
         * region allocated, except for a resizing call with size zero. A deallocation-model match
         * moves an allocated region to non-allocated, except when the size is non-zero. E.g. with
         * p allocated, realloc(p, 0) frees p and realloc(p, 10) keeps p allocated, provided the
         * size model describes that call. If no listener body runs past its size guard and the
         * callee has no CFG, pointer arguments lose their tracking.
         */
        private void handleMethodExit(final MethodExit methodExit) {
            IMethodCall methodCall = methodExit.getMethodCall();
            final InvalidMemoryDeallocationRuleState ruleState = (InvalidMemoryDeallocationRuleState) getState();
            // A one-element array lets the anonymous listeners clear this flag; it stays true when
            // neither matcher's listener gets past its size check.
            final boolean[] shouldTrackedSetBeCleared = {true};
            UAffectedElement.invokeActionOnAffectedElement(_allocationFunctionMatcher, methodCall, ruleState, false, new AbstractAffectedElementListener() {
                @Override
                public void performAction(ILValue value, Region region) {
                    if (isItReallocFunctionCallWithZeroSize(methodExit)) {
                        return;
                    }
                    shouldTrackedSetBeCleared[0] = false;
                    if (region != null) {
                        ruleState.addRegionToTrackedSet(region, _ALLOCATED);
                    }
                }
            });
            UAffectedElement.invokeActionOnAffectedElement(_deallocationFunctionMatcher, methodCall, ruleState, false, new AbstractAffectedElementListener() {
                @Override
                public void performAction(ILValue value, Region region) {
                    if (isItReallocFunctionCallWithNotZeroSize(methodExit)) {
                        return;
                    }
                    shouldTrackedSetBeCleared[0] = false;
                    updateTrackedSetForDeallocationFunction(region, ruleState);
                }

                @Override
                public void performAction(ISimpleExpression expression, Region region) {
                    if (isItReallocFunctionCallWithNotZeroSize(methodExit)) {
                        return;
                    }
                    shouldTrackedSetBeCleared[0] = false;
                    updateTrackedSetForDeallocationFunction(region, ruleState);
                }
            });
            if (shouldTrackedSetBeCleared[0]) {
                IModelMethod modelMethod = methodCall.getTargetMethod();
                if (!Configuration.isCfgAvailable(modelMethod)) {
                    checkAndHandleFunctionWhichCanChangePointer(methodCall, modelMethod, ruleState);
                }
            }
        }

        /**
         * Only allocated regions move to non-allocated; untracked regions and regions already
         * non-allocated stay as they are.
         */
        private void updateTrackedSetForDeallocationFunction(Region region, InvalidMemoryDeallocationRuleState ruleState) {
            if (ruleState.isRegionTrackedAsType(region, _ALLOCATED)) {
                ruleState.addRegionToTrackedSet(region, _NON_ALLOCATED);
            }
        }

        /**
         * For a callee without a CFG, each lvalue argument whose pointed-to region is tracked is
         * dropped from every tracked set, provided the declared parameter at that index has a
         * pointer element type. The length guard skips arguments beyond the declared parameters,
         * e.g. a third argument passed to a two-parameter method.
         */
        private void checkAndHandleFunctionWhichCanChangePointer(IMethodCall methodCall, IModelMethod modelMethod, InvalidMemoryDeallocationRuleState ruleState) {
            ISimpleExpression[] accessedValues = methodCall.getAccessedValues(); //contains all params
            for (int paramIndex = 0; paramIndex < accessedValues.length; paramIndex++) {
                ISimpleExpression accessedValue = accessedValues[paramIndex];
                if (accessedValue instanceof ILValue) {
                    Region paramRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), (ILValue) accessedValue);
                    Region paramTargetRegion = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(), paramRegion);
                    if (paramTargetRegion != null
                            && ruleState.isRegionTracked(paramTargetRegion) && modelMethod.getParameterGeneralTypes().length > paramIndex
                            && modelMethod.getParameterGeneralTypes()[paramIndex].getElementType().isPointer()) {
                        ruleState.removeRegionFromTrackedSets(paramTargetRegion);
                    }
                }
            }
        }

        /**
         * Checks the argument of a modelled deallocation call as the call is entered, before any
         * state change. An lvalue gets the full region checks; any other expression gets only the
         * constant check. Tracking itself is updated at the matching method exit.
         */
        private void handleMethodEntering(final MethodEntering methodEntering) {
            IMethodCall methodCall = methodEntering.getMethodCall();
            final InvalidMemoryDeallocationRuleState ruleState = (InvalidMemoryDeallocationRuleState) getState();
            UAffectedElement.invokeActionOnAffectedElement(_deallocationFunctionMatcher, methodCall, ruleState, false, new AbstractAffectedElementListener() {
                @Override
                public void performAction(ILValue value, Region region) {
                    tryToViolateForRegion(region, ruleState);
                }

                @Override
                public void performAction(ISimpleExpression expression, Region region) {
                    violateIfItIsConstantViolation(expression, ruleState);
                }
            });
        }

        private final boolean isItReallocFunctionCallWithNotZeroSize(MethodCallPathElement methodCallPE) {
            return isItReallocFunctionCallWithIncorrectSizeParameterValue(methodCallPE, false);
        }

        private final boolean isItReallocFunctionCallWithZeroSize(MethodCallPathElement methodCallPE) {
            return isItReallocFunctionCallWithIncorrectSizeParameterValue(methodCallPE, true);
        }

        /**
         * Returns false when the size model has no descriptor for the call. Otherwise it compares
         * the zero-ness of the size argument's simulated value with the flag: flag true matches
         * size 0, flag false matches any size the constant test does not see as zero.
         */
        private final boolean isItReallocFunctionCallWithIncorrectSizeParameterValue(MethodCallPathElement methodCallPE, boolean isZeroSizeIncorrectParameter) {
            IMethodDescriptor methodDescriptor = _sizeMatcher.getAssociatedObject(methodCallPE.getMethodCall(), methodCallPE.getTargetMethod(), getState().getSimulationState());
            if (methodDescriptor != null) {
                ISimpleExpression reallocSizeParam = UAffectedElement.getSingleAffectedElement(methodDescriptor, methodCallPE.getMethodCall(), getState());
                Value reallocSizeParamValue = USimulationStateReading.getValue(getState().getSimulationState(), reallocSizeParam);
                if (isZeroSizeIncorrectParameter == UConstant.isZero(reallocSizeParamValue)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The superclass runs first so that the handlers see the simulation state after this
         * element. At most one handler runs per element, chosen by the first matching element
         * kind.
         */
        @Override
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);

            if (element instanceof ISimpleAssignment) {
                handleAssignment((ISimpleAssignment)element);
            } else if (element instanceof IDeallocation) {
                handleDeallocation((IDeallocation)element);
            } else if (element instanceof MethodEntering) {
                handleMethodEntering((MethodEntering) element);
            } else if (element instanceof MethodExit) {
                handleMethodExit((MethodExit) element);
            }
        }
    }

    /**
     * Per-path rule state. On top of the inherited tracked sets it keeps the values of regions
     * marked allocated; a branching path gets its own copy through deepClone.
     */
    private class InvalidMemoryDeallocationRuleState extends RuleState {

        public InvalidMemoryDeallocationRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
            super(path, trackedSetFactory);
        }

        /** Values of the regions tracked as allocated, used to detect shifted pointers. */
        public Set<Value> _trackedAllocatedValues = new HashSet<Value>();

        /**
         * Removes the region from every tracked set that lacks the requested key, then adds it to
         * the first set carrying that key, creating one if needed. This keeps a region from being
         * both allocated and non-allocated. For the allocated key, the region's current value is
         * recorded for shift detection; nothing in this class removes values from that record.
         */
        private void addRegionToTrackedSet(Region region, String type) {
            for (TrackedSet trackedSet : getTrackedSetsArrayList()) {
                if (!trackedSet.containsKey(type)) {
                    if (trackedSet.contains(region)) {
                        trackedSet.remove(region);
                    }
                }
            }
            TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(type);
            trackedSet.add(region);
            if (type.equals(_ALLOCATED)) {
                _trackedAllocatedValues.add(getSimulationState().getValue(region));
            }
        }

        /**
         * True when any tracked set, whatever its key, contains the region.
         */
        public boolean isRegionTracked(Region region) {
            for (TrackedSet trackedSet : getTrackedSetsArrayList()) {
                if (trackedSet.contains(region)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Consults only the first tracked set with the key; when there is none the answer is
         * false.
         */
        public boolean isRegionTrackedAsType(Region region, String type) {
            TrackedSet trackedSet = getFirstTrackedSetContainedKeyValue(type);
            return trackedSet != null ? trackedSet.contains(region) : false;
        }

        /**
         * The value set is copied so that additions on one branch do not leak into its sibling;
         * the Value objects themselves are shared between the copies.
         */
        @Override
        public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
            InvalidMemoryDeallocationRuleState clone = (InvalidMemoryDeallocationRuleState)super.deepClone(clones);
            clone._trackedAllocatedValues = new HashSet<Value>(_trackedAllocatedValues);
            return clone;
        }
    }

}
