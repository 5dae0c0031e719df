/*
 * Adapts the null-pointer rule to C++ by deciding which assignments and null checks count as
 * possible sources of null. Dynamic casts and checks inside macro expansions can be excluded
 * through options on the parameters manager. canBeNull reads the region's value from the current
 * simulation state and asks whether that value could break a "not equal to zero" constraint.
 * isNull accepts only simple expressions that may represent null. Dereferences of modelled
 * parameters are always reported.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.simple.SimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.npe.NullPointerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;

import java.math.BigInteger;

public class CppNullPointerRuleEnforcer extends NullPointerRuleEnforcer {

    private final NullPointerDereferenceRule.CppNpeParametersManager _cppNpeParametersManager;
    /**
     * Built once and reused for every canBeNull query.
     */
    private final LValueSimpleConstraint _notEqualZeroConstraint = new LValueSimpleConstraint(
            LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL, BigInteger.ZERO);

    public CppNullPointerRuleEnforcer(NullPointerDereferenceRule.CppNpeParametersManager cppNpeParametersManager, IRuleDescriptor descriptor) {
        super(cppNpeParametersManager, descriptor);
        _cppNpeParametersManager = cppNpeParametersManager;
    }

    protected boolean assignmentCanBeSourceOfNull(IPathElement element) {
        // A dynamic cast result is a null source only when the isDynamicCastCanSourceOfNull option
        // is on. Every other assignment is always a possible source.
        if (!_cppNpeParametersManager.isDynamicCastCanSourceOfNull() && UCfeFlags.isDynamicCast(element.getCfgElement().getFlags())) {
            return false;
        }
        return true;
    }

    /**
     * A null check inside a macro expansion is ignored only when shouldSkipChecksInMacro is on.
     * Assignment-instanceof elements never count as a source, whatever the options.
     */
    protected boolean canNullCheckCanBeSourceOfNull(IPathElement element) {
        // flag 2048 marks elements coming from macro expansion
        if (_cppNpeParametersManager.shouldSkipChecksInMacro() && UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.MACROS)) {
            return false;
        }
        if (isAssignmentInstanceOfExpression(element)) {
            return false;
        }
        return true;
    }

    protected boolean canBeNull(Region region, SimulationBasedRuleEnforcer.RuleState state) {
        PathSimulationState simState = state.getSimulationState();
        Value value = USimulationStateReading.getRegionValue(simState, region);
        // If the value can break the constraint "!= 0", then zero is still reachable on this path,
        // so the region may hold null.
        return ULValueConstraint.canConstraintBeBroken(state, value, _notEqualZeroConstraint);
    }

    protected boolean isNull(IExpression expression) {
        // Any expression kind other than SimpleExpression is treated as never null.
        if (!(expression instanceof SimpleExpression)) {
            return false;
        }
        return ((SimpleExpression) expression).mayRepresentNull();
    }

    protected boolean shouldReportOnModelledParameterDerefence() {
        return true;
    }
}
