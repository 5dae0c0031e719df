/*
 * Base for simulating a conditional element along a chosen branch: execute compares the branch
 * constant with what is known about the control value and then either aborts the path or narrows
 * the state. A known constant, whether a literal or read from the control value's region, is
 * checked, and a mismatch throws ValuesContradictionException naming the subclass's branch.
 * Otherwise the branch constant is applied to the previous value. Subclasses supply the public
 * execute entry point and the branch naming.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValuesContradictionException;
import com.ellelia.flowanalysis.common.core.util.UVolatile;

public abstract class ConditionalStatementExecutor {
  protected final IConditional _conditional;

  protected ConditionalStatementExecutor(IConditional conditional) {
    _conditional = conditional;
  }

  protected void execute(ISimulationContext context, Constant branchConstant) {
    ISimpleExpression controlValue = _conditional.getControlValue();
    // A volatile control value other than errno cannot be relied on, so neither checking nor
    // narrowing happens.
    if(UVolatile.isVolatileAndNotErrno(_conditional, controlValue, context)) {
      // nothing is known about control value -> skip the simulation
    } else if(controlValue instanceof Constant) {
      Constant controlValueConstant = (Constant)controlValue;
      checkKnownControlValue(branchConstant, controlValueConstant, context, controlValue,
          _conditional);
    } else {
      // Reads the current region value; expressions that are not lvalues yield null here.
      Value previousValue = getControlValue(controlValue, context);
      if(previousValue instanceof Constant) {
        checkKnownControlValue(branchConstant, (Constant)previousValue, context, controlValue,
            _conditional);
      } else {
        // Unknown or missing previous values are narrowed to the branch constant.
        applyConstant(previousValue, branchConstant, controlValue, context);
      }
    }
  }

  public abstract void execute(ISimulationContext context, final IPathElement nextPathElement);

  protected void applyConstant(Value previousValue, Constant newValue,
      ISimpleExpression controlValue, ISimulationContext context) {
    SimulationState simulationState = context.getSimulationState();
    // An unknown is replaced through Modifications.apply with a ValueChange rather than by writing
    // to the region.
    if(previousValue instanceof UnknownValue) {
      UnknownValue unknownPreviousValue = (UnknownValue)previousValue;
      Modifications.apply(context, new ValueChange(unknownPreviousValue, newValue));
    } else if(controlValue instanceof ILValue) {
      Region region = USimulationState.getRegion(context, (ILValue)controlValue);
      simulationState.setValue(region, newValue, context);
    }
  }

  protected boolean isValuesContradiction(Constant caseConstant, Constant controlValue) {
    // A contradiction means the values differ by equalValue, such as branch true against a known
    // false.
    return !controlValue.equalValue(caseConstant);
  }

  protected Value getControlValue(ISimpleExpression controlValue, ISimulationContext context) {
    if(controlValue instanceof ILValue) {
      SimulationState simulationState = context.getSimulationState();
      Region region = USimulationState.getRegion(context, (ILValue)controlValue);
      return simulationState.getValue(region);
    } else
      return null;
  }

  protected abstract String getBranchName(Constant branchConstant);

  protected void checkKnownControlValue(Constant branchConstant, Constant controlValue,
      ISimulationContext context, ISimpleExpression controlExpression, IConditional conditional) {
    if(isValuesContradiction(branchConstant, controlValue)) {
      String sErrorMessage =
          "path could not be continued to '" + getBranchName(branchConstant) + "' branch";
      // Throwing ends this path; the message names the branch returned by getBranchName.
      throw new ValuesContradictionException("Incorrect conditional branch chosen", sErrorMessage);
    }
  }
}
