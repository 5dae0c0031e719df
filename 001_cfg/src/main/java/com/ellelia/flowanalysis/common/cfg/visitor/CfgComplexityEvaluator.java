package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;

/**
 * Evaluates a weighted complexity of a CFG. If a complexity can not be evaluated due to existence of 
 * the IUnprocessedCodeElement, the complexity is set to {@link CfgComplexityEvaluator#COMPLEXITY_OF_ERROR}.
 */
public class CfgComplexityEvaluator extends CfeVisitorAdapter {
  
  /** accumulated complexity */
  private int _complexity = 0;
  
  /**
   * Set to false by an unprocessed element to stop the walk, so the error value is not increased
   * afterwards.
   */
  private boolean _bContinue = true; 

  /** no valid complexity */
  public static final int COMPLEXITY_OF_ERROR = Integer.MAX_VALUE - 1;
  /**
   * Weight of an if or switch on top of the base cost of one every element gets.
   */
  private static final int _COMPLEXITY_OF_BRANCHING = 10;

  /**
   * @param cfg control flow graph of a method to be evaluated. If <code>null</code>, 
   * the complexity has no valid value. 
   * @return complexity of a control flow graph. In case of an error, 
   * {@link CfgComplexityEvaluator#COMPLEXITY_OF_ERROR} is returned.
   */
  public int evaluate(ICfg cfg) {
    // A null graph yields Integer.MAX_VALUE, which differs from COMPLEXITY_OF_ERROR, so callers
    // comparing against that constant will not catch this case.
    if (cfg == null) {
      return Integer.MAX_VALUE;
    }
    _complexity = 0;
    _bContinue = true;
    // Each element costs 1 after its visit; a method call costs 2 in total and an if or switch 11.
    // For example two calls and one if give 2+2+11 = 15.
    for (IControlFlowElement cfe : cfg) {
      cfe.accept(this);
      // The check comes before the increment so COMPLEXITY_OF_ERROR is returned unchanged; with
      // the increment it would become Integer.MAX_VALUE.
      if (!_bContinue) {
        break;
      }
      ++_complexity;
    }
    return _complexity;
  }

  @Override
  public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
    _complexity = COMPLEXITY_OF_ERROR;
    _bContinue = false;
  }

  @Override
  public void visit(IMethodCall methodCall) {
    ++_complexity;
  }

  @Override
  public void visit(IIfStatement ifStatement) {
    _complexity = _complexity + _COMPLEXITY_OF_BRANCHING;
  }

  @Override
  public void visit(ISwitchStatement switchStatement) {
    _complexity = _complexity + _COMPLEXITY_OF_BRANCHING;
  }
}
