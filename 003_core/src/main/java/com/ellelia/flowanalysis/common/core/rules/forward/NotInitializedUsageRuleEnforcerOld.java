/*
 * Flags default definitions of non-boolean fields and global variables as suspicious, then tracks
 * the regions those definitions assign. The constructor passes the parent a value traverser guided
 * by default values and an initializer-model call matcher. It also fixes one binary-method
 * execution mode that the completion listener and the detectors reuse. match is the shared test:
 * canBeSuspiciousPointImpl answers with it directly, and DefaultDefinitionMatcher runs it before
 * each element is initialized.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;

public abstract class NotInitializedUsageRuleEnforcerOld
extends IncorrectUsageRuleEnforcer
{
  /**
   * Built once per enforcer and returned both by the completion listener and by
   * NotInitializedUsageDetector, so they run with the same settings.
   */
  private final BinaryMethodsExecutionMode _binaryMethodsExecutionMode;
  
  
  
  protected NotInitializedUsageRuleEnforcerOld(IDefaultValuesFactory defaultValuesFactory, ParameterizableMap params)
  {
    super( params,                                              
           new LValueTraverser(new DefaultInitLValueTraverserGuide(defaultValuesFactory)),   
           new MethodCallMatcher( UModels.getModeler(ModelAspectId.INITIALIZER_MODEL) ));
    _binaryMethodsExecutionMode =  new BinaryMethodsExecutionMode(null, true, false);
  }


  @Override
  public RuleListener createCompletionRuleListener(SimulationBasedRuleEnforcer.RuleState ruleState)
  {
    return new RuleListener.EmptyRuleListener(ruleState, _binaryMethodsExecutionMode);
  }
  
  
  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElement)
  {
    return match(pathElement);
  }
  
  
  private boolean match(IPathElement pathElement)
  {
    // Only default definitions not marked as injected qualify; any other element returns false
    // before the cast below, which relies on flagged elements being IDefinition instances.
    if ( UCfeFlags.testFlag(pathElement.getCfgElement(), UCfeFlags.DEFAULT_DEFINITION) &&
        !UCfeFlags.testFlag(pathElement.getCfgElement(), UCfeFlags.L_FLAG_INJECTED) )
    {
      for (ILValue definedVar : ((IDefinition)pathElement).getDefinedVariables())
      {
        // One defined variable that is neither a field access nor a global variable, or that has
        // boolean type, rejects the whole element; a definition with no defined variables returns
        // true.
        if ( !(definedVar instanceof FieldAccess) &&
             !(definedVar instanceof GlobalVariable) )
        {
          return false;
        }
        if (UModelGeneralType.isBoolean(definedVar.getType())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  

  protected abstract class DefaultDefinitionMatcher extends ForwardSuspiciousPointMatcher
  {
    private boolean _bMatched = false;
      
      
    protected DefaultDefinitionMatcher(SimulationBasedRuleEnforcer.RuleState ruleState)
    {
      super(ruleState);
    }
    
    
    @Override
    public void preInitialization(IPathElement pathElement)
    {
      // The result holds until the next element, so every region assignment reported while
      // simulating a matching definition is tracked, and none from a non-matching one.
      _bMatched = match(pathElement);
    }
    
    
    @Override
    public void regionAssignment(Region lvalueRegion, Value value, RegionAssignmentInfo assignmentInfo)
    {
      if (_bMatched) {
        addTracked(lvalueRegion);
      }
    }
  }


  
  protected abstract class NotInitializedUsageDetector
  extends IncorrectUsageRuleEnforcer.IncorrectUsageDetector
  {
    public NotInitializedUsageDetector(SimulationBasedRuleEnforcer.RuleState ruleState, IncorrectUsageRuleEnforcer enforcer)
    {
      super(ruleState, enforcer);
    }


    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode()
    {
      // Reads the mode from the enclosing enforcer; the cast assumes the detector was built with a
      // NotInitializedUsageRuleEnforcerOld.
      return ((NotInitializedUsageRuleEnforcerOld)_enforcer)._binaryMethodsExecutionMode;
    }


    @Override
    protected Region getIncorrectlyUsedRegion(ILValue lvalue)
    {
      // An element access whose own type is an array, such as a row of a two-dimensional array,
      // yields no region and so is never reported; every other lvalue goes to the parent lookup.
      if (lvalue instanceof ArrayElementAccess && lvalue.getType().isArray()) {
        return null;
      }
      return super.getIncorrectlyUsedRegion(lvalue);
    }
  }
}
