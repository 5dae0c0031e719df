/*
 * Reports writes to member fields made inside const methods while a path is simulated, and stays
 * silent while the lock-tracking analyzer reports any held lock. The detector's preSimulation
 * records the lock state before each element. At a method exit it flags non-const pointer
 * arguments that point at the object itself or into one of its fields. postSimulation flags each
 * single definition of a member field, and each non-const method called on a non-pointer target
 * object that is a member field. getField and analyzeRegion walk the object's structure and array
 * regions to build FieldEntry chains, which become the field names shown in messages.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports modifications of member fields inside const member functions,
 * unless the modification happens while locks are held.
 */
public class ConstMemberFunctionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer implements
        IRequiringAdditionalAnalyzerRuleEnforcer {

    /**
     * Assigned only by setAdditionalAnalyzer and read on every preSimulation call, so it must be
     * set before simulation starts or a NullPointerException follows.
     */
    private CommonThreadDataRuleEnforcer _commonThreadDataRuleEnforcer;

    /**
     * @param parameters rule's parameters.
     * @param descriptor rule's descriptor.
     */
    public ConstMemberFunctionRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);
    }

    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        // Every detector is an inner instance, so it shares this enforcer's lock analyzer and
        // descriptor.
        return new ConstMemberFunctionViolationDetector(state);
    }

    @Override
    public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer) {
        // The cast throws ClassCastException if the analyzer passed in is any other IRuleEnforcer
        // type.
        _commonThreadDataRuleEnforcer = (CommonThreadDataRuleEnforcer) additionalAnalyzer;
    }

    /**
     * Holds per-path lock state; _insideLocks is set in preSimulation and then read by
     * postSimulation for the same element.
     */
    private class ConstMemberFunctionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
        /**
         * Whether any lock is currently held.
         */
        private boolean _insideLocks = false;

        /**
         *
         * @param ruleState reference to container for rule states.
         */
        protected ConstMemberFunctionViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Collects the fields (with their parent chain) whose region matches the expression region.
         */
        private void analyzeRegion(Region expressionRegion, Region region, List<FieldEntry> fields, IModelField field,
                FieldEntry parent) {
            // Returning here before the match test skips an atomic field along with all its nested
            // regions, so writes to it are never reported.
            if ("std::atomic".equals(UModelType.getFullyQualifiedName(field.getGeneralType().getSimpleType()))) //$NON-NLS-1$
            {
                return;
            }

            // An exact match records the field with its parent chain and stops the descent into
            // its subfields.
            if (region.equals(expressionRegion)) {
                fields.add(new FieldEntry(field, parent));
                return;
            }

            // Each subfield is visited under a new entry that wraps the current field, so for
            // this->a.b the entry for b has a as its parent.
            if (region instanceof StructureRegion) {
                StructureRegion structRegion = (StructureRegion) region;
                for (IModelField subField : structRegion.getSubRegionKeys()) {
                    FieldEntry newParent = new FieldEntry(field, parent);
                    analyzeRegion(expressionRegion, structRegion.getFieldRegion(subField), fields, subField, newParent);
                }
            }

            // This runs even after the structure loop. If the region refers to an array, every
            // element region is checked under the same field and parent, so a write to an element
            // reports the field that holds the array.
            Region referenceFieldRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
                    region);
            if (referenceFieldRegion instanceof ArrayRegion) {
                ArrayRegion arrayRegion = (ArrayRegion) referenceFieldRegion;
                for (Value arrayIndexField : arrayRegion.getSubRegionKeys()) {
                    Region arrayIndexRegion = arrayRegion.getSubRegion(arrayIndexField);
                    analyzeRegion(expressionRegion, arrayIndexRegion, fields, field, parent);
                }
            }
        }

        /**
         * Collects member fields referred to by the expression; returns whether the expression is the object itself.
         */
        private boolean getField(ISimpleExpression expression, List<FieldEntry> fields, boolean bGetReference) {
            // Only lvalues have regions that could be member storage.
            if (!(expression instanceof ILValue)) {
                return false;
            }

            PathSimulationState state = getPath().getSimulationState();
            Region expressionRegion = USimulationStateReading.getRegion(state, (ILValue) expression);
            if (expressionRegion == null) {
                return false;
            }

            // For pointer arguments the pointed-to region is compared, not the region of the
            // pointer variable itself.
            if (bGetReference) {
                expressionRegion = USimulationStateReading.getReferenceTarget(state, expressionRegion);
                if (expressionRegion == null) {
                    return false;
                }
            }

            // The target object is taken from the first entry of the call-stack variables and
            // dereferenced to reach the object's own region.
            IMethodVariables locals = state.getEnvironment().getCallsStackVariables().get(0);
            Region thisRegion = locals.getTargetObjectRegion();
            Region referenceThisRegion = USimulationStateReading.getReferenceTarget(state, thisRegion);

            // True when the expression designates the whole object, for example when this is
            // passed to a non-const pointer parameter.
            boolean bRet = expressionRegion.equals(referenceThisRegion);

            // Without a structure region there are no fields to search, so only the whole-object
            // result is returned.
            if (!(referenceThisRegion instanceof StructureRegion)) {
                return bRet;
            }

            StructureRegion structRegion = (StructureRegion) referenceThisRegion;
            for (IModelField field : structRegion.getSubRegionKeys()) {
                // Reference-typed members are skipped, so writes through them are never collected.
                if (!field.getGeneralType().isByRef()) {
                    analyzeRegion(expressionRegion, structRegion.getFieldRegion(field), fields, field, null);
                }
            }

            return bRet;
        }

        private boolean shouldLookForViolations() {
            // Uses the const flag of the method whose CFG holds the path's first element, so
            // elements of nested callees are judged by that first method.
            return UFlags.isConst(getPath().getFirstPathElement().getCfgElement().getCfg().getMethod().getFlags());
        }

        @Override
        public boolean preSimulation(IPathElement element) {
            // Recomputed before every element from the analyzer's current lock list; a non-empty
            // list suppresses both checks for this element.
            _insideLocks = ConstMemberFunctionRuleEnforcer.this._commonThreadDataRuleEnforcer.getActualLocks().size()
                    > 0;

            // The base handling runs before any early return, so simulation proceeds whether or
            // not checks apply.
            boolean bResult = super.preSimulation(element);

            if (!shouldLookForViolations() || _insideLocks) {
                return bResult;
            }

            // Argument checks run only at a MethodExit where the path element one position from
            // the end is a MethodEntering.
            if (!(element instanceof MethodExit)
                    || !(getPath().getElementPointerFromEnd(1).getPathElement() instanceof MethodEntering)) {
                return bResult;
            }

            IMethodCall call = ((MethodExit) element).getMethodCall();

            IModelMethod targetMethod = call.getTargetMethod();
            for (int index = 0; index < targetMethod.getParameterGeneralTypes().length; ++index) {
                IModelGeneralType type = targetMethod.getParameterGeneralTypes()[index];
                if (type.isPointer())
                {
                    // A pointee type equal to its own const version is already const, so the
                    // callee cannot write through it.
                    if (type.getElementType().equals(type.getElementType().getConstType())) {
                        continue;
                    }

                    List<FieldEntry> fields = new ArrayList<FieldEntry>();

                    ISimpleExpression expression = call.getParameters()[index];

                    boolean bReference = true;
                    // An array-typed argument already denotes the storage and is not dereferenced;
                    // any other argument, typed or not, is dereferenced as a pointer.
                    if (expression instanceof ITyped) {
                        bReference = !((ITyped) expression).getType().isArray();
                    }

                    // Pattern 2 takes no arguments and reports passing the object itself.
                    if (getField(expression, fields, bReference)) {
                        violateAndContinueFlow(ConstMemberFunctionRuleEnforcer.this.getDescriptor()
                                .getErrorMessagePatterns()[2]);
                    }

                    // Only the first collected field is named, so an argument reaching several
                    // fields yields one message.
                    if (fields.size() > 0) {
                        String sMessage = UFormat.format(ConstMemberFunctionRuleEnforcer.this.getDescriptor()
                                .getErrorMessagePatterns()[1],
                                new Object[]{getPresentationForExpression(expression, fields.get(0))});
                        violateAndContinueFlow(sMessage);
                    }
                }
            }

            return bResult;
        }

        /**
         * Builds the presentation of the expression starting from the outermost member field.
         */
        private String getPresentationForExpression(ISimpleExpression expression, FieldEntry entry) {
            // Joins the outermost field name with the dump from its first '[' or '.'; for example,
            // field m_buf with dump p[3].x gives m_buf[3].x, and a dump with neither character
            // gives just m_buf.
            String sDump = UExpressionDumper.getPresentationForExpression(getPath(), expression);

            while (entry._parent != null) {
                entry = entry._parent;
            }

            String sMessage = entry._field.getName();

            // A value of -1 means the character is absent; when both are present the earlier
            // position wins.
            int index1 = sDump.indexOf("["); //$NON-NLS-1$
            int index2 = sDump.indexOf("."); //$NON-NLS-1$

            if (index1 != -1 || index2 != -1) {
                int index;

                if (index1 == -1) {
                    index = index2;
                } else if (index2 == -1) {
                    index = index1;
                } else {
                    index = Math.min(index1, index2);
                }

                sMessage += sDump.substring(index);
            }

            return sMessage;
        }

        /**
         * Reports a violation if the defined expression is a member field.
         */
        private void analyzeDefinition(ISimpleExpression expression) {
            // Callers pass getDefinedVariable and a target object, either of which can be null;
            // null means there is nothing to check.
            if (expression == null) {
                return;
            }

            List<FieldEntry> fields = new ArrayList<FieldEntry>();

            // The whole-object result is ignored here, so only member-field writes are reported
            // for definitions.
            getField(expression, fields, false);
            if (fields.size() > 0) {
                String sMessage = UFormat.format(ConstMemberFunctionRuleEnforcer.this.getDescriptor()
                        .getErrorMessagePatterns()[0],
                        new Object[]{getPresentationForExpression(expression, fields.get(0))});
                violateAndContinueFlow(sMessage);
            }
        }

        @Override
        public void postSimulation(IPathElement element) {
            if (!shouldLookForViolations() || _insideLocks) {
                super.postSimulation(element);
                return;
            }

            // Elements that define nothing, and MethodEntering elements, only get the base
            // handling.
            if (!(element.getCfgElement() instanceof ISingleDefinition)
                    || element instanceof MethodEntering) {
                super.postSimulation(element);
                return;
            }

            // The base handling runs before the definition check, so region lookups read the state
            // it leaves after this element.
            super.postSimulation(element);

            analyzeDefinition(((ISingleDefinition) element.getCfgElement()).getDefinedVariable());

            if (!(element instanceof MethodExit)) {
                return;
            }

            // The target-object check, like the argument check in preSimulation, applies only when
            // the element one position from the end is a MethodEntering.
            if (!(getPath().getElementPointerFromEnd(1).getPathElement() instanceof MethodEntering)) {
                return;
            }

            IMethodCall methodCall = ((MethodExit) element).getMethodCall();
            // A const callee cannot change its target object, so nothing is reported.
            if (UFlags.isConst(methodCall.getTargetMethod().getFlags())) {
                return;
            }

            ITyped targetObject = methodCall.getTargetObject();
            // Calls through a pointer target are skipped; an object target is checked as if it
            // were assigned, so a non-const call on a member field reports pattern 0.
            if (targetObject == null || targetObject.getType().isPointer()) {
                return;
            }

            analyzeDefinition(targetObject);
        }
    }

    /**
     * Forms a chain from the innermost matched field out to a direct member of the object, whose
     * _parent is null; getPresentationForExpression follows it to the root.
     */
    private static class FieldEntry {
        private final IModelField _field;
        private final FieldEntry _parent;

        private FieldEntry(IModelField field, FieldEntry parent) {
            _field = field;
            _parent = parent;
        }
        // end class FieldEntry
    }
}
