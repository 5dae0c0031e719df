/*
 * Declares the callbacks that a symbolic simulation can call on a listener, on top of the error
 * callbacks inherited from ISimulationErrorListener. The events cover path elements, region
 * allocation, assignment, copying, removal and dereference, facts found for regions, loops and
 * detached simulation. Only three methods return a boolean (shouldNotApplyNewCastFacts,
 * shouldPerformSimulation and preSimulation), so these are the points where a listener can steer
 * the simulation; every other callback can only observe it.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;

/**
 * Contains callback methods that are executed during symbolic simulation.
 * It allows to control details of simulation and react to events that occur during it.
 */
public interface ISimulationListener extends ISimulationErrorListener
{

	// basic simulation-related callbacks
	boolean shouldNotApplyNewCastFacts();
	void preInitialization(IPathElement element);
	/**
	 * Like preSimulation, this returns a decision about the given path element instead of only
	 * observing it, so implementations must produce a result for every element they receive.
	 */
	boolean shouldPerformSimulation(IPathElement element);
	boolean preSimulation(IPathElement element);
	void regionAssignment(Region region, Value value, RegionAssignmentInfo info);
	/**
	 * The three allocation callbacks differ only in the kind of region, so a listener that tracks
	 * all allocations must implement the structure, array and scalar variants alike.
	 */
	void structureAllocation(StructureRegion region, IValueProvider valueProvider);
	void arrayAllocation(ArrayRegion region, IValueProvider valueProvider);
	void scalarAllocation(ScalarRegion region, IValueProvider valueProvider);
	void deallocation(Region region);
	void regionValueKnown(Region region, Value value);
	void regionCopy(Region source, Region destination);
	void copyTracking(Region source, Region destination);
	void preRegionRemoval(Region region);
	void regionRemoval(Region region);
	void preFormulaFactFound(Region dependentRegion, Formula formula);
	void formulaFactFound(Region dependentRegion, Formula formula);
	/**
	 * Besides the unknown dependency, the flag tells the listener whether the region may stay
	 * unassigned inside the loop.
	 */
	void assignmentInLoopFound(Region region, UnknownDependencyInLoop dependency, boolean regionMayBeUnassignedInLoop);
	void unknownArrayIndexAssignedInLoop(ArrayRegion region);
	void unknownValueAssignedInNthLoopIteration(Region region);
	void postSimulation(IPathElement element);
	void referenceIsAboutToBeDereferenced(Value value);
	void methodModelSimulation(MethodCallPathElement element);
	void assertionFound(Value left, Operator op, Value right);
	/**
	 * Both the old and the new unrolled backedge counts are passed as long, so an implementation
	 * can compare them to see how unrolling changed for the loop between startElement and
	 * endElement.
	 */
	void loopContextChanged(ISimulationContext simulationContext, IPathElement startElement, IPathElement endElement, long oldUnrolledBackedge, long newUnrolledBackedge);
	void preDetachedSimulation();
	void postDetachedSimulation();
	void initializeReference(Region reference, Region target);
	void inequalitiesGraphUpdated();
	void regionDereferenced(Region region);
	void simulationError();

}
