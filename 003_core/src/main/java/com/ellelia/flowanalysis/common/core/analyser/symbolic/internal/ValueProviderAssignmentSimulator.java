/*
 * Assignment simulator that assigns a value provider's result to a target region and then reports
 * the matching allocation event to the context's listener. A region visitor picks the event by the
 * target's kind: structure, array or scalar. A scalar of array type whose reference now points at
 * an ArrayRegion is reported as an array allocation of that pointed-to region instead.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;

public class ValueProviderAssignmentSimulator implements IAssignmentSimulator {

  public ValueProviderAssignmentSimulator(IValueProvider valueProvider) {
    this._valueProvider = valueProvider;
  }

  public void simulate(final ISimulationContext context, Region targetRegion) {
    final PathSimulationState simulationState = context.getSimulationState();
    // The assignment runs first so that the reference read inside the visitor reflects the newly
    // provided value.
    SimulationDirection.executeValueProviderAssignment(context, _valueProvider, targetRegion);
    targetRegion.accept(new IRegionVisitor() {

      public void visitStructureRegion(StructureRegion structureRegion) {
        context.getListener().structureAllocation(structureRegion, _valueProvider);
      }

      public void visitScalarRegion(ScalarRegion scalarRegion) {
        // A scalar that is not of array type, or one whose target is not an ArrayRegion, falls
        // through to the scalar event.
        if (scalarRegion.getType().isArray()) {
          final Region referenceTarget =
              USimulationStateReading.getReferenceTarget(simulationState, scalarRegion);
          if (referenceTarget instanceof ArrayRegion) {
            context.getListener().arrayAllocation((ArrayRegion) referenceTarget, _valueProvider);
            ((ArrayRegion) referenceTarget).setElementsInitialized(true);
            return;
          }
        }
        context.getListener().scalarAllocation(scalarRegion, _valueProvider);
      }

      public void visitArrayRegion(ArrayRegion arrayRegion) {
        context.getListener().arrayAllocation(arrayRegion, _valueProvider);
      }
    });
  }

  private final IValueProvider _valueProvider;
}
