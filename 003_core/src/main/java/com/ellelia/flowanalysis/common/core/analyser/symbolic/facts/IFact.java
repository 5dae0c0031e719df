package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;

/**
 * Represents facts that can be used in the symbolic simulation of the specific language. It exposes
 * operations that let facts be simplified when values are replaced or the simulation state changes.
 * This interface extends {@link IDeepCloneable} so that facts can be deep cloned together with the
 * simulation states.
 *
 */
public interface IFact extends IDeepCloneable, IIdentifiable
{
  /**
   * Empty fact array.
   */
  IFact[] EMPTY = new IFact[0];

  /**
   * Visits all right hand side values of this fact.
   */
  void visitValues(IUnknownValueVisitor visitor);

  /**
   * Notifies this fact that the inequalities graph has been updated.
   */
  void inequalitiesGraphUpdated(Modifications replacements, InequalitiesGraph inequalitiesGraph, ISimulationContext context);

  /**
   * Notifies this fact that the given value has been initialized in the memory. Since this might
   * change the fact as a result, the invocation should also be responsible for replacing the given
   * fact in the simulation state. Returns <code>true</code> if this fact is no longer valid in the
   * simulation state.
   */
  boolean referenceInitialized(Modifications replacements, Value value);

  /**
   * Validates this fact against the given fact.
   */
  void validate(IFact fact, Modifications replacements);

  /**
   * Notifies this fact that all of the its values equal to the given value should be replaced by
   * the given value.<br>
   * Returns <code>true</code> if this fact is no longer valid in the simulation state.
   */
  boolean replaceValue(Modifications replacements, UnknownValue oldValue, Value newValue, ISimulationContext context);

  /**
   * Notifies this fact that the assertions of the given region have been updated. Returns
   * <code>true</code> if this facts has been replaced in the simulation state and this method
   * should not be called for other facts.
   */
  boolean assertionsUpdated(Modifications replacements, NotEqualAssertion assertion, AbstractSimulationState simulationState);
}
