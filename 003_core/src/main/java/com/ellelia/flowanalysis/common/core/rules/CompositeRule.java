package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.List;

/**
 * A rule made of sub rule enforcers whose detectors all listen on one shared simulation.
 */
public abstract class CompositeRule extends Rule {

  protected CompositeRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public final boolean usesViolationValidation() {
    return false;
  }

  /**
   * For each of sub rule enforcers create {@link ViolationDetector} to
   * search for violation in particular context. Prepare enforcer
   * (state, path, listener, path building settings) and add
   * appropriate detector to simulation context.
   * 
   * @param mainEnforcer - primary enforcer to start search in
   * @param state - state to base sub enforcer on
   * @param context - context for registering detector
   * @param extension - extension to share between detectors
   * @see IRuleEnforcer#getPathBuildingEnvironment()
   */
  public final void activateViolationSearch( IRuleEnforcer mainEnforcer,
                                             SimulationBasedRuleEnforcer.RuleState state,
                                             ISimulationContext context,
                                             EnteringMethodExtension extension ) {
    List<IRuleEnforcer> subEnforcers = mainEnforcer.getSubEnforcers();
    
    // With no sub enforcers nothing is registered, and the path gets neither context nor state.
    if( subEnforcers == null || subEnforcers.size() == 0 ) {
      return;
    }
    
    for( IRuleEnforcer enforcer : subEnforcers ) {

      // Every sub enforcer must be a SimulationBasedRuleEnforcer, or this cast throws
      // ClassCastException.
      SimulationBasedRuleEnforcer ruleEnforcer = (SimulationBasedRuleEnforcer)enforcer;
      // Each sub rule gets its own state, but built on the main state's path, so all detectors
      // follow the same path.
      SimulationBasedRuleEnforcer.RuleState ruleState = ruleEnforcer.createRuleState( state.getPath() );

      ViolationDetector violationDetector = ruleEnforcer.createViolationDetector( ruleState );
      violationDetector.setEnteringMethodExtension( extension );
      ruleState.setCurrentListener( violationDetector );

      context.addListener( violationDetector );

      // The sub enforcer's path building is set to never exit methods and to analyse every method.
      enforcer.getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
      enforcer.getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    }

    // Context and state are bound to the path only after every detector has been added to the
    // context.
    state.getPath().setSimulationContext( context );
    state.getPath().setState( state );
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    return DuplicateHandler.POINT;
  }
}
