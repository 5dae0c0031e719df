/*
 * Reports tainted data that reaches a loop condition, once per loop header on each simulated path.
 * The enforcer installs its own rule state and violation detector. After each element flagged as
 * part of a loop condition, the detector looks up the region of each value the element accesses
 * and reports when that region is in the default tracked set. The rule state records reported loop
 * headers and copies that record on deep clone, so paths split from a common prefix keep separate
 * records. The violation transition names the tainted expression as cause and formats error
 * pattern 0.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.HashSet;
import java.util.Set;

public class TaintedDataLoopConditionRuleEnforcer extends TaintedDataRuleEnforcer {

  /**
   * Creates an rule enforcer object with specified parameters.
   * 
   * @param msb the matchers bundle
   * @param parameters the parameters of the analysis being performed
   * @param descriptor the descriptor of the rule
   */
  public TaintedDataLoopConditionRuleEnforcer(TaintedDataMatchersBundle msb, ParameterizableMap parameters,
                                      IRuleDescriptor descriptor) {
    super(msb, parameters, descriptor);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new TaintedDataLoopConditionVD(state);
  }
  
  @Override
  protected RuleState createRuleState(FlowPath startingPath, 
                                      ITrackedSetFactory trackedSetFactory) 
  {
    // Replaces the default rule state so every path carries the set of already-reported loop
    // headers.
    return new TDLoopRuleState(startingPath, trackedSetFactory);
  }
  
  public class TaintedDataLoopConditionVD extends SecurityViolationDetector {

    public TaintedDataLoopConditionVD(RuleState state) { super(state); }
    

    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      // The cast holds because createRuleState always builds a TDLoopRuleState for this enforcer.
      TDLoopRuleState ruleState = ((TDLoopRuleState)getState());
      
      // element belonging to a loop condition
      if ( UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.LOOP_CONDITION) )
      {
        // Reports are keyed by the loop's header, so all condition elements of one loop share one
        // entry.
        IIfStatement ifStatement = element.getCfgElement().getLoopDescriptor().getLoopHeader();
        for (ISimpleExpression expr : element.getCfgElement().getAccessedValues()) {
          Region region = USimulationStateReading.getRegion(ruleState.getSimulationState(), expr);
          if (ruleState.getDefaultTrackedSet().contains(region)) {
            // Set.add returns false for a header already reported on this path, so repeated
            // iterations or several tainted values in one condition give a single violation.
            if (ruleState._reportedElements.add(ifStatement)) {
              violateAndContinue(new TDLoopViolationTransition(getState(), 
                TaintedDataLoopConditionRuleEnforcer.this, expr, this));
            }
          }
        }
      }
    }
  }
  
  /**
   * The violation transition.
   * 
   */
  private class TDLoopViolationTransition extends RuleListener.ViolationTransition {
    private static final long serialVersionUID = 7634451211281008151L;
    private final ISimpleExpression _expression;
    /**
     * The detector that found the violation, kept to present the expression on its current path
     * when the message is built.
     */
    private final RuleListener _listener;

    protected TDLoopViolationTransition(RuleState ruleState, IRuleEnforcer enforcer, 
                                        ISimpleExpression expression, RuleListener listener) {
      super(ruleState, enforcer);
      _expression = expression;
      _listener = listener;
    }
    
    @Override
    protected Region getCauseRegion(RuleState ruleState) {
      // The cause is the region of the tainted expression in the given rule state.
      return USimulationStateReading.getRegion(ruleState.getSimulationState(), _expression);
    }
    
    @Override
    protected String getErrorMessage() {
      String valueName = UExpressionDumper.getPresentationForExpression(_listener.getPath(), _expression);
            
      // Pattern 0 takes the cause message and the path-specific presentation of the tainted
      // expression.
      return UFormat.format(TaintedDataLoopConditionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[] { 
          getState().getCauseMessage(), 
          valueName });
    }
  }
 
  private class TDLoopRuleState extends RuleState {
    /**
     * Loop headers already reported on this path; filled by the detector's postSimulation.
     */
    private Set<IIfStatement> _reportedElements = new HashSet<IIfStatement>();

    public TDLoopRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }
    
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      TDLoopRuleState clone = (TDLoopRuleState)super.deepClone(clones);
      // The clone gets its own copy, so headers reported later on one path do not suppress reports
      // on a path cloned from it.
      clone._reportedElements = new HashSet<IIfStatement>(_reportedElements);
      return clone;
    }
  }

}
