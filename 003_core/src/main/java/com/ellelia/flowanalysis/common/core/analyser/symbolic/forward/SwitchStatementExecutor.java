package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;

/**
 * {@link IPathElement} processor for switch statements.
 */
public final class SwitchStatementExecutor
    extends ConditionalStatementExecutor
{
    /**
     * Creates an instance of this processor for the specified switch statement.
     * @param switchStatement the switch statement, must not be <code>null</code>.
     */
    public SwitchStatementExecutor(ISwitchStatement switchStatement) {
        super(switchStatement);
    }

    @Override
    public void execute(
        ISimulationContext context,
        IPathElement nextPathElement)
    {
        // The path element that follows the switch identifies the taken branch; a null constant
        // stands for the default branch.
        Constant caseConstant = checkBranches(nextPathElement);
        // The chosen case constant (or null for default) is then checked against the control value
        // by the inherited logic.
        execute(context, caseConstant);
    }

    /**
     * If <code>caseValue</code> is null (default branch) then the values contradict
     * when the control value matches one of the case values.
     * @param value control value
     * @param caseValue case value with default represented by null value.
     * @return whether the case value contradicts the control value.
     */
    @Override
    protected boolean isValuesContradiction(Constant caseValue, Constant value) {
        if (caseValue == null) {
            return getSwitchStatement().getCase(value) != null;
        } else {
            return super.isValuesContradiction(caseValue, value);
        }
    }

    /**
     * For the default branch with an unknown previous value, assume that none of the
     * case values is taken by the control value.
     */
    @Override
    protected void applyConstant(
        Value previousValue,
        Constant newValue,
        ISimpleExpression controlValue,
        ISimulationContext context)
    {
        // A null constant means the default branch was taken; non-null constants go to the
        // inherited handling.
        if (newValue == null) {
            // Only an unknown control value can be narrowed; a constant or other value is left as
            // it is for the default branch.
            if (previousValue instanceof UnknownValue) {
                UnknownValue unknownPreviousValue = (UnknownValue) previousValue;
                final ISwitchStatement switchStatement = getSwitchStatement();
                SwitchCase[] aCases = switchStatement.getCases();
                for (int i = 0; i < aCases.length; i++) {
                    // Each assertion may resolve or replace the unknown, so the control value is
                    // re-read after every case before the next assertion.
                    context.getSimulationState().assertNotEquality(
                        context,
                        unknownPreviousValue,
                        aCases[i].getConstant());

                    previousValue = getControlValue(controlValue, context);
                    // Once the control value becomes a constant, default is checked against it
                    // like a known value and the remaining cases are skipped.
                    if (previousValue instanceof Constant) {
                        checkKnownControlValue(
                            null,
                            (Constant) previousValue,
                            context,
                            controlValue,
                            _conditional);
                        return;
                    } else if (!(previousValue instanceof UnknownValue)) {
                        return;
                    }
                    // The next case's inequality is asserted on the current unknown, not on the
                    // one captured before the loop.
                    unknownPreviousValue = (UnknownValue) previousValue;
                }
            }
        } else {
            super.applyConstant(previousValue, newValue, controlValue, context);
        }
    }

    @Override
    protected Value getControlValue(ISimpleExpression controlValue, ISimulationContext context) {
        return USimulationState.getValue(context, controlValue);
    }

    @Override
    protected String getBranchName(Constant caseConstant) {
        return caseConstant != null
            ? caseConstant.toString()
            : "default";
    }

    /**
     * Matches the next path element against each case's flow element; the first match wins, so
     * duplicate flow elements resolve to the earlier case.
     */
    private Constant checkBranches(IPathElement element) {
        IControlFlowElement correspondingGraphElement = element.getCfgElement();
        final ISwitchStatement switchStatement = getSwitchStatement();
        SwitchCase[] allCases = switchStatement.getCases();
        for (int i = 0; i < allCases.length; i++) {
            if (correspondingGraphElement.equals(allCases[i].getFlowElement())) {
                return allCases[i].getConstant();
            }
        }
        // No case matched, so the path goes through the default branch.
        return null;
    }

    private ISwitchStatement getSwitchStatement() {
        // Safe by construction: the constructor only accepts an ISwitchStatement.
        return (ISwitchStatement) _conditional;
    }

}
