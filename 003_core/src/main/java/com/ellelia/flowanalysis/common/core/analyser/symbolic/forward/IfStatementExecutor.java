/*
 * Maps the path's next element to a true or false branch constant for an if statement and passes
 * it to the inherited conditional handling. When the control value is already a known constant,
 * choosing the opposite branch aborts the path with a contradiction. For statements flagged as
 * loop branches, each branch decision first updates the loop counters in the simulation context.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValuesContradictionException;

public final class IfStatementExecutor extends ConditionalStatementExecutor {

   public IfStatementExecutor(IIfStatement ifStatement) {
      super(ifStatement);
   }

   @Override
   public void execute(ISimulationContext simContext, IPathElement nextPathElement) {
      // The constant is null when the next element is neither branch target, and that null is
      // still passed to the inherited execute.
      PrimitiveConstant branchConstant = checkBranches(nextPathElement);

      execute(simContext, branchConstant);
   }

   private PrimitiveConstant checkBranches(IPathElement pathElement) {
      IIfStatement ifStatement = (IIfStatement) _conditional;
      final IControlFlowElement graphElement = pathElement.getCfgElement();
      ITyped controlValue = (ITyped) ifStatement.getControlValue();

      // Else is tested before then, so if both branch targets are the same element the false
      // constant is chosen; the constant is built for the control value's type.
      if (graphElement.equals(ifStatement.getElseFlowElement())) {
         return UConstant.getLogicalConstant(controlValue.getType(), false);
      }
      else if (graphElement.equals(ifStatement.getThenFlowElement())) {
         return UConstant.getLogicalConstant(controlValue.getType(), true);
      }
      return null;
   }

   @Override
   protected String getBranchName(Constant caseConstant) {
      // The cast fails for a non-primitive constant; the name is used in the contradiction message
      // below.
      return ((PrimitiveConstant) caseConstant).isTrue() ? "then" : "else"; //$NON-NLS-1$ //$NON-NLS-2$
   }

   @Override
   protected void applyConstant(Value result, Constant newConstant, ISimpleExpression controlValue, ISimulationContext simCtx) {
      // Loop counters are updated before the inherited application of the constant.
      countLoopHeader(simCtx, _conditional, newConstant);
      super.applyConstant(result, newConstant, controlValue, simCtx);
   }

   @Override
   protected void checkKnownControlValue(Constant branchConstant, Constant controlValue, ISimulationContext simCtx,
      ISimpleExpression controlValueExpression, IConditional conditional) {
      // Counting happens before the contradiction check, so it also runs for a branch that then
      // throws.
      countLoopHeader(simCtx, conditional, branchConstant);

      // Example: the control value is known true while the path heads to the else element, so the
      // branch constant is false; the truths differ and the path fails with "path could not be
      // continued to 'else' branch".
      if (((PrimitiveConstant) branchConstant).isTrue() != ((PrimitiveConstant) controlValue).isTrue()) {
         String sErrorMessage = "path could not be continued to '" + getBranchName(branchConstant) + "' branch"; //$NON-NLS-1$//$NON-NLS-2$
         throw new ValuesContradictionException("Incorrect conditional branch chosen", sErrorMessage); //$NON-NLS-1$
      }
   }

   /**
    * Counts loop header.
    * 
    * @param simCtx The simulation context.
    * @param conditional The conditional.
    * @param constant A constant which might indicate that loop will not be continued and loop counters have to be cleared.
    */
   private void countLoopHeader(ISimulationContext simCtx, IConditional conditional, Constant constant) {
      IIfStatement ifStatement = (IIfStatement) conditional;

      /* flag marking the statement as a loop header */
      if (UControlFlowElement.checkFlag(ifStatement, UCfeFlags.LOOP_BRANCH)) {
         // Only a false primitive constant clears the counters; a true, non-primitive or null
         // constant counts another pass through the header.
         if (constant instanceof PrimitiveConstant && !((PrimitiveConstant) constant).isTrue()) {
            simCtx.removeLoopCounters(ifStatement);
         }
         else {
            simCtx.countLoopHeader(ifStatement);
         }
      }
   }
}
