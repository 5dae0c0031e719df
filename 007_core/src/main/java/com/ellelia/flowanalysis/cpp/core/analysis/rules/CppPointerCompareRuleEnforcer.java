/*
 * Reports C/C++ pointer comparisons (relational operators, subtraction, or modelled comparison
 * calls) whose two pointers cannot be shown to point into the same object. Each path element is
 * simulated, and the nested violation detector then updates "tracked set packs": groups of pointer
 * regions and container regions, plus flags. Call arguments are bound to parameters, related-value
 * calls merge regions, and each pointer or array definition joins or creates a pack. At a
 * comparison, the two operands' packs are checked. A shared pack is accepted, an uncertain case is
 * reported only in aggressive mode, and anything else is reported as a definite violation.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState.TrackedSetPack;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The traversal and simulation come from the base class; this class only builds the method-call
 * matchers and keeps the option flags that the detector reads.
 */
public class CppPointerCompareRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
    // property names
    public static final String VIOLATE_ON_SUBTRACTION = "reportOnSubtraction";
    public static final String VIOLATE_ON_RELATIONAL_OPERATORS = "reportOnRelationalOperators";
    /**
     * No field keeps this option. It only decides whether the inequality matcher is built in the
     * constructor.
     */
    public static final String VIOLATE_ON_COMPARISON_FUNCTIONS= "reportOnComparisonFunctions";
    public static final String TREAT_POINTERS_TO_FIELDS_OF_THE_SAME_STRUCT_RELATED = "treatPointersToFieldsOfTheSameStructRelated";

    /**
     * Matches calls that the model marks as relating their values. At their exit, the affected
     * regions are merged into one pack, and such calls are not flagged as third-party.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _relatedValuesMatcher;
    /**
     * Stays FALSE_MATCHER unless comparison functions are enabled, so that modelled inequality
     * calls never yield operands in tryToViolate.
     */
    private IMethodCallMatcher<ModelMethodDescriptor> _inequalityMethodMatcher = IMethodCallMatcher.FALSE_MATCHER;

    private final boolean _violateOnSubtraction;
    private final boolean _violateOnRelationalOperators;
    /**
     * When true, taking the address of a field or array element records the outermost struct or
     * array as the container.
     */
    private final boolean _treatPointersToFieldsOfTheSameStructRelated;
    
    /**
     * Plain holder for the four rule options that the constructor copies into final fields.
     */
    public static final class CppPointerCompareRuleEnforcerParams {
        public boolean bViolateOnSubtraction;
        public boolean bViolateOnRelationalOperators;
        public boolean bViolateOnComparisonFunctions;
        public boolean bTreatPointersToFieldsOfTheSameStructRelated;
    }

    public CppPointerCompareRuleEnforcer(ParameterizableMap parameters,
                                         IRuleDescriptor descriptor,
                                         InputStream model,
                                         CppPointerCompareRuleEnforcerParams enforcerParams) {
        super(parameters, descriptor);
        // One model stream is read with two aspect interpreters, so one builder provides both the
        // inequality-parameter modeler and the related-value modeler.
        IModelInterpreter[] aModelInterpreters =
                new IModelInterpreter[] { new SimpleModelAspectInterpreter(ModelAspectId.INEQUALITY_PARAMETER, "ineqParam"),
                                          new SimpleModelAspectInterpreter(ModelAspectId.RELATED_VALUE, "relatedValue"),
                                        };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, aModelInterpreters);
        _relatedValuesMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.RELATED_VALUE));
        // The inequality modeler is built in any case but is wrapped in a matcher only when this
        // option is on.
        if (enforcerParams.bViolateOnComparisonFunctions) {
            _inequalityMethodMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.INEQUALITY_PARAMETER));
        }
        _violateOnSubtraction = enforcerParams.bViolateOnSubtraction;
        _violateOnRelationalOperators = enforcerParams.bViolateOnRelationalOperators;
        _treatPointersToFieldsOfTheSameStructRelated = enforcerParams.bTreatPointersToFieldsOfTheSameStructRelated;
    }

    /**
     * Each rule state gets its own detector, so tracked set packs live in that state and not in
     * this enforcer.
     */
    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppPointerCompareVD(state);
    }

    /**
     * Holds no fields of its own except constants. All tracking goes through getState()'s tracked
     * set packs, keyed by the two set names below and tagged with the three flag names.
     */
    private class CppPointerCompareVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        /**
         * Set name for the pointer regions of a pack. Regions compared with each other must share
         * a pack through this set to count as related.
         */
        private static final String _POINTER_TRACKED_SET = "pointerTrackedSet";
        private static final String _CONTAINER_TRACKED_SET = "containerTrackedSet";
        /**
         * Flag for packs whose pointer came from an allocation, from an unknown typed value, or
         * from an array defined by an initializer or provider.
         */
        private static final String _LOCAL_DECLARATION = "localDeclaration";
        /**
         * Flag added by handleILvalue when the base lvalue of a pointer's source is a local
         * variable.
         */
        private static final String _LOCAL_CONTAINER = "containerIsLocalVariable";
        /**
         * Flag for packs built at the exit of a call to a method with no CFG that the
         * related-value model does not match. Such packs only yield aggressive reports.
         */
        private static final String _CALL_TO_3RD_PARTY_METHOD = "callTo3rdPartyMethod";

        protected CppPointerCompareVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        /**
         * The order matters. Related values and call arguments are bound before the definition is
         * tracked, and tracking happens before the check, so a comparison sees the state that
         * includes this element.
         */
        @Override
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);

            bindRelatedValues(element);
            bindMethodCallArguments(element);
            findPointerDeclaration(element);
            tryToViolate(element);
        }

        /**
         * Runs only at a scope start that directly follows a MethodEntering, meaning the callee's
         * first scope. Each pointer or array parameter joins the pack of its argument's lvalue.
         */
        private void bindMethodCallArguments(IPathElement element) {
            if (!(element instanceof IScopeStart)) {
                return;
            }
            IScopeStart scopeStart = (IScopeStart) element;
            // The last path element is this scope start, so its predecessor is the element just
            // before it.
            IFlowPathElementPointer prevElementPtr = getPath().getLastElementPointer().getPrevious();
            if (prevElementPtr == null ||
                    !(prevElementPtr.getPathElement() instanceof MethodEntering)) {
                return;
            }
            MethodEntering methodEntering = (MethodEntering) prevElementPtr.getPathElement();
            IMethodCall methodCall = methodEntering.getMethodCall();
            ISimpleExpression[] aParameters = methodCall.getParameters();
            IScopedVariable[] scopedVars = scopeStart.getScope().getMembers();
            for (IScopedVariable scopedVar : scopedVars) {
                if (scopedVar instanceof IParameter) {
                    IParameter parameter = (IParameter) scopedVar;
                    // An index beyond the argument count is logged and skipped. For example,
                    // parameter index 2 with two arguments logs a warning.
                    if (aParameters.length == 0 ||
                            aParameters.length <= parameter.getIndex()) {
                        Logger.INSTANCE.warn("Cannot get parameter " + parameter.getIndex() + " aParameters.length=" + aParameters.length);
                        continue;
                    }
                    // Only pointer or array parameters can take part in pointer comparisons.
                    // Arguments that are not lvalues, such as constants, give no region to bind.
                    if (!parameter.getType().isPointer() && !parameter.getType().isArray()) {
                        continue;
                    }
                    ISimpleExpression expr = aParameters[parameter.getIndex()];
                    if (!(expr instanceof ILValue)) {
                        continue;
                    }
                    Region pointerRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), parameter);
                    // A fresh flag set is used so that flags from one parameter never reach
                    // another.
                    handleILvalue(pointerRegion, (ILValue) expr, new HashSet<String>());
                }
            }
        }

        /**
         * At the exit of a call that the related-value model matches, the regions of all affected
         * lvalues are collected and merged.
         */
        private void bindRelatedValues(IPathElement element) {
            if (!(element instanceof MethodExit)) {
                return;
            }
            final Set<Region> relatedRegions = new HashSet<Region>();
            UAffectedElement.invokeActionOnAffectedElement(_relatedValuesMatcher, ((MethodExit)element).getMethodCall(), getState(), new AbstractAffectedElementListener() {
                public void performAction(ILValue value, Region region) {
                    relatedRegions.add(region);
                }
            });
            // If nothing was affected, the set is empty and no merge is done.
            if (relatedRegions.size() <= 0) {
                return;
            }
            bindRelatedRegions(relatedRegions);
        }

        /**
         * Picks the first region, in HashSet iteration order, that already has a pointer pack, and
         * adds every region to it as a pointer. If no region has a pack, nothing is bound.
         */
        private void bindRelatedRegions(Set<Region> relatedRegions) {
            for (Region region : relatedRegions) {
                TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_POINTER_TRACKED_SET, region);
                if (trackedSetPack == null) {
                    continue;
                }
                // The loop includes the region that was already found, so adding it again relies
                // on addRegion tolerating regions it already holds.
                for (Region reg : relatedRegions) {
                    trackedSetPack.addRegion(_POINTER_TRACKED_SET, new Region[]{reg});
                }
                // Only one pack receives the regions. Other existing packs of these regions are
                // left as they are.
                break;
            }
        }

        /**
         * Called when a binary-expression fact is recorded for targetRegion. If the region's
         * current value is not one of the expression's operands, the region's pointer pack is
         * cleared, because its old relations no longer hold for that value.
         */
        public void preFormulaFactFound(Region targetRegion,
                                        Formula formula) {
            // The cast through Object lets the instanceof test and the later cast compile whatever
            // Formula's declared relation to BinaryExpressionFact is.
            if (!((Object) formula instanceof BinaryExpressionFact)) {
                return;
            }

            Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), targetRegion);
            boolean bRemoveRegion = true;
            for (Value exprVal : ((BinaryExpressionFact) (Object) formula).getExpression().getOperands()) {
                if (exprVal.equals(value)) {
                    bRemoveRegion = false;
                    break;
                }
            }
            // The value takes part in the fact, so the pack is kept.
            if (!bRemoveRegion) {
                return;
            }
            TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_POINTER_TRACKED_SET, targetRegion);
            if (trackedSetPack == null) {
                return;
            }
            trackedSetPack.clear();
        }

        /**
         * Builds the pointer's flags and container region from its defining expression, then
         * tracks them. Lvalue sources and plus or minus arithmetic are delegated to handleILvalue.
         * Every other binary operator leaves the pointer untracked.
         */
        private void handlePointer(IPathElement element, Region pointerRegion, IExpression definingExpression) {
            // The packs are seeded lazily, once, on the first pointer definition when no pack
            // exists yet and the call stack is empty.
            if (getState().getTrackedSetPacksSize() == 0 && getPath().getForwardContext().getCallStack().size() == 0) {
                initParameters();
            }

            Region pointerRefRegion = null;
            Set<String> flags = new HashSet<String>();
            // A MethodExit definition means the pointer was returned by a call. If that method has
            // no CFG and no related-value model, the pack is flagged as third-party.
            if (element instanceof MethodExit) {
                if (!Configuration.isCfgAvailable(((MethodExit) element).getTargetMethod()) &&
                    !_relatedValuesMatcher.match(((MethodExit) element).getMethodCall(), ((MethodExit) element).getTargetMethod())) {
                    flags.add(_CALL_TO_3RD_PARTY_METHOD);
                }
            }
            if (definingExpression instanceof BinaryOperatorExpression) {
                Operator operator = ((BinaryOperatorExpression) definingExpression).getOperator();
                // For p = q + n, only the lvalue q gives the relation, and non-lvalue operands
                // such as n are ignored.
                if (!operator.equals(BinaryOperator.MINUS) && !operator.equals(BinaryOperator.PLUS)) {
                    return;
                }

                for (ISimpleExpression value : ((BinaryOperatorExpression) definingExpression).getValues()) {
                    if (value instanceof ILValue) {
                        // The flag set is shared between operands. Removing the local-container
                        // flag stops one operand's local variable from marking the next operand's
                        // pack, while the third-party flag is kept.
                        flags.remove(_LOCAL_CONTAINER);
                        handleILvalue(pointerRegion, (ILValue) value, flags);
                    }
                }
                return;
            }
            else if (definingExpression instanceof ILValue) {
                handleILvalue(pointerRegion, (ILValue) definingExpression, flags);
                return;
            }
            else if (definingExpression instanceof AllocationExpression) {
                flags.add(_LOCAL_DECLARATION);
                pointerRefRegion = pointerRegion;
            }
            else if (definingExpression instanceof UnknownTypedValue) {
                flags.add(_LOCAL_DECLARATION);
            }
            else if (definingExpression instanceof UnaryOperatorExpression) {
                UnaryOperatorExpression unaryOperatorExpression = (UnaryOperatorExpression) definingExpression;
                // For p = &x the container is x's region, and any pointer pack already holding x
                // is cleared before p is tracked with x as its container.
                if (unaryOperatorExpression.getOperator().equals(UnaryOperator.ADDRESS)) {
                    ISimpleExpression expr = unaryOperatorExpression.getValues()[0];
                    // With the struct option on, &s.a[2] gives container s instead of the element.
                    expr = getTopLevelRelevantExpression(expr);
                    if (expr instanceof ILValue) {
                        pointerRefRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) expr);
                        SimulationBasedRuleEnforcer.RuleState.TrackedSetPack pointerTrackedSetPack =
                            getState().getTrackedSetPack(_POINTER_TRACKED_SET, pointerRefRegion);
                        if (pointerTrackedSetPack != null) {
                            pointerTrackedSetPack.clear();
                        }
                    }
                }
            }
            // Flags reach the pack only if trackPointerAndContainer has to create a new one.
            trackPointerAndContainer(pointerRegion, pointerRefRegion, flags.toArray(new String[flags.size()]));
        }

        /**
         * An array is its own container. It is flagged as a local declaration only when it is
         * defined by an array initializer or by an array or unknown value provider.
         */
        private void handleArray(Region pointerRegion, IExpression definingExpression) {
            if (getState().getTrackedSetPacksSize() == 0 && getPath().getForwardContext().getCallStack().size() == 0) {
                initParameters();
            }

            if (definingExpression instanceof ArrayInitExpression
                    || definingExpression instanceof ArrayInitValueProvider
                    || definingExpression instanceof UnknownValueProvider) {
                trackPointerAndContainer(pointerRegion, pointerRegion, _LOCAL_DECLARATION);
            } else {
                trackPointerAndContainer(pointerRegion, pointerRegion);
            }
        }

        /**
         * Dispatches single definitions, other than method entries, to the pointer or array
         * handler by the type of the defined variable. Definitions of any other type are ignored.
         */
        private void findPointerDeclaration(IPathElement element) {
            if (!(element instanceof MethodEntering) &&
                element.getCfgElement() instanceof ISingleDefinition) {
                ISingleDefinition definition = (ISingleDefinition) element.getCfgElement();
                ILValue definedVariable = definition.getDefinedVariable();

                if (definedVariable == null) {
                    return;
                }
                Region pointerRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), definedVariable);
                IExpression expression = definition.getDefiningExpression();

                if (definedVariable.getType().isPointer()) {
                    handlePointer(element, pointerRegion, expression);
                }
                else if (definedVariable.getType().isArray()) {
                    handleArray(pointerRegion, expression);
                }
                return;
            }
        }

        /**
         * With the struct option off, the expression is returned unchanged. Otherwise the loop
         * climbs field and array-element accesses to their base. For example, s.a[2].b goes to
         * s.a[2], then s.a, then s.
         */
        private ISimpleExpression getTopLevelRelevantExpression(ISimpleExpression expr) {
            if (!_treatPointersToFieldsOfTheSameStructRelated) {
                return expr;
            }

            while (true) {
                if (expr instanceof FieldAccess) {
                    expr = ((FieldAccess) expr).getParent();
                }
                else if (expr instanceof ArrayElementAccess) {
                    expr = ((ArrayElementAccess) expr).getArray();
                }
                else {
                    return expr;
                }
            }
        }

        /**
         * Adds pointerRegion to the pack of the base lvalue of value. Element accesses and
         * dereferences are first unwrapped to the array or pointer they come from, so p = *(q) and
         * p = q[i] both bind to q.
         */
        private void handleILvalue(Region pointerRegion, ILValue value, Set<String> flags) {
            if (value instanceof ArrayElementAccess) {
                handleILvalue(pointerRegion, ((ArrayElementAccess) value).getArray(), flags);
                return;
            }
            if (value instanceof PointerDeref) {
                handleILvalue(pointerRegion, ((PointerDeref) value).getPointer(), flags);
                return;
            }
            // The check runs on the unwrapped base, so a local array reached by indexing also sets
            // this flag.
            if (value instanceof LocalVariable) {
                flags.add(_LOCAL_CONTAINER);
            }
            Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), value);
            IModelGeneralType type = convertType(value.getType());
            // Type checks use the stripped type, so a reference or a const-qualified pointer still
            // counts as a pointer.
            if (type.isPointer()) {
                SimulationBasedRuleEnforcer.RuleState.TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_POINTER_TRACKED_SET, region);
                if (trackedSetPack != null) {
                    trackedSetPack.addRegion(_POINTER_TRACKED_SET, new Region[]{pointerRegion});
                }
                else {
                    // An untracked source pointer gets a new pack with no container and no flags,
                    // and the defined pointer then joins it.
                    TrackedSetPack tsp = trackPointerAndContainer(region, null);
                    tsp.addRegion(_POINTER_TRACKED_SET, new Region[]{pointerRegion});
                }
            }
            else if (!type.isPrimitive()) {
                SimulationBasedRuleEnforcer.RuleState.TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_CONTAINER_TRACKED_SET, region);
                if (trackedSetPack != null) {
                    trackedSetPack.addRegion(_POINTER_TRACKED_SET, new Region[]{pointerRegion});
                }
                else {
                    trackPointerAndContainer(pointerRegion, region, flags.toArray(new String[flags.size()]));
                }
            }
        }

        /**
         * References are peeled recursively to their element type, and then typedefs, volatile,
         * const and atomic are stripped.
         */
        private IModelGeneralType convertType(IModelGeneralType type) {
            if (type.isByRef()) {
                return convertType(type.getElementType());
            }
            else {
                return UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
            }
        }

        /**
         * Seeds one pack per pointer or array variable of the scope that encloses the last
         * variable scope of the first call-stack entry. A pointer's pack gets only its pointer
         * region, while an array is both pointer and container.
         */
        private void initParameters() {
            // If the first call-stack entry is not MethodVariables, or the enclosing scope is
            // null, no packs are seeded.
            if (!(getPath().getSimulationState().getEnvironment().getCallsStackVariables().get(0) instanceof MethodVariables)) {
                return;
            }
            MethodVariables methodVariables = (MethodVariables) getPath().getSimulationState().getEnvironment().getCallsStackVariables().get(0);
            ScopeVariables scopeVariables = methodVariables.getLastVariableScope().getEnclosing();
            if (scopeVariables == null) {
                return;
            }
            scopeVariables.visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
                public void visit(ISimpleLValue variable, Region region) {
                    IModelGeneralType type = convertType(variable.getType());
                    if (type.isPointer()) {
                        TrackedSetPack tsp = getState().addNewTrackedSetPack(new String[]{_POINTER_TRACKED_SET,
                                                                                                 _CONTAINER_TRACKED_SET});
                        tsp.addRegion(_POINTER_TRACKED_SET, new Region[]{region});
                    } else if (type.isArray()) {
                        TrackedSetPack tsp = getState().addNewTrackedSetPack(new String[]{_POINTER_TRACKED_SET,
                                                                                                 _CONTAINER_TRACKED_SET});
                        tsp.addRegion(_CONTAINER_TRACKED_SET, new Region[]{region});
                        tsp.addRegion(_POINTER_TRACKED_SET, new Region[]{region});
                    }
                }
            });
        }

        /**
         * Gathers two compared lvalues and their regions, then decides. The same pack means no
         * report. A missing pack or a third-party flag gives an aggressive report only. With no
         * local flags on either pack and a container unknown on either side, only an aggressive
         * report is made. Otherwise the violation is definite.
         */
        private void tryToViolate(IPathElement element) {
            ILValue value1 = null; ILValue value2 = null;
            Region region1 = null; Region region2 = null;
            if (element instanceof MethodExit) {
                IMethodCall methodCall = ((MethodExit) element).getMethodCall();
                
                CppPointerCompareAffectedElements listener = new CppPointerCompareAffectedElements();
                // The listener keeps the first affected lvalue in slot one and the latest later
                // one in slot two.
                UAffectedElement.invokeActionOnAffectedElement(_inequalityMethodMatcher, methodCall, getState(), listener);

                value1 = listener._value1; region1 = listener._region1;
                value2 = listener._value2; region2 = listener._region2;
            }
            else if (element instanceof IDefinition) {
                IExpression expression = ((IDefinition) element).getDefiningExpression();
                if (!(expression instanceof BinaryOperatorExpression)) {
                    return;
                }
                BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression) expression;
                if (!isSuspiciousBinaryExpression(binaryOperatorExpression)) {
                    return;
                }
                if (!(binaryOperatorExpression.getValues()[0] instanceof ILValue) ||
                        !(binaryOperatorExpression.getValues()[1] instanceof ILValue)) {
                    return;
                }
                value1 = (ILValue) binaryOperatorExpression.getValues()[0];
                value2 = (ILValue) binaryOperatorExpression.getValues()[1];
                // Operands that are not pointers or arrays leave both regions null, so the check
                // below ends without a report.
                if ((value1.getType().isPointer() || value1.getType().isArray()) &&
                    (value2.getType().isPointer() || value2.getType().isArray())) {
                    region1 = USimulationStateReading.getRegion(getPath().getSimulationState(), value1);
                    region2 = USimulationStateReading.getRegion(getPath().getSimulationState(), value2);
                }
            }

            // Globals have no definition on the path, so they are bound into the tracking here,
            // just before the check.
            if (value1 instanceof GlobalVariable) {
                handleILvalue(region1, value1, new HashSet<String>());
            }
            if (value2 instanceof GlobalVariable) {
                handleILvalue(region2, value2, new HashSet<String>());
            }
            if (region1 == null || region2 == null) {
                return;
            }

            final TrackedSetPack trackedSetPack1 = getState().getTrackedSetPack(_POINTER_TRACKED_SET, region1);
            final TrackedSetPack trackedSetPack2 = getState().getTrackedSetPack(_POINTER_TRACKED_SET, region2);

            // Both regions are pointers in one pack, so they are related and nothing is reported.
            if (trackedSetPack1 != null && trackedSetPack1.areTheSame(trackedSetPack2)) {
                return;
            }
            // A pointer of unknown origin, or one returned by a method without a CFG, cannot be
            // proven unrelated, so it is reported only in aggressive mode.
            if (trackedSetPack1 == null || trackedSetPack2 == null || 
                trackedSetPack1.containsFlag(_CALL_TO_3RD_PARTY_METHOD) ||
                trackedSetPack2.containsFlag(_CALL_TO_3RD_PARTY_METHOD)) {
                if (isAggressiveMode()) {
                    violate(value1, value2, true);
                }
                return;
            }

            // A local declaration or a local container on either side is enough evidence for a
            // definite report.
            boolean bExistsLocalDeclaration = trackedSetPack1.containsFlag(_LOCAL_DECLARATION) || trackedSetPack1.containsFlag(_LOCAL_CONTAINER) ||
                                              trackedSetPack2.containsFlag(_LOCAL_DECLARATION) || trackedSetPack2.containsFlag(_LOCAL_CONTAINER);
            if (!bExistsLocalDeclaration &&
                (!isContainerKnown(trackedSetPack1) || !isContainerKnown(trackedSetPack2))) {
                if (isAggressiveMode()) {
                    violate(value1, value2, true);
                }
                return;
            }
            violate(value1, value2, false);
        }

        /**
         * Error message pattern 0 is used for definite violations and pattern 1 for aggressive
         * ones. Both are filled with the printed forms of the two operands.
         */
        private void violate(ILValue value1, ILValue value2, boolean bAggressiveMode) {
            String sValue1 = UExpressionDumper.getPresentationForExpression(getPath(), value1);
            String sValue2 = UExpressionDumper.getPresentationForExpression(getPath(), value2);
            String sMsgPattern = bAggressiveMode
                    ? getDescriptor().getErrorMessagePatterns()[1]
                    : getDescriptor().getErrorMessagePatterns()[0];
            violateAndContinueFlow(UFormat.format(sMsgPattern, new Object[]{sValue1, sValue2}));
        }

        /**
         * A container counts as known if the pack holds a container region or is flagged as
         * locally declared.
         */
        private boolean isContainerKnown(TrackedSetPack trackedSetPack) {
            return !trackedSetPack.isEmpty(_CONTAINER_TRACKED_SET) || trackedSetPack.containsFlag(_LOCAL_DECLARATION);
        }

        /**
         * Lookup order matters. A pack holding containerRegion as a container wins first, then a
         * pack holding pointerRegion as a pointer. Only when neither exists is a new pack created
         * with both regions and the given flags. Flags are never added to an existing pack.
         */
        private TrackedSetPack trackPointerAndContainer(Region pointerRegion, Region containerRegion, String ... flags) {
            SimulationBasedRuleEnforcer.RuleState state = getState();
            TrackedSetPack trackedSetPack = state.getTrackedSetPack(_CONTAINER_TRACKED_SET, containerRegion);
            if (trackedSetPack != null) {
                trackedSetPack.addRegion(_POINTER_TRACKED_SET, new Region[]{pointerRegion});
                return trackedSetPack;
            }
            trackedSetPack = state.getTrackedSetPack(_POINTER_TRACKED_SET, pointerRegion);
            if (trackedSetPack != null) {
                trackedSetPack.addRegion(_CONTAINER_TRACKED_SET, new Region[]{containerRegion});
                return trackedSetPack;
            }

            trackedSetPack = state.addNewTrackedSetPack(new String[]{_POINTER_TRACKED_SET,
                                                                            _CONTAINER_TRACKED_SET});
            trackedSetPack.addRegion(_CONTAINER_TRACKED_SET, new Region[]{containerRegion});
            trackedSetPack.addRegion(_POINTER_TRACKED_SET, new Region[]{pointerRegion});
            for (String flag : flags) {
                trackedSetPack.addFlag(flag);
            }
            return trackedSetPack;
        }

        /**
         * A definition counts as suspicious only when it has exactly two operands and its operator
         * is enabled: relational operators under one option, subtraction under the other.
         */
        private boolean isSuspiciousBinaryExpression(BinaryOperatorExpression binaryOperatorExpression) {
            if (binaryOperatorExpression.getValues().length != 2) {
                return false;
            }
            Operator operator = binaryOperatorExpression.getOperator();
            return  (operator instanceof InequalityOperator && _violateOnRelationalOperators) ||
                    (operator.equals(BinaryOperator.MINUS) && _violateOnSubtraction);
        }

        /**
         * Collects the lvalues affected by a modelled inequality call. By-reference values are
         * replaced by their dereference, and the region is read again for it.
         */
        private class CppPointerCompareAffectedElements extends AbstractAffectedElementListener {
            private ILValue _value1;
            private Region _region1;
            private ILValue _value2;
            private Region _region2;

            @Override
            public void performAction(ILValue value, Region region) {
                if (value.getType().isByRef()) {
                    value = value.getPointerDeref();
                    region = USimulationStateReading.getRegion(CppPointerCompareVD.this.getPath().getSimulationState(), value);
                }
                // The first call fills slot one. Every later call overwrites slot two, so with
                // three affected values the third one is compared.
                if (_value1 == null) {
                    _value1 = value;
                    _region1 = region;
                }
                else {
                    _value2 = value;
                    _region2 = region;
                }
            }
        }
    }
}
