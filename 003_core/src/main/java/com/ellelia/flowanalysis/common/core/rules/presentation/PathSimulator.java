/*
 * Replays a fixed list of path elements through the symbolic simulator. The first element starts a
 * fresh path with its own simulation context and gets a detector from the imitator; each later
 * element is appended to that path. For each element, process sets up the context, then runs the
 * loop pre-step, the detector's pre-hook, the element's execution, the detector's post-hook and
 * the loop simulation, in that order. Any throwable aborts the replay with null; otherwise the
 * path is returned only when the imitator would report a violation.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.loops.ILoopExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;

import java.util.List;

public class PathSimulator extends PathElementSimulator {

	/**
	 * Field initializers run before the constructor body, so setExecutor receives an already built
	 * checker.
	 */
	private OneElementChecker _executor = new OneElementChecker(createPathElementExecutor());
	/**
	 * Stays null until simulate creates the detector from the first element's path.
	 */
	private ViolationDetector _violationDetector = null;
	private final IViolationDetectorImitator _imitator;
	
	
	public PathSimulator(IViolationDetectorImitator imitator) {
		setExecutor(_executor);
		_imitator = imitator;
	}
	
	@Override
	public boolean process(ISimulationContext context, IFlowPathElementPointer pathElement) {
		IPathElement element = pathElement.getPathElement();
		try {
			ILoopExecutor loopExecutor = context.getLoopExecutor();

			LoopDescriptor loopDescriptor = element.getCfgElement().getLoopDescriptor();
			context.setLoopBeginning(loopDescriptor, element);
			context.setCurrentElement(pathElement);
			initializeSimulationContext(context, pathElement);
			prepareElementForSimulation();
	
			loopExecutor.preSimulate(context);
			_violationDetector.preSimulation(element);
	
			_executor.visit(element);
	
			// run the violation detector after the rule has simulated
			_violationDetector.postSimulation(element);
			
			loopExecutor.simulate(context);
			
			return true;
		} catch (Throwable ignore) {
			return false;
		}
	}
	
	private FlowPath createStartingPath(IPathElement element) {
		FlowPath result = FlowPath.createPathWithInitializedPathBuildingContext(element);
		result.setSimulationContext(new PathSimulationContext(result));
		USimulationContext.prepareForSimulation(result);
		return result;
	}
	
	public FlowPath simulate(List<IPathElement> elements, PathBuildingEnvironment environment) {
		boolean bFirst = true;
		FlowPath path = null;
		for (IPathElement element : elements) {
			if (bFirst) {
				// On the first iteration, elements.get(0) is the current element; it seeds a new
				// path instead of being appended.
				path = createStartingPath(elements.get(0));
				_violationDetector = _imitator.createImitatingViolationDetector(path);
				bFirst = false;
			} else {
				path.addLast(element);
			}
			if (!process(path.getSimulationContext(), path.getLastElementPointer())) {
				return null;
			}
		}
		// For an empty list, path stays null, so null is returned either way.
		return _imitator.wouldReportViolation() ? path : null;
	}
}
