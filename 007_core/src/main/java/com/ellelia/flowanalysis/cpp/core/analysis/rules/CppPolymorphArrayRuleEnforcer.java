/*
 * Detects polymorphic use of arrays along simulated flow paths. The case it looks for is a region
 * created by a #init call that is accessed, stepped or deleted through an lvalue whose element
 * type is a supertype of the element type taken from that call's single pointer or array
 * parameter. The suspicious-point matcher fires after a #init method exit. It stores the defined
 * variable's region in the default tracked set, with the parameter's element type under
 * _DYNAMIC_TYPE, and switches on the violation search. The violation detector then inspects each
 * later simulated element and compares its static type with the tracked one. Violations carry
 * their own cause and point texts, which the presentation provider hands back.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

public class CppPolymorphArrayRuleEnforcer extends ForwardRuleEnforcer {
    /**
     * Key under which a tracked set stores the element type taken from the #init parameter;
     * tryToReportViolation reads it back.
     */
    private static final String         _DYNAMIC_TYPE = "_DYNAMIC_TYPE";
    

    protected CppPolymorphArrayRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);
    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        return new CppPolymorphArrayPresentationProvider(violation);
    }

    @Override
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppPolymorphArrayRuleSPMacher(state);
    }
    
    /**
     * Accepts only a method exit of a call named #init that has a source location, a non-null
     * defined variable and exactly one parameter. That parameter must be an ILValue whose type,
     * after stripping pointer and array layers, is non-null. Every other element is rejected.
     */
    @Override
    public boolean canBeSuspiciousPointImpl(IPathElement element) {
        IControlFlowElement cfgElement = element.getCfgElement();
        if (cfgElement.getSourceLocation() == null) {
            return false;
        }

        if (element instanceof MethodExit) {
            IMethodCall methodCall = ((MethodExit) element).getMethodCall();
            if (methodCall.getTargetMethod().getName().equals("#init")) {
                ILValue definedVariable = methodCall.getDefinedVariable();
                if (definedVariable == null) {
                    return false;
                }
                /*
                 * filter only init methods whose parameter is a pointer or array of some type
                 */
                if (methodCall.getParameters().length != 1) {
                    return false;
                }
                if (!(methodCall.getParameters()[0] instanceof ILValue)) {
                    return false;
                }
                IModelGeneralType paramGeneralType = ((ILValue) methodCall.getParameters()[0]).getType();
                // Example: a parameter of type Shape** strips to Shape and is accepted. A null
                // parameter type yields null and is rejected.
                IModelType simpleType = getSimpleType(paramGeneralType);
                if (simpleType == null) {  
                    return false;
                }
                else {
                    return true;
                }
            }
        }

        return false;
    }
    
    private final class CppPolymorphArrayRuleSPMacher extends ForwardSuspiciousPointMatcher {

        protected CppPolymorphArrayRuleSPMacher(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Reads the simulation state only after the superclass's postSimulation has run for this
         * element.
         */
        @Override
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);

            if (canBeSuspiciousPoint(element)) {
                SimulationBasedRuleEnforcer.RuleState state = getState();
                // The casts assume the element is a MethodExit whose call has one ILValue
                // parameter, the shape that canBeSuspiciousPointImpl requires.
                MethodExit methodExit = (MethodExit) element;
                ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
                Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), definedVariable);
                // With no region for the defined variable, nothing is tracked and the violation
                // search is not activated.
                if (region == null) {
                    return;
                }
                TrackedSet trackedSet = getState().getDefaultTrackedSet();
                // The detector later finds this set by region through getFirstContainsTrackedSet.
                trackedSet.add(region);

                IModelGeneralType paramGeneralType = ((ILValue) methodExit.getMethodCall().getParameters()[0]).getType();
                IModelType simpleType = getSimpleType(paramGeneralType);
                if (simpleType != null) {
                    // This stored type is what tryToReportViolation compares against; without it
                    // no violation can be raised for the region.
                    trackedSet.addValue(_DYNAMIC_TYPE, simpleType);

                    // activate violation detector
                    if (state.isActive(this)) {
                        // Sets the guides to DONT_EXIT and ENTER_NOT_ARTIFICIAL, which enters only
                        // callees not flagged artificial, before turning on the violation search.
                        getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
                        getPathBuildingEnvironment().setMethodAnalysisGuide(ENTER_NOT_ARTIFICIAL);
                        state.activateViolationSearch();
                    }
                }
            }
        }
    }

    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppPolymorphArrayVD(state);
    }

    private class CppPolymorphArrayVD extends ForwardViolationDetector {

        protected CppPolymorphArrayVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public void postSimulation(IPathElement element) {
            // Each element is checked after the superclass's own postSimulation.
            super.postSimulation(element);
            checkElement(element.getCfgElement());
        }

        /**
         * Maps three kinds of element to a suspicious lvalue and a message. An array deallocation
         * gives the deleted object with pattern 0. A single definition gives, each with pattern 1,
         * the array under a field access of one of its elements, an incremented lvalue, or the
         * lvalue operands of a binary operation other than equal or not-equal.
         * tryToReportViolation decides whether a report is made.
         */
        private void checkElement(IControlFlowElement element) {
            if (element instanceof IDeallocation &&
                    UControlFlowElement.checkFlag((IDeallocation) element, UCfeFlags.DEALLOCATION_ARRAY)) {
                ITyped deallocationObj = ((IDeallocation) element).getDeallocatedObject();
                if (deallocationObj instanceof ILValue) {
                    tryToReportViolation((ILValue) deallocationObj,
                            UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                                    new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), deallocationObj)}));
                }
            } else if (element instanceof ISingleDefinition) {
                ISingleDefinition singleDefinition = (ISingleDefinition) element;
                // Example: reading arr[i].x yields a FieldAccess whose parent is an
                // ArrayElementAccess, so arr itself is checked.
                for(ISimpleExpression expression : singleDefinition.getAccessedValues()) {
                    if (expression instanceof FieldAccess &&
                            ((FieldAccess)expression).getParent() instanceof ArrayElementAccess) {
                        ArrayElementAccess parent = (ArrayElementAccess)((FieldAccess)expression).getParent();
                        tryToReportViolation(parent.getArray(), UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                                new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), parent.getArray())}));
                    }
                }
                IExpression expression = singleDefinition.getDefiningExpression();
                if(expression instanceof UnaryOperatorExpression &&
                        ((UnaryOperatorExpression)expression).getUnaryOperator().equals(UnaryOperator.INCREMENT)) {
                    ISimpleExpression unaryExpr = ((UnaryOperatorExpression)expression).getValues()[0];
                    if (unaryExpr instanceof ILValue) {
                        tryToReportViolation((ILValue) unaryExpr,
                            UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                            new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), unaryExpr)}));
                    }
                }
                else if(expression instanceof BinaryOperatorExpression) {
                    BinaryOperator binaryOperator = ((BinaryOperatorExpression)expression).getBinaryOperator();
                    // Equality and inequality comparisons are exempt. This return also skips the
                    // operand loop, but the accessed values above were already checked.
                    if (UOperator.isAnyOf(binaryOperator, UOperator.EQUAL_NOT_EQUAL)) {
                        return;
                    }
                    // Each ILValue operand is checked on its own and can produce its own
                    // violation.
                    for (ISimpleExpression expr : expression.getValues()) {
                        if (expr instanceof ILValue) {
                            tryToReportViolation((ILValue) expr,
                                    UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                                            new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), expr)}));
                        }
                    }
                }
            }
        }

        /**
         * Reports when the value's region lies in a tracked set and the value's stripped static
         * type equals one of the supertypes of that set's _DYNAMIC_TYPE. A null value, region,
         * tracked set, static type or dynamic type ends the check with no report.
         */
        private void tryToReportViolation(ILValue suspiciousValue, String sErrorMessage) {
            if (suspiciousValue == null) {
                return;
            }
            Region suspiciousRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), suspiciousValue);
            if (suspiciousRegion == null) {
                return;
            }

            // Only the first tracked set containing the region is consulted, so only its
            // _DYNAMIC_TYPE is compared.
            TrackedSet trackedSet = getState().getFirstContainsTrackedSet(suspiciousRegion);
            if (trackedSet == null) {
                return;
            }

            IModelGeneralType modelGeneralType = suspiciousValue.getType();
            IModelType simpleType = getSimpleType(modelGeneralType);
            if (simpleType == null) {
                return;
            }

            
            IModelType dynamicType = (IModelType) trackedSet.getValue(_DYNAMIC_TYPE);
            if (dynamicType != null) {
                // Example: a region created with element type Circle and deleted through a Shape
                // pointer, with Shape among Circle's supertypes, gives a point message naming
                // Shape and a cause message naming Circle.
                for(IModelType base : dynamicType.getAllSupertypes()) {
                    // accessed through a supertype of the tracked dynamic type
                    if(simpleType.equals(base)) {
                        String sPointMessage = UFormat.format(Messages.POLARR_POINT,
                                new Object[] {simpleType.getName()});
                        String sCauseMessage = UFormat.format(Messages.POLARR_CAUSE,
                                new Object[] {dynamicType.getName()});
                        // create the violation
                        FinishedFlowPath path = new FinishedFlowPath(getPath().clone());
                        Violation violation = new CppPolymorphArrayViolation(
                                path,
                                path.getFlowPath().getViolationBeginningPointer(),
                                CppPolymorphArrayRuleEnforcer.this,
                                sErrorMessage,
                                'P',
                                sCauseMessage, sPointMessage);

                        // One violation is raised for each entry of getAllSupertypes that equals
                        // the static type.
                        violate(violation);
                    }
                }
            }
        }

    }
    
    
    /**
     * Strips pointer and array layers recursively and returns the innermost simple type, or null
     * for a null type; for example, an array of Shape* recurses twice and returns Shape.
     */
    private IModelType getSimpleType(IModelGeneralType modelGeneralType) {
        if (modelGeneralType == null) {
            return null;
        }
        else if (!modelGeneralType.isPointer() && !modelGeneralType.isArray()) {
            return modelGeneralType.getSimpleType();
        }
        else {
            return getSimpleType(modelGeneralType.getElementType());
        }
    }
    
    

    /**
     * Violation that keeps the cause and point texts built at detection time, because they name
     * the concrete types involved.
     */
    private class CppPolymorphArrayViolation extends Violation {

        private static final long serialVersionUID = 8889416927306061826L;

        private String _causeMessage;
        private String _pointMessage;

        public CppPolymorphArrayViolation(FinishedFlowPath path,
                IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
                char cViolationHeaderLocationDescriptorType, String causeMessage, String pointMessage) {
            super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType);
            this._causeMessage = causeMessage;
            this._pointMessage = pointMessage;
        }

        private String getCauseMessage() {
            return _causeMessage;
        }

        private String getPointMessage() {
            return _pointMessage;
        }
    }

    private class CppPolymorphArrayPresentationProvider extends PredefinedPresentationProvider {

        public CppPolymorphArrayPresentationProvider(IViolation violation) {
            // getPresentationProvider creates one of these for each violation passed to it.
            super(violation, null, violation.getBeginning().getPathElement());
        }

        @Override
        public String getCauseMessage(IViolation violation) {
            // Violations of this enforcer carry their own cause text; others fall back to the
            // predefined one.
            if (violation instanceof CppPolymorphArrayViolation) {
                return ((CppPolymorphArrayViolation) violation).getCauseMessage();
            } else {
                return super.getCauseMessage(violation);
            }
        }

        public String getPointMessage(IViolation violation) {
            // Returns the point text stored at detection time for this enforcer's violations.
            if (violation instanceof CppPolymorphArrayViolation) {
                return ((CppPolymorphArrayViolation) violation).getPointMessage();
            } else {
                return super.getCauseMessage(violation);
            }
        }
    }
    
    
    /**
     * Path guide installed when violation search starts. It adds no penalty, allows no path that
     * skips a call, and enters a method only when its target is not flagged artificial.
     */
    private final IMethodAnalysisGuide ENTER_NOT_ARTIFICIAL = new IMethodAnalysisGuide() {
        public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement) {
            return 0;
        }

        public boolean allowPathWithoutMethodEntering(FlowPath path, MethodCallPathElement methodCallPathElement) {
            return false;
        }

        public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCallPathElement) {
            return !UFlags.isArtificial(methodCallPathElement.getTargetMethod().getFlags());
        }
    };
    
}
