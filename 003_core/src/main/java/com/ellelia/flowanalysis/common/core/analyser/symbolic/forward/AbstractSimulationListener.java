/*
 * Gives every ISimulationListener callback a do-nothing body, so a concrete listener overrides
 * only the events it reacts to. The query methods return permissive defaults: simulation is
 * performed, preSimulation returns true and new cast facts are not suppressed. A subclass that
 * overrides nothing therefore leaves the simulation unchanged. The nested EMPTY_INSTANCE is an
 * anonymous subclass with no overrides, usable wherever a listener is required but no reaction is
 * wanted.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;

public abstract class AbstractSimulationListener implements ISimulationListener {
	@Override
	public void preInitialization(IPathElement pathElement) {}

	/**
	 * Returning true by default never vetoes the simulation of a path element.
	 */
	@Override
	public boolean shouldPerformSimulation(IPathElement pathElement) {
		return true;
	}

	/**
	 * This is false by default, so new cast facts are applied unless a subclass returns true.
	 */
	@Override
	public boolean shouldNotApplyNewCastFacts() {
		return false;
	}

	/**
	 * Also returns true, keeping the permissive default.
	 */
	@Override
	public boolean preSimulation(IPathElement pathElement) {
	  return true;
	}

	/**
	 * All notification callbacks from here on ignore their arguments, so an override does not need
	 * to call super.
	 */
	@Override
	public void regionAssignment(Region lhsRegion, Value rhsValue, RegionAssignmentInfo assignmentInfo) {}

	@Override
	public void structureAllocation(StructureRegion newRegion, IValueProvider initialValue) {}

	@Override
	public void scalarAllocation(ScalarRegion newRegion, IValueProvider initialValue) {}

	@Override
	public void arrayAllocation(ArrayRegion newRegion, IValueProvider initialValue) {}

	@Override
	public void deallocation(Region region) {}

	@Override
	public void preFormulaFactFound(Region targetRegion, Formula fact) {}

	@Override
	public void formulaFactFound(Region lhsRegion, Formula fact) {}

	/**
	 * The default ignores the referenced region, the loop dependency fact and the simpleAssignment
	 * flag alike.
	 */
	@Override
	public void assignmentInLoopFound(Region referencedRegion, UnknownDependencyInLoop dependency,
			boolean simpleAssignment) {}

	@Override
	public void unknownArrayIndexAssignedInLoop(ArrayRegion arrayRegion) {}

	@Override
	public void unknownValueAssignedInNthLoopIteration(Region region) {}

	@Override
	public void regionValueKnown(Region region, Value value) {}

	@Override
	public void regionCopy(Region oldRegion, Region newRegion) {}

	@Override
	public void copyTracking(Region oldRegion, Region newRegion) {}

	@Override
  public void preRegionRemoval(Region region) {}

	@Override
  public void regionRemoval(Region region) {}

	@Override
	public void postSimulation(IPathElement pathElement) {}

	@Override
	public void referenceIsAboutToBeDereferenced(Value reference) {}

	@Override
	public void methodModelSimulation(MethodCallPathElement methodCallPathElement) {}

	@Override
  public void assertionFound(Value firstExpressionValue, Operator operator,
      Value secondExpressionValue) {}

	@Override
	public void loopContextChanged(ISimulationContext context,
			IPathElement newPathElement, IPathElement loopPathElement,
			long localLoopSimulationFlags, long parentLoopSimulationFlags) {}

	/**
	 * The detached-simulation pair is empty, so this base class keeps no state between the pre and
	 * post calls.
	 */
	@Override
  public void preDetachedSimulation() {}

  @Override
  public void postDetachedSimulation() {}

	/**
	 * Reports the runtime class name, so a logged listener names the concrete subclass rather than
	 * this base.
	 */
	@Override
	public String toString() {
	  return getClass().getName();
	}

  /**
   * Error callbacks are swallowed by default; a listener that must react to detected errors
   * overrides the matching one.
   */
  @Override
  public void errorArrayOutOfBounds() {}

  @Override
  public void errorInvalidCast() {}

  @Override
  public void errorDivisionByZero(ISimpleExpression divisor) {}

  @Override
  public void errorNullPointerDereference(Region reference) {}

  @Override
  public void errorNumberFormat() {}

  @Override
  public void initializeReference(Region region, Region refTarget) {}

  @Override
  public void inequalitiesGraphUpdated() {}

  @Override
  public void regionDereferenced(Region region) {}

  @Override
  public void simulationError() {}

	/**
	 * Empty implementation of the listener accessible from all packages.
	 */
	public static final AbstractSimulationListener EMPTY_INSTANCE = new AbstractSimulationListener() {};
}
