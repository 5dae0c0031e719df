/*
 * Decides which control-flow elements count toward line coverage and when a path actually covers
 * one. Scope starts are never coverable, scope ends only when reached from something other than
 * another scope end, and some elements flagged as switch-case code are left out by the private
 * shape checks. While a path is walked, a scope end counts as covered only if the step just before
 * it is a real graph predecessor, and the else target of a switch-case if statement is not
 * credited to that if.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.lines;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;

public class DefaultCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable(IControlFlowElement element) {
    if (element instanceof IScopeStart) {
      return false;
    }

    if (element instanceof IScopeEnd) {
      // Coverable if at least one predecessor is not itself a scope end; with no predecessors, or
      // only scope ends closing in a row, the loop falls through to false.
      for (IControlFlowElement prev : element.getPreviousFlowElements()) {
        if (!(prev instanceof IScopeEnd)) {
          return true;
        }
      }

      return false;
    }

    // Inside switch-case code, if statements, definitions from the constant true and definitions
    // comparing to null are left out; the same kinds of element elsewhere stay coverable.
    if (UCfeFlags.testFlag(element, UCfeFlags.SWITCH_CASE_CODE)) {

      if (element instanceof IIfStatement) {
        return false;
      }

      if (isAssignementToTrueConstant(element)) {
        return false;
      }

      if (isComparisionToNull(element)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean isPathElementCovered(IPathElement element, FlowPath path) {
    if (element instanceof IScopeEnd) {

      // Pointer one step back from the end of the path, taken as the element walked just before
      // this scope end.
      IFlowPathElementPointer previousPathElementPointer =
          path.getElementPointerFromEnd(1);
      IControlFlowElement previousPathElement =
          previousPathElementPointer.getPathElement().getCfgElement();

      if (previousPathElement instanceof IScopeEnd) {
        return false;
      }
      
      // Covered only if that element is a direct graph predecessor of this scope end, matched with
      // equals.
      IControlFlowElement[] previousElements = element.getCfgElement().getPreviousFlowElements();
      for (IControlFlowElement previousGraphElements : previousElements) {
    	  if (previousGraphElements.equals(previousPathElement)) {
    		  return true;
    	  }
      }
      return false;
    }

    return true;
  }

  @Override
  public boolean isPrevPathElementCoverable(IPathElement currentElement,
	      IPathElement prevElement) {
	if(isElseBranchOfPatternMatchingSwitchStatement(currentElement, prevElement))
	  return false;
	
	return true;
  }

  private boolean isAssignementToTrueConstant(IControlFlowElement element) {
    if (!(element instanceof ISingleDefinition)) {
      return false;
    }

    ISingleDefinition def = (ISingleDefinition) element;
    IExpression expression = def.getDefiningExpression();

    return (expression instanceof BooleanConstant)
        && ((BooleanConstant) expression).getValue();
  }

  private boolean isComparisionToNull(IControlFlowElement element) {
    if (!(element instanceof ISingleDefinition)) {
      return false;
    }

    ISingleDefinition def = (ISingleDefinition) element;
    IExpression expression = def.getDefiningExpression();

    if (!(expression instanceof BinaryOperatorExpression)) {
      return false;
    }

    BinaryOperatorExpression binOpExpr =
        (BinaryOperatorExpression) expression;

    ISimpleExpression[] values = binOpExpr.getValues();

    // Only the right operand is tested, so x == null matches while null == x does not; the operand
    // array is expected to hold at least two entries.
    return binOpExpr.getOperator().equals(BinaryOperator.EQUAL)
        && values[1].equals(NullReference.INSTANCE);
  }
  
  private boolean isElseBranchOfPatternMatchingSwitchStatement(IPathElement currentElement,
		      IPathElement prevElement) {
	 // The instanceof test is on the previous path element itself, not on its CFG element; when it
	 // holds and the current element is the if's else target, isPrevPathElementCoverable returns
	 // false.
	 if (UCfeFlags.testFlag(prevElement.getCfgElement(),
		      UCfeFlags.SWITCH_CASE_CODE)
		      && prevElement instanceof IIfStatement) {
		  IIfStatement ifStatement = (IIfStatement) prevElement;
		  return ifStatement.getElseFlowElement().equals(currentElement.getCfgElement());
	 }
	 return false;
  }
  
}
