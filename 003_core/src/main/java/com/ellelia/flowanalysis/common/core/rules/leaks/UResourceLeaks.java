/*
 * Static helpers for resource-leak enforcement. matchNewOperator starts tracking the object that
 * an allocation assignment defines and records on the rule state whether it is an array and which
 * descriptor opened it. Two shared traversers are also exposed, built with different second flags.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.NonNullRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;

public final class UResourceLeaks {

  private UResourceLeaks() {
  }

  public static void matchNewOperator( ISimpleAssignment definition, ResourceLeaksRuleEnforcer.ResourceLeaksRuleState state, 
    ResourceMethodDescriptor descriptor ) {
      
    IExpression definingExpression = definition.getDefiningExpression();

    // Only allocation expressions can open a resource here; any other defining expression leaves
    // the state untouched.
    if( !(definingExpression instanceof AllocationExpression) ) {
      return;
    }

    boolean bArrayInit = definingExpression instanceof ArrayInitExpression;

    // Array initialisations are skipped unless they require deallocation; plain allocations always
    // go on to tracking.
    if( bArrayInit && !((ArrayInitExpression)definingExpression).isDeallocationRequired() ) {
      return;
    }

    ISimulationContext context = state.getSimulationContext();
    
    // The defined variable's region is cast to ScalarRegion, so it must be scalar.
    ScalarRegion region = 
      (ScalarRegion)USimulationState.getRegionNoListening( context, definition.getDefinedVariable());
    
    // A null target means the reference could not be resolved, and nothing is tracked.
    Region target = USimulationState.getReferenceTargetIfCan( region, context);
    // The array flag and open descriptor are set only when addTracked returns true, so a failed
    // add leaves them as they were.
    if( target != null && UTracked.addTracked(state, target, NonNullRegionMatcher.INSTANCE) ) {
      state.setArray(bArrayInit);
      state.setResourceOpenDescriptor(descriptor);
    }
  }

  /**
   * Flags true, true, false; the traverser below differs only in its second flag.
   */
  public static final AffectedValuesTraverser RESOURCES_TRAVERSER = 
    new AffectedValuesTraverser(true, true, false);
  public static final AffectedValuesTraverser PARAMETERS_THIS_RESOURCES_TRAVERSER = 
    new AffectedValuesTraverser(true, false, false);
}
