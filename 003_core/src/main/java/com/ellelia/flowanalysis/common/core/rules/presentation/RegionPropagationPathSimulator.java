/*
 * Replays a list of path elements through symbolic simulation, one element at a time, for
 * presentation. createStartingPath builds a path on the first element with a prepared simulation
 * context. simulate appends each later element and processes the path's last element pointer,
 * stopping at the first failure. process sets loop and current-element state, initializes the
 * context, then runs loop pre-simulation, violation pre-simulation, the element check and loop
 * simulation in that order. setViolationDetector must be called first, since process uses the
 * detector without a null check.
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
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.List;

/**
 * Simulates the elements of a path one by one for presentation purposes.
 *
 */
public class RegionPropagationPathSimulator extends PathElementSimulator {

  private OneElementChecker _executor;
  private ViolationDetector _violationDetector;

  public RegionPropagationPathSimulator() {
    // The same checker is kept here and given to the superclass as executor, so the visit in
    // process runs it.
    _executor = new OneElementChecker(createPathElementExecutor());
    setExecutor(_executor);
  }

  public void setViolationDetector(ViolationDetector violationDetector) {
    _violationDetector = violationDetector;
  }

  @Override
  public boolean process(ISimulationContext context, final IFlowPathElementPointer pathElement) {

    final IPathElement element = pathElement.getPathElement();

    try {
      ILoopExecutor loopExecutor = context.getLoopExecutor();
      LoopDescriptor loopDescriptor = element.getCfgElement().getLoopDescriptor();

      // Loop beginning and current element are set before the context is initialized for this
      // element.
      context.setLoopBeginning(loopDescriptor, element);

      context.setCurrentElement(pathElement);
      initializeSimulationContext(context, pathElement);

      prepareElementForSimulation();

      loopExecutor.preSimulate(context);

      _violationDetector.preSimulation(element);

      _executor.visit(element);

      loopExecutor.simulate(context);
      return true;
    } catch (Throwable ex) {
      Logger.INSTANCE.warn("Exception during presentation run for NullPointer rule: " + ex);
      return false;
    }
  }

  public FlowPath createStartingPath(IPathElement element) {
    // The given element becomes the path's first element, which is why simulate does not add the
    // list's first entry.
    FlowPath result = FlowPath.createPathWithInitializedPathBuildingContext(element);
    result.setSimulationContext(new PathSimulationContext(result));
    USimulationContext.prepareForSimulation(result);
    return result;
  }

  public void simulate(FlowPath path, List<IPathElement> elements, PathBuildingEnvironment environment) {
    boolean bFirst = true;
    for (IPathElement element : elements) {
      // Precondition: the path came from createStartingPath with elements.get(0); that element is
      // processed but not added again. An empty list does nothing.
      if (bFirst) { //first element is already added in createStartingPath
        bFirst = false;
      } else {
        path.addLast(element);
      }
      if (!process(path.getSimulationContext(), path.getLastElementPointer())) {
        return;
      }
    }
  }
}
