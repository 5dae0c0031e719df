/*
 * Simulates an assert as a conditional whose control value must be true, reusing the base
 * executor's contradiction check and ignoring the next path element.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;

public class AssertExecutor extends ConditionalStatementExecutor {

  public AssertExecutor(IAssert assertElement) {
      super(assertElement);
  }

  @Override
  public void execute(ISimulationContext context, IPathElement nextPathElement) {
    execute(context, UConstant.get(true, context.getLanguageDialect()));
  }

  @Override
  protected String getBranchName(Constant branchConstant) {
    // The only failing branch of an assert is false, whatever constant is passed.
    return "false";
  }

}
